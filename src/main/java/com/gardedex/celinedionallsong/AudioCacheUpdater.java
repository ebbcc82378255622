/*
 * Background service that records a finished download in a cache map file: it takes the map
 * AudioCacheService already holds for that file name, or else reads it from internal storage, or
 * starts an empty one when the file does not exist. The entry for the request's key gets the
 * downloaded file's name, its cached flag and the DOWNLOADED state, and the map is written back. A
 * local broadcast ending in SAVED or ERROR echoes the request's extras.
 */
package com.gardedex.celinedionallsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download as cached in a cache file that is not the current one.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        AudioCacheSaver.showNotification(this);
        String fileName = request.getStringExtra("com.gardedex.celinedionallsong.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.gardedex.celinedionallsong.extra.KEY");
        String path = request.getStringExtra("com.gardedex.celinedionallsong.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            // Preferring the registered map keeps the change on the same instance that other users
            // of AudioCacheService see.
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path segment is stored, e.g. a path ending in "/files/track.mp3" gives
            // "track.mp3".
            map.setFileName(key, new File(path).getName());
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Ends any foreground state of the service and removes its notification before the result
        // is reported.
        stopForeground(true);
        Intent intent = new Intent("com.gardedex.celinedionallsong.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
} // class AudioCacheUpdater
