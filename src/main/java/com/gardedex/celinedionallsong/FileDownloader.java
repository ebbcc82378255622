/*
 * Queued background service that copies one URL to one file per request and reports each step as a
 * local broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR and
 * which echoes the request's extras. Data is written to a ".part" file next to the target and
 * renamed only once complete. Cancelling works by time: a CANCEL intent records a time for its URL
 * in a shared map, and a request for that URL stamped at or before that time stops before starting
 * or between chunks.
 */
package com.gardedex.celinedionallsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to a file per request, one after the other; a CANCEL request stops the
 * transfers of a URL that were requested before it.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.gardedex.celinedionallsong.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.gardedex.celinedionallsong.extra.";

    // Time of the last CANCEL request for each URL.
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // Recorded when the intent arrives rather than in onHandleIntent, because requests run
            // one at a time and a queued cancel would otherwise wait behind the download it is
            // meant to stop. Without a TIMESTAMP extra the cancel takes the current time.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        if (CANCEL.equals(request.getAction())) {
            // The cancel was already recorded in onStartCommand; there is nothing to download.
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        // An existing target counts as done unless OVERWRITE is set.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Reading the content type makes the connection, so the Accept header has to be set
            // before this line.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " from " + fromUri);
            }
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = SystemClock.elapsedRealtime();
                    // Progress goes out at most every 500 ms; since lastProgress starts at 0 and
                    // elapsedRealtime counts from boot, the first chunk is always reported.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast("PROGRESS", request, progress);
                    }
                }
            }
            // A cancelled transfer deletes its partial file and leaves any existing target
            // untouched.
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", request);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", request);
            } else {
                // A failed rename is turned into an IOException so it takes the same ERROR path,
                // which deletes the part file.
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            part.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
            broadcast("ERROR", request, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(final Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without a TIMESTAMP counts as stamped 0 and so is stopped by any cancel of its
        // URL. Example: a request stamped 1000 with a cancel recorded at 1500 is cancelled, one
        // stamped 2000 still runs.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void broadcast(final String what, final Intent request) {
        broadcast(what, request, new Intent());
    }

    private void broadcast(final String what, final Intent request, final Intent extras) {
        Intent intent = new Intent("com.gardedex.celinedionallsong.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        // Copied after the request's extras, so a PROGRESS or ERROR value overrides a request
        // extra of the same name.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
} // class FileDownloader
