/*
 * An IntentService that handles save requests one at a time on its worker thread. For each request
 * it goes to the foreground, finds the AudioCacheMap registered under the FILENAME extra through
 * AudioCacheService, and writes it to the internal file of that name. It then leaves the
 * foreground and sends a local SAVED or ERROR broadcast. A missing map and a failed write both
 * give ERROR.
 */
package com.gardedex.celinedionallsong;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that internal file.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        showNotification(this);
        String fileName = request.getStringExtra("com.gardedex.celinedionallsong.extra.FILENAME");
        // Stays ERROR unless the write completes.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        Intent intent = new Intent("com.gardedex.celinedionallsong.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which file the result belongs to.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Puts a cache worker in the foreground with the cache channel's notification. */
    static void showNotification(final Service service) {
        // Static so other cache services can reuse it. The channel is created only on Android O
        // and later, and only when it is absent.
        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }
} // class AudioCacheSaver
