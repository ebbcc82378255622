/*
 * Runs as an IntentService worker: it reads an AudioItem, an asset folder and a sound type from
 * the intent extras, copies the track's bytes from an app asset or a URL into the public folder
 * for that type, adds the copy to the media store and makes it the default sound of that type.
 * Whatever happens, it ends by sending a local broadcast whose action is the prefix followed by
 * RINGTONE_SET or ERROR.
 */
package com.gardedex.celinedionallsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the media store
 * and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra keys and the result actions, so the sender and the broadcast
     * receivers must build their strings from the same value.
     */
    private static final String PREFIX = "com.gardedex.celinedionallsong.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        AudioItem item = request.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = request.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra counts as a ringtone.
        int type = request.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step below completes, since it is only replaced after the
        // default sound is set.
        String result = "ERROR";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
            // A folder that is missing and cannot be made becomes an IOException, so it ends in
            // the same error broadcast.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The file name is what follows the last slash of the item's uri, e.g. "music/a.mp3"
            // gives "a.mp3"; a uri with no slash is used whole.
            File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
            // Try-with-resources closes both streams before the media store insert, so the file is
            // fully written when it is registered.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag matching the requested type is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Not added to the media store: " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // Failures are only logged; runtime errors such as a missing item extra are caught
            // too, so a broadcast is sent in every case.
            e.printStackTrace();
        }
        Intent intent = new Intent(PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Notification and alarm have their own folders; every other type goes to the ringtones
     * folder.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Asset items are opened relative to the folder when one is given, e.g. folder "songs" and uri
     * "a.mp3" give "songs/a.mp3"; any other item is read from its uri as a URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        return new URL(item.uri).openStream();
    }
} // class SetRingtoneService
