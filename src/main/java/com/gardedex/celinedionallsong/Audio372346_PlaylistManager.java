/*
 * Runs playlist requests sent as intents: LOAD reads a saved playlist file and checks its age,
 * EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Requests are queued and handled in onHandleIntent, but CANCEL is
 * acted on at once in onStartCommand. It sets a flag and cancels the loader or expander that the
 * worker thread is using. A loaded or expanded playlist is kept in a static field and announced by
 * a local broadcast that carries only its id, while failures go out as an ERROR or NOT_LOADED
 * broadcast carrying the status name. Each status change is also written to shared preferences, so
 * other components can follow progress through readStatus and the is* helpers.
 */
package com.gardedex.celinedionallsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves
 * playlists on its worker thread.
 */
public class Audio372346_PlaylistManager extends IntentService {

    /**
     * Playlist shared with the rest of the app. It is set after a successful LOAD or EXPAND and is
     * the input of EXPAND and SAVE; being static, it outlives this service instance.
     */
    private static Playlist currentPlaylist = null;

    // A new loader/saver and a new expander are created for each request,
    // so that the one in progress can be cancelled.
    private volatile Playlist.PlaylistFile playlistStore = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;

    /**
     * Written by CANCEL on the main thread and read by the worker thread, hence volatile. Nothing
     * here clears it, so once set it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;

    /**
     * Last status given to setStatus. It is sent in NOT_LOADED and ERROR broadcasts, and onDestroy
     * reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any request arrives. Every broadcast below goes
     * through it, so they stay within this app's process.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio372346_PlaylistManager() {
        super("Audio372346_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancels an unfinished load (unless saving) or expansion.
    @Override
    public void onDestroy() {
        // While the status is SAVING the store is not marked cancelled, so only a pending or
        // running load is cut short here.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        // An expansion is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before IntentService queues it,
        // so CANCEL takes effect even while the worker is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;     // Tells handler that playlist op is cancelled.
                if (playlistStore != null) {
                    // Unlike onDestroy, this marks the store cancelled even when it is saving.
                    playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service even if requests are still
                // queued, and onDestroy then runs as well.
                this.stopSelf();   // Request graceful pre-emptive destruction of this service
            }
        }
        // The CANCEL intent is still queued like any other and later reaches onHandleIntent, where
        // that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

   /**
     * Handles LOAD, EXPAND and SAVE requests one at a time on the worker
     * thread, so that it can block on IO operations.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME");

                // Defaults to one day.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.gardedex.celinedionallsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A null filename is left out of the error broadcast, while an empty one is sent
                // as it is.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after the load returns and before anything is broadcast. The CANCEL
                    // flag, a cancelled store or a cancelled expander each end the request with
                    // CANCELLED_LOADING, and no playlist is published.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist itself is shared through the static field;
                            // only its id is broadcast.
                            Audio372346_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without cancellation means the file was stale, missing or
                        // unreadable, and the status extra tells receivers which, e.g. STALE for a
                        // file older than the allowed age. If the store failed without throwing,
                        // the status is still LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier LOAD or EXPAND. Without one it
                // fails at once with ERROR_EXPANDING and no ids.
                final Playlist currentPList = Audio372346_PlaylistManager.getCurrentPlaylist();
                Playlist playlist = null;

                if (currentPList != null) {
                    final String currentPListId = currentPList.id;
                    // The array resource ids are supplied by the client.
                    final int filesResId = intent.getIntExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra(
                            "com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME");

                    // True only when SAVE_AFTER_EXPANDING is set and the filename is not empty. A
                    // null filename still passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveExpandedPlaylist = !"".equals(filename)
                            && intent.getBooleanExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (!cancelled) {
                        if (currentPList != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // A new builder per request is stored in the field so that CANCEL
                                // or onDestroy can cancel it. It takes the current playlist's id
                                // and title, and the lines below copy its source, order, repeat
                                // mode and activity class name so the expanded playlist carries
                                // them over.
                                playlistExpander = new Playlist.PlaylistBuilder(currentPList.id, currentPList.title);
                                if (playlistExpander != null) {
                                    // A missing extra gives 0, which getStringArray rejects with
                                    // Resources.NotFoundException, so all four ids must name
                                    // string-array resources.
                                    final String[] playlistItemUrlsArray = res.getStringArray(filesResId);
                                    final String[] playlistItemTitlesArray = res.getStringArray(titlesResId);
                                    final String[] playlistItemDescriptionsArray = res.getStringArray(descriptionsResId);
                                    final String[] playlistItemTrackTypesArray = res.getStringArray(trackTypesResId);
                                    playlistExpander.source = currentPList.source;
                                    playlistExpander.order = currentPList.order;
                                    playlistExpander.repeatMode = currentPList.repeatMode;
                                    playlistExpander.activityClassName = currentPList.activityClassName;
                                    playlist = playlistExpander.expand(playlistItemUrlsArray, playlistItemTitlesArray,
                                            playlistItemDescriptionsArray, playlistItemTrackTypesArray).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPList.id);
                        return;
                    }
                    // Catches a cancel that arrived while expand was running on this thread.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPListId);
                        return;
                    }
                    // AudioService is told using the playlist as it was before expansion. The
                    // static field is then replaced by the expanded playlist and its id is
                    // broadcast.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPList);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio372346_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the broadcast, so its SAVED or ERROR_SAVING status
                        // replaces EXPANDED.
                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPListId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if ("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current. With none, or with no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME");
                final Playlist playlist = Audio372346_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if ("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the loaded playlist, or null when it is missing, stale, unreadable or cancelled. The
     * new store is kept in the field so CANCEL and onDestroy can reach it while load blocks.
     */
    private Playlist loadPlaylist(String playlistKey, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // Taken before the load, so the age is measured from when the request started
                // rather than from after the read.
                long nowTime = System.currentTimeMillis();
                playlistStore.load(this, playlistKey);
                // A cancelled or failed load returns null without setting a status here.
                if (!playlistStore.isCancelled()) {
                    if (!playlistStore.hasFailed()) {
                        long fileAge = nowTime - playlistStore.lastModified;
                        // The age check is skipped when maxAgeMilliSecs is 0 or negative. With the
                        // one-day default of 86,400,000 ms, a file modified 90,000,000 ms ago is
                        // stale, and a timestamp in the future gives a negative age and is stale
                        // too.
                        if (maxAgeMilliSecs > 0
                                && (fileAge < 0
                                || fileAge > maxAgeMilliSecs)) {
                            // Playlist is too old
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        } else {
                            playlist = playlistStore.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the playlist here, before the cancellation
                            // check in onHandleIntent and before the broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // Reached instead of the IOException handler because FileNotFoundException is its
                // subclass and is caught first, which gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException instead sets ERROR_SAVING and sends an ERROR broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null
            && !"".equals(filename)) {
            // Setting SAVING before the store is created keeps onDestroy from marking it
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error path below, which every other route reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Called only from worker-thread code, so the blocking commit() stays off the main thread and
     * the new value is stored before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        final SharedPreferences sharedPrefs =
                getSharedPreferences("com.gardedex.celinedionallsong.Audio372346.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", newStatus.name());
                // Commit the edits immediately
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Reads the status last written by setStatus from any component with a context, or UNKNOWN
     * when none has been stored. The saved name is turned back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(
            ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs =
                context.getSharedPreferences("com.gardedex.celinedionallsong.Audio372346.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Test internal state to see if the last status change was for expansion.
     */
    static boolean isExpanding(ContextWrapper context) {
        // The stored status survives the service. After a finished request these helpers see the
        // final status, e.g. FRESH, and return false.
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Test internal state to see if the last status change was for loading
     * or expansion
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Test internal state to see if the last status change was for saving
     * or expansion
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 accepts a saved file of any
     * age, and the caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.action.LOAD", null,
                context, Audio372346_PlaylistManager.class);
        loadIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME",
                playlistFilename);
        loadIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Sends the current status with whichever of filename and id is non-null. For example, a
     * cancelled load sends CANCEL_LOADING's status CANCELLED_LOADING with its filename and no id.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return common prefix of this service's action and broadcast names
     */
    public static String getActionPrefix() {
        // The action and broadcast names above start with this prefix, but the extra keys use a
        // different one without Audio372346.
        return "com.gardedex.celinedionallsong.Audio372346.PlaylistManager.";
    }
}
