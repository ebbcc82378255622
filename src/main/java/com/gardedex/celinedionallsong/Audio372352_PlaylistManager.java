/*
 * An IntentService that handles load, expand and save requests one at a time on its worker thread.
 * The last playlist it loaded or expanded is held in a static field that other code can read or
 * replace through the package-level accessors. EXPAND and SAVE act on whatever that field holds,
 * so a load or a setCurrentPlaylist call must come first. Each step records a PlaylistStatus both
 * in a volatile field and in shared preferences, where getStatus and the is… helpers read it.
 * Results go out as local broadcasts. A CANCEL request is handled on the main thread in
 * onStartCommand by setting flags that the worker checks.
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
 * Loads, expands and saves playlists on a worker thread, reporting the
 * results through local broadcasts and a status kept in shared preferences.
 */
public class Audio372352_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast goes through it, so results stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus. It is read on the main thread by onDestroy and on
     * the worker thread by broadcastError, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never reset in this class, so later LOAD or EXPAND intents handled
     * by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    // Created on the worker thread but cancelled from onStartCommand and
    // onDestroy, so they are marked volatile.
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Action and broadcast names append to this prefix. The EXTRA_ keys below use a different
     * prefix.
     */
    public static final String ACTION_PREFIX = "com.gardedex.celinedionallsong.Audio372352.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Each broadcast also carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category to match.
     */
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Sent when an uncancelled load yields no playlist; EXTRA_STATUS then says why.
     */
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";


    public static final String EXTRA_FILENAME = "com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME";
    /**
     * Absent means one day; 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.gardedex.celinedionallsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.gardedex.celinedionallsong.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.gardedex.celinedionallsong.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardedex.celinedionallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardedex.celinedionallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardedex.celinedionallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.gardedex.celinedionallsong.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), which getStatus-style code can turn back with valueOf.
     */
    public static final String EXTRA_STATUS = "com.gardedex.celinedionallsong.PlaylistManager.extra.STATUS";

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Audio372352_PlaylistManager() {
        super("Audio372352_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }

        // The builder is cancelled whatever the status, since only EXPAND uses it.
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // The CANCEL intent is still passed to super below and reaches onHandleIntent,
                // which ignores it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist expandedPlaylist;
            Intent broadcastIntent;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent send 0, which skips the freshness test in
                // loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Three cancellation sources are checked: the CANCEL flag, the file's own
                    // state, and a builder left from an earlier EXPAND in this instance.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                            && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        // A null result has its reason already in status: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if the file reported failure or
                        // cancellation without throwing.
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                // Store the playlist in memory and alert the binder
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                Audio372352_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        }
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot, so a setCurrentPlaylist call during the build does not change which
                // playlist is expanded.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // All four ids are needed: getStringArray is called on each, and the default 0
                    // is not a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. For example, with no filename and the flag
                    // true, savePlaylist receives null and reports ERROR_SAVING after the EXPANDED
                    // broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled before any builder exists, so only the flag can be seen here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        expandedPlaylist = null;
                        if (playlistToExpand != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

                                if (playlistBuilder != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The builder constructor takes only id and title, so the
                                    // remaining settings are copied from the preview.
                                    playlistBuilder.source = playlistToExpand.source;
                                    playlistBuilder.order = playlistToExpand.order;
                                    playlistBuilder.repeatMode = playlistToExpand.repeatMode;
                                    playlistBuilder.activityClassName = playlistToExpand.activityClassName;

                                    // Expand the Playlist past the preview
                                    expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // onStartCommand or onDestroy may cancel the builder while expand runs. This
                    // check keeps a cancelled build from being published.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is handed the preview playlist, not expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        // Store the playlist in memory and alert the binder
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio372352_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The status moves on from EXPANDED through SAVING, and the save sends its
                        // own SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded without cancellation or failure and is fresh
     * enough. Otherwise it returns null with status set or left as described in onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned to the field before loading so a CANCEL or onDestroy on the main thread can
        // mark it cancelled mid-load.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before the load so time spent reading does not add to the age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long playlistAge = now - playlistFile.lastModified;
                    // With the one-day default (86,400,000 ms), a file modified two hours earlier
                    // has age 7,200,000 and is FRESH. A lastModified in the future gives a
                    // negative age, which counts as STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Too old to reuse, so no playlist is returned
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException is an IOException, so it must be caught first to get its
                // own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it sets SAVED and sends PLAYLIST_SAVED with the filename. A null playlist, a null
     * or empty filename, or an IOException ends in ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // With status already SAVING, onDestroy leaves this file running.
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // Reached only if save did not throw.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent saveBroadcast = new Intent();
                    saveBroadcast.setAction(PLAYLIST_SAVED);
                    saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    saveBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saveBroadcast);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference together. commit writes synchronously, so a getStatus
     * call after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.gardedex.celinedionallsong.Audio372352.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", newStatus.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Reads only the preference, so it reflects the last status written by any instance, even
     * after the service has stopped. It returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.gardedex.celinedionallsong.Audio372352.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf requires the stored text to be a constant name; only setStatus writes this
            // key here.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Like the two helpers below, this depends on the persisted status, which stays as last
     * written until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes any existing file load regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio372352_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return loadIntent;
    }

    /**
     * Puts the current status field in the broadcast, so callers set the status before calling it.
     * Filename and playlist id are included only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the same prefix used to build the ACTION_ and broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
