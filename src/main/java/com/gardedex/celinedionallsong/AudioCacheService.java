/*
 * Keeps an in-memory map of cached audio entries keyed by source URI and persists it to and
 * restores it from named cache files. Android start-command actions or bound clients make the
 * requests. The work goes to separate saver, loader, downloader and updater services, whose
 * results return as local broadcasts to four inner receivers registered in onCreate. Those
 * receivers update the active map, clear the savingFile and loadingFile guards, and re-announce
 * events under the AudioCache action names. A download counter and a set of pending URIs keep the
 * service in the foreground while downloads run. When the counter reaches zero, the map is saved
 * if a status change is newer than the last successful save.
 */
package com.gardedex.celinedionallsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-instance fields track the active file and map, while cacheMaps is static and shared, so maps
 * registered by one service instance stay reachable by file name after that instance is destroyed.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * SharedPreferences file that holds the not-found markers written by markNotFound and read by
     * loadAndMerge.
     */
    private final static String PREF_FILE = "AudioCacheService";
    /**
     * Key prefix for those markers; the full key is this prefix plus the cache file name, so a
     * file named "songs" is stored as "notfound_songs".
     */
    private final static String PREF_NOTFOUND = "notfound_";

    /**
     * Process-local broadcast manager set in onCreate; every broadcast helper and every receiver
     * registration goes through it.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Name of the cache file whose map is active; empty until activateCacheFile sets it.
     * SAVE_CACHE and LOAD_CACHE requests without a file name fall back to it, and downloads are
     * tagged with it.
     */
    private String currentFile = "";
    /**
     * Name of the save in progress, or empty. startSaver refuses a second save of the same name
     * until a saver broadcast for that name resets this to empty.
     */
    private String savingFile;
    /**
     * Name of the plain load in progress, or empty; startLoader uses it the same way savingFile is
     * used for saves, and merge loads never set it.
     */
    private String loadingFile;
    // File name of a load to start once the current save operation has finished.
    private String pendingLoadFile = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Stamped by every status change on the active map and after each completed load;
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when a SAVED broadcast matches savingFile, so cancelled or failed saves leave
     * the map counted as unsaved.
     */
    private long lastSaveTime;

    /**
     * Number of download requests holding the foreground notification. enqueueDownload raises it
     * and outcome broadcasts lower it, clamped at zero. Reaching zero triggers saveIfChanged and
     * leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs handed to the downloader whose outcome has not arrived yet. The set is created lazily
     * and set back to null once emptied, so null simply means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional outside listener; statusListener forwards each change of the active map to it after
     * broadcasting.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Given to every map this service creates or adopts. It turns a map's delete outcome into a
     * DELETED broadcast or an ERROR broadcast carrying the unable-to-delete message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // A map of AudioCacheMaps identified by the file names.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The active map. It is replaced in activateCacheFile and by merge loads, and set to null in
     * onDestroy, so every public accessor checks it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Installed on each active map. Each change first stamps lastChangeTime, which is what later
     * makes hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the state's enum name and
     * the entry key.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.gardedex.celinedionallsong.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.gardedex.celinedionallsong.extra.STATUS", status.name());
            intent.putExtra("com.gardedex.celinedionallsong.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // builds the notification without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map or the shared AudioCacheMap.DEFAULT instance is replaced with a fresh map
        // owned by this service before statusListener is attached, so the listener is never
        // attached to the shared default.
        if (cacheMap == null  || cacheMap == AudioCacheMap.DEFAULT) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Downloader outcomes: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, all
            // handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.gardedex.celinedionallsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gardedex.celinedionallsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gardedex.celinedionallsong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gardedex.celinedionallsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gardedex.celinedionallsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Saver outcomes SAVED, CANCELLED and ERROR, each matched against savingFile by
            // AudioCacheSaverReceiver.
            IntentFilter filter = new IntentFilter("com.gardedex.celinedionallsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gardedex.celinedionallsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gardedex.celinedionallsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Loader outcomes, including FILE_NOT_FOUND, which merge loads turn into a not-found
            // marker.
            IntentFilter filter = new IntentFilter("com.gardedex.celinedionallsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gardedex.celinedionallsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.gardedex.celinedionallsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gardedex.celinedionallsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Replies from AudioCacheUpdater, which is started for downloads tagged with a cache
            // file other than the active one.
            IntentFilter filter = new IntentFilter("com.gardedex.celinedionallsong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.gardedex.celinedionallsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.gardedex.celinedionallsong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.gardedex.celinedionallsong.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.gardedex.celinedionallsong.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FILENAME");
            // With no FILENAME extra the active file is used. For example, a missing extra with
            // currentFile "a" saves "a". If both are empty, startSaver or startLoader ignores the
            // request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            // ONLY_IF_CHANGED saves only when a status change came after the last successful save.
            // For example, lastChangeTime 2000 and lastSaveTime 1500 saves, while equal stamps
            // skip the save.
            if (intent.getBooleanExtra("com.gardedex.celinedionallsong.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveToCache(fileName);
                }
            } else {
                saveToCache(fileName);
            }
        } else if (action.equals("com.gardedex.celinedionallsong.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.gardedex.celinedionallsong.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.gardedex.celinedionallsong.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.gardedex.celinedionallsong.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY", false);
            // Passed through to the downloader and sent back to this service in the DOWNLOADED
            // broadcast, where it is fired when AUTOPLAY is true.
            PendingIntent playIntent = intent.getParcelableExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoPlay, playIntent);
        } else if (action.equals("com.gardedex.celinedionallsong.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // Not sticky, so don't recreate if the OS kills the service.
        return START_NOT_STICKY;
    }

    /**
     * Both stamps start at 0, so a fresh service reports nothing to save until a status change or
     * a load stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
       return lastChangeTime > lastSaveTime;
    }

    private void saveToCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Requires a non-empty name and a map. The saver intent carries only the file name, so the map
     * is first published in the static registry, where findMap can return it under that name.
     * ContextCompat starts the saver as a foreground service on Android O and later, and as a
     * plain service before that.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                // A repeat request for the name already being saved starts nothing. For example,
                // two SAVE_CACHE requests for "a" before SAVED arrives start one saver. A
                // different name replaces savingFile, so only the newest save's outcome is matched
                // by the receiver.
                if (!fileName.equals(savingFile)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    registerMap(fileName, cacheMap);
                    saverIntent.putExtra("com.gardedex.celinedionallsong.extra.FILENAME", fileName);
                    savingFile = fileName;
                    android.support.v4.content.ContextCompat.startForegroundService(this,
                            saverIntent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading.
     * loadingFile is cleared again by LOADED for the active file, by CANCELLED, or by a plain
     * FILE_NOT_FOUND or ERROR.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.gardedex.celinedionallsong.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(loaderIntent);
                // Clears pendingLoadFile when it names the load just started, so the saver
                // receiver does not start the same load a second time.
                if (fileName.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Static and given an explicit Context so the inner loader receiver can call it with the outer
     * service. It writes the marker asynchronously through apply(). It is used for merged files
     * and for merge loads that reported FILE_NOT_FOUND, and nothing in this class removes a
     * marker.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Shared registry from cache file name to map, created lazily as a ConcurrentHashMap. Passing
     * a null map removes the name's entry, and a null or empty name is ignored.
     */
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unregistered name.
     */
    public static AudioCacheMap findMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Requests a merge load of another cache file, passing MERGE_AND_DELETE to the loader. It
     * skips the active file and files marked not found. The LOADED handler later merges the file,
     * deletes it and marks it, so later calls for the same name start nothing.
     */
    public final void loadAndMerge(final String fileName) {
        if (fileName.length() > 0) {
            boolean found = true;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The default of false means a file with no marker counts as found and is
                    // requested.
                    found = !prefs.getBoolean(PREF_NOTFOUND + fileName, false);
                }
            }
            if (found && !fileName.equals(currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.gardedex.celinedionallsong.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.gardedex.celinedionallsong.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Makes fileName's map active and sets currentFile. If no map is registered, an empty map
     * wired to this service becomes active and registered at once, and a loader is started. The
     * LOADED handler later calls this again with doMerge true, and whatever map is then registered
     * under the name becomes active. An existing map is given this service's listeners and
     * optionally receives the outgoing map through merge.
     */
    private void activateCacheFile(String fileName, boolean doMerge) {
        AudioCacheMap toMap = findMap(fileName);
        if (toMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            toMap.deleteListener = deleteListener;
            toMap.statusListener = statusListener;
            // The outgoing map is passed into the registered map's merge, and nothing happens when
            // both are the same object.
            if (doMerge && cacheMap != null && toMap != cacheMap) {
                toMap.merge(cacheMap);
            }
            cacheMap = toMap;
        }
        currentFile = fileName;
    }

    /**
     * Does nothing for the active name. When no file was active yet, the map in use is carried
     * into the new file through a merge. Otherwise the outgoing map is registered and saved under
     * its old name first, and the new file is activated without merging, so the two files stay
     * separate. For example, "" to "a" merges, while "a" to "b" saves "a" and then activates "b".
     */
    public final void changeFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                int curLen = 0;
                if (currentFile != null) {
                    curLen = currentFile.length();
                }
                if (curLen <= 0) {
                    activateCacheFile(fileName, true);
                    return;
                }
                registerMap(currentFile, cacheMap);
                saveToCache(currentFile);
            }
            activateCacheFile(fileName, false);
        }
    }

    /**
     * Backed by an ArraySet, so adding a URI that is already present leaves a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe membership test; a null set or a null URI both give false.
     */
    final boolean isDownloadPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download: no overwrite, no autoplay and no play intent.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * One builder is kept for the service's lifetime. Callers set text and progress on this shared
     * instance before building, so those values carry over to later builds unless reset, which is
     * why enqueueDownload clears the content text.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            // Build the notification for the foreground download operation.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // Alert only the first time it is shown
                    .setOngoing(true)
                    .setShowWhen(false) // Don't show timestamp
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when it is cached with its file on disk, or
     * when it has been handed to the downloader. It returns false for no map, an empty URI, or no
     * network. Each request that is not already pending enters the foreground and takes one count
     * in activeDownloads. The cached and failure paths give that count back at once, while a
     * started download keeps it until an outcome broadcast.
     */
    public final boolean enqueueDownload(final String fromUri, final boolean overwrite,
            final boolean autoPlay, final PendingIntent playIntent) {
        boolean result = false;
        // A pending URI returns true without taking another count, so repeated requests for one
        // URI are not counted twice.
        if (isDownloadPending(fromUri)) {
            result = true;
        } else {
            // First, make this service a foreground service with a notification to show progress updates.
            NotificationCompat.Builder builder = createNotificationBuilder().setContentText("");
            Notification note = builder.build();
            ++activeDownloads;
            // All downloads share one notification ID, so repeated startForeground calls update
            // the same notification.
            startForeground(R.id.audio_download_notification, note);
            // Then, enqueue the request.
            AudioCacheMap cache = cacheMap;
            String path = null;
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // A cache entry whose file is missing falls through to a fresh download; overwrite
                // forces a download even when the file exists.
                if (!overwrite && cache.isInCache(fromUri)) {
                    path = cache.getPath(fromUri);
                    File saved = new File(path);
                    if (saved.exists()) {
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.gardedex.celinedionallsong.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", fromUri);
                        intent.putExtra("com.gardedex.celinedionallsong.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        // Gives back the count taken above. If no other download was running (0 to
                        // 1 and back to 0), the service saves if changed and leaves the
                        // foreground. With one other download running (1 to 2 and back to 1), it
                        // stays in the foreground.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return true;
                    }
                }
                // Without a network the entry is left unchanged and the request falls through to
                // the failure path below.
                if (ConnectivityUtil.isNetworkAvailable()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory so that the path handed to the downloader has an
                    // existing parent.
                    File dir = new File(cache.getDirectory());
                    dir.mkdirs();
                    // The generated file name is recorded on the entry before getPath is read for
                    // TO_PATH.
                    String file = cache.makeFileName(fromUri);
                    cache.setFileName(fromUri, file);
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", fromUri);
                    downloaderIntent.putExtra("com.gardedex.celinedionallsong.extra.TO_PATH", cache.getPath(fromUri));
                    downloaderIntent.putExtra("com.gardedex.celinedionallsong.extra.ACCEPT_HEADER",
                            "audio/*");
                    downloaderIntent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the file active now. FileDownloaderReceiver compares
                    // this tag with currentFile to choose between updating the active map and
                    // starting AudioCacheUpdater for another file.
                    downloaderIntent.putExtra("com.gardedex.celinedionallsong.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloaderIntent.putExtra("com.gardedex.celinedionallsong.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (playIntent != null) {
                        downloaderIntent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    downloaderIntent.putExtra("com.gardedex.celinedionallsong.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.gardedex.celinedionallsong.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableTypes);
                    startService(downloaderIntent);
                    // Recorded as pending after the downloader is started, so later outcome
                    // broadcasts for this URI are counted against activeDownloads.
                    addPendingDownload(fromUri);
                    result = true;
                }
            }
            // Failure path: gives back the count and leaves the foreground once none remain, but
            // unlike the cached path it does not save.
            if (!result && --activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }
        return result;
    }

    /**
     * Sends CANCEL to the downloader only for QUEUED or DOWNLOADING entries. The count and the
     * pending set change later, when a CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.gardedex.celinedionallsong.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.gardedex.celinedionallsong.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.gardedex.celinedionallsong.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when a network is available and the URI is in the active map, before the
     * deletion itself has run. FileDeleteTask deletes the file asynchronously, and its callback
     * reports the outcome as DELETED or ERROR. A file already missing from disk resets the entry
     * at once with no broadcast, and an empty path returns true with nothing done.
     */
    public final boolean deleteCached(final String fromUri) {
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityUtil.isNetworkAvailable()) {
                if (cacheMap.isInCache(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File downloadedFile = new File(path);
                        if (downloadedFile.exists()) {
                            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean ok) {
                                    if (ok) {
                                        // Clearing the flag undoes the true set on DOWNLOADED, and
                                        // status READY matches the reset used when the file was
                                        // already missing.
                                        cacheMap.setFlag(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                            FileDeleteTask task = new FileDeleteTask(callback);
                            task.execute(path);
                        } else {
                            cacheMap.setFlag(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null once onDestroy has cleared the map.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * This and the delegates below go to the active map; with no map they return false or an empty
     * path, or do nothing.
     */
    public final boolean isTracked(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isTracked(fromUri);
        }
        return result;
    }

    public final boolean isInCache(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isInCache(fromUri);
        }
        return result;
    }

    public final void setFlag(String fromUri, boolean flagValue) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flagValue);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService().
        // Return true to call onRebind() on any new clients
        // that connect.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * startSaver ignores an empty currentFile, so changes made while no file was active are not
     * saved here.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Handles saver outcomes and acts only on the one whose FILENAME matches savingFile, so
     * replies from a replaced save are ignored. All three outcomes clear savingFile and start any
     * pending load. Only SAVED stamps lastSaveTime, so after a cancel or an error the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {}

        @Override   // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String fileName = "";
            String action = intent.getAction();
            if ("com.gardedex.celinedionallsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Setting lastSaveTime to now makes hasUnsavedChanges false until the next
                    // status change stamps lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.gardedex.celinedionallsong.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.gardedex.celinedionallsong.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // Start the pending load now that the save operation has finished.
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.gardedex.celinedionallsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // Start the pending load now that the save operation has finished.
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.gardedex.celinedionallsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // Start the pending load now that the save operation has finished.
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loads: plain loads of the active file started by startLoader, and merge
     * loads tagged MERGE_AND_DELETE by loadAndMerge. Merge outcomes leave loadingFile alone
     * because loadAndMerge never sets it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {}

        @Override   // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String fileName = "";
            String action = intent.getAction();
            if ("com.gardedex.celinedionallsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.gardedex.celinedionallsong.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge: the map registered under the other file absorbs the active map
                        // and becomes the active map, registered under currentFile. The other file
                        // is then deleted, marked not found, and dropped from the registry, so the
                        // combined contents live on only under the active name.
                        AudioCacheMap toMap = findMap(fileName);
                        // Nothing happens when the merged file is the active one or when no map is
                        // registered under its name.
                        if (fileName.equals(currentFile) || toMap == null) {
                            // Nothing to merge into the current cache.
                        } else {
                            toMap.deleteListener = deleteListener;
                            toMap.statusListener = statusListener;
                            if (toMap != cacheMap && cacheMap != null) {
                                toMap.merge(cacheMap);
                            }
                            cacheMap = toMap;
                            registerMap(currentFile, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The deletion runs asynchronously, and only a failure is
                            // broadcast.
                            File oldCache = getFileStreamPath(fileName);
                            final String pathname = oldCache.getAbsolutePath();
                            if (oldCache.exists()) {
                                FileDeleteTask.DeleteCallback callback =
                                        new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean ok) {
                                        if (!ok) {
                                            broadcastErrorMessage(pathname,
                                                getString(R.string.unable_to_delete_file, pathname));
                                        }
                                    }
                                };
                                FileDeleteTask task = new FileDeleteTask(callback);
                                task.execute(pathname);
                            }
                            // Mark the merged cache file as not found, so that loadAndMerge()
                            // won't load it again.
                            markNotFound(AudioCacheService.this, fileName);
                            // Drop from registered caches.
                            if (cacheMaps != null) {
                                 cacheMaps.remove(fileName);
                            }
                            // Stamping the change time makes the combined map count as unsaved, so
                            // the next saveIfChanged writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // A plain load is applied only while its file is still active;
                        // activateCacheFile then installs the map now registered under the name.
                        activateCacheFile(fileName, true);
                        if (fileName.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.gardedex.celinedionallsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.gardedex.celinedionallsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.gardedex.celinedionallsong.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // Remember that this cache file doesn't exist.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.gardedex.celinedionallsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.gardedex.celinedionallsong.extra.MERGE_AND_DELETE", false);
                // A failed merge load writes no marker and broadcasts nothing, so a later
                // loadAndMerge can request the same file again.
                if (!merge) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each downloader broadcast carries the cache file that was active when the download was
         * queued, and isCurrent tells whether that file is still active. Every action updates the
         * active map when the download belongs to it or when the map already tracks the URI. The
         * action checks are separate ifs, but one intent matches at most one of them.
         */
        public FileDownloaderReceiver() { }

        @Override   // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.gardedex.celinedionallsong.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null && fileName.equals(currentFile));
            if ("com.gardedex.celinedionallsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String path = intent.getStringExtra("com.gardedex.celinedionallsong.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Records the URI as pending, so the later outcome broadcast for it counts
                        // against activeDownloads.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.gardedex.celinedionallsong.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.gardedex.celinedionallsong.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.gardedex.celinedionallsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.gardedex.celinedionallsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String path = intent.getStringExtra("com.gardedex.celinedionallsong.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // Fires the play intent passed in at enqueue time; a cancelled
                            // PendingIntent is ignored, and the broadcasts below are sent as
                            // usual.
                            PendingIntent play = intent.getParcelableExtra(
                                    "com.gardedex.celinedionallsong.extra.AUTOPLAY_INTENT");
                            if (play != null) {
                                try {
                                    play.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // count is decided before the URI is removed from pendingDownloads below;
                        // reversing the order would make isDownloadPending false and skip the
                        // decrement.
                        boolean count = false;
                        if (isCurrent || isDownloadPending(fromUri)) {
                            count = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                        if (count) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file starts AudioCacheUpdater with
                    // action SET_DOWNLOADED. The intent carries the broadcast's extras plus the
                    // file name, key and path. Its SAVED, CANCELLED or ERROR replies go to
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.gardedex.celinedionallsong.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // Update the cache file belonging to a background AudioCacheMap.
                            Intent cacheUpdaterIntent = new Intent("com.gardedex.celinedionallsong.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                cacheUpdaterIntent.putExtras(intent.getExtras());
                            }
                            cacheUpdaterIntent.putExtra("com.gardedex.celinedionallsong.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            cacheUpdaterIntent.putExtra("com.gardedex.celinedionallsong.extra.KEY", fromUri);
                            cacheUpdaterIntent.putExtra("com.gardedex.celinedionallsong.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this, cacheUpdaterIntent);
                        }
                    }
                }
            }
            if ("com.gardedex.celinedionallsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.gardedex.celinedionallsong.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.gardedex.celinedionallsong.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.gardedex.celinedionallsong.extra.TO_PATH");
                        String filenameOnly = "";
                        // Shows only the last path segment, split on '/' or else on a backslash.
                        // For example, "/cache/a/x.mp3" gives "x.mp3", a path with no separator is
                        // shown whole, and a missing path shows empty text.
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filenameOnly = toPath.substring(pos + 1);
                            } else {
                                filenameOnly = toPath;
                            }
                        }
                        NotificationCompat.Builder builder = createNotificationBuilder()
                                .setContentText(filenameOnly)
                                .setProgress((int) totalBytes, (int) progressBytes,
                                        false)
                                ;
                        Notification note = builder.build();
                        // Notifying under the foreground notification's ID updates that
                        // notification in place instead of posting a new one.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }
            if ("com.gardedex.celinedionallsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        // The status is updated for any matching URI, but the pending set and
                        // counter change only when the download belongs to the current file or was
                        // pending.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean count = false;
                        if (isCurrent || isDownloadPending(fromUri)) {
                            count = true;
                        }
                        if (count) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.gardedex.celinedionallsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardedex.celinedionallsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A non-empty downloader message is passed on in the ERROR broadcast;
                        // otherwise broadcastError sends one with an empty FILE and no message.
                        String msg = intent.getStringExtra("com.gardedex.celinedionallsong.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.gardedex.celinedionallsong.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.gardedex.celinedionallsong.extra.ERROR_MESSAGE", msg);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean count = false;
                        if (isCurrent || isDownloadPending(fromUri)) {
                            count = true;
                        }
                        if (count) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies keyed by the KEY extra. SAVED broadcasts DOWNLOADED in
     * every case and fires the autoplay intent when one is present. All three outcomes release a
     * download count only if the URI is still pending, so a URI already cleared by
     * FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() { }

        @Override   // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.gardedex.celinedionallsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.gardedex.celinedionallsong.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.gardedex.celinedionallsong.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent play = intent.getParcelableExtra(
                                "com.gardedex.celinedionallsong.extra.AUTOPLAY_INTENT");
                        if (play != null) {
                            try {
                                play.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.gardedex.celinedionallsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled updates release the count if the URI is still pending and send no
                // broadcast of their own.
                fromUri = intent.getStringExtra("com.gardedex.celinedionallsong.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.gardedex.celinedionallsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Failed updates are handled the same way as cancelled ones: the count is released
                // if the URI is pending, and nothing is announced.
                fromUri = intent.getStringExtra("com.gardedex.celinedionallsong.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * These helpers send events under the AudioCache action names through the local broadcast
     * manager, so only receivers in this process get them.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.gardedex.celinedionallsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.gardedex.celinedionallsong.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.gardedex.celinedionallsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardedex.celinedionallsong.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.gardedex.celinedionallsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardedex.celinedionallsong.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.gardedex.celinedionallsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", key);
        intent.putExtra("com.gardedex.celinedionallsong.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used where no detail is known, such as saver errors, failed plain loads and downloader
     * errors without a message. The FILE extra is empty and there is no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.gardedex.celinedionallsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardedex.celinedionallsong.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the entry key or path in FILE together with the message, as used by delete failures
     * and merge cleanup failures.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.gardedex.celinedionallsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardedex.celinedionallsong.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.gardedex.celinedionallsong.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
}
