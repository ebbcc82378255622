/*
 * Background service that loads a saved cache map from the app's internal files and makes it
 * available through AudioCacheService.registerMap. Each request names the file in its FILENAME
 * extra, and the outcome is sent as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND
 * or ERROR and which carries the request's extras back.
 */
package com.gardedex.celinedionallsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved AudioCacheMap from an internal file and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        String fileName = request.getStringExtra("com.gardedex.celinedionallsong.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.readFrom(getFileStreamPath(fileName));
            AudioCacheService.registerMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.gardedex.celinedionallsong.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
} // class AudioCacheLoader
