package com.gardedex.celinedionallsong;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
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
        showNotification();
        String fileName = request.getStringExtra("com.gardedex.celinedionallsong.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.gardedex.celinedionallsong.extra.KEY");
        String path = request.getStringExtra("com.gardedex.celinedionallsong.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        Intent intent = new Intent("com.gardedex.celinedionallsong.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel("audio_cache") == null) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }
} // class AudioCacheUpdater
