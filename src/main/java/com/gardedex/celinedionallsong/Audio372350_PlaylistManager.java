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
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * playlist loading requests, playlist expanding (request every associated
 * file resource of a playlist) and playlist saving in a background thread.
 */
public class Audio372350_PlaylistManager extends IntentService {
    /**
     * Common prefix of the action, broadcast, extra and preference names
     * used by this service.
     */
    private static final String LOCAL_INTENT = "com.gardedex.";

    // Actions this IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD =
            LOCAL_INTENT + "celinedionallsong.Audio372350.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            LOCAL_INTENT + "celinedionallsong.Audio372350.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            LOCAL_INTENT + "celinedionallsong.Audio372350.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            LOCAL_INTENT + "celinedionallsong.Audio372350.PlaylistManager.action.CANCEL";
    // Broadcasts sent by this service
    private static final String PLAYLIST_LOADED =
            LOCAL_INTENT + "celinedionallsong.Audio372350.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            LOCAL_INTENT + "celinedionallsong.Audio372350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            LOCAL_INTENT + "celinedionallsong.Audio372350.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            LOCAL_INTENT + "celinedionallsong.Audio372350.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR =
            LOCAL_INTENT + "celinedionallsong.Audio372350.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            LOCAL_INTENT + "celinedionallsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            LOCAL_INTENT + "celinedionallsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            LOCAL_INTENT + "celinedionallsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            LOCAL_INTENT + "celinedionallsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            LOCAL_INTENT + "celinedionallsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            LOCAL_INTENT + "celinedionallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            LOCAL_INTENT + "celinedionallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            LOCAL_INTENT + "celinedionallsong.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            LOCAL_INTENT + "celinedionallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_USER =
            LOCAL_INTENT + "celinedionallsong.Audio372350.PlaylistManager";

    // Current playlist managed by the Playlist Manager
    private static Playlist currentPlaylist;

    // Keep reference to the loader/builder, so that we can stop them on demand
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    // To send notification intents back
    private LocalBroadcastManager broadcaster;

    // Status is read from other threads as well
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio372350_PlaylistManager() {
        super("Audio372350_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            // Cancel loading process
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Abort loading
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loaded == null) {
                    // Playlist is not loaded or playlist is corrupt or file not found
                    Intent result = new Intent();
                    result.setAction(PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(result);
                } else {
                    // Notify the <requester> that the playlist is loaded
                    Intent result = new Intent();
                    result.setAction(PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loaded;
                    result.putExtra(EXTRA_FILENAME, filename);
                    result.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    broadcaster.sendBroadcast(result);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist current = Audio372350_PlaylistManager.getCurrentPlaylist();
                if (current == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;

                int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Skip expanding when a cancel request has already arrived
                Playlist expanded = null;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(current.id, current.title);
                        if (expander != null) {
                            String[] paths, titleArray, descrArray;
                            String[] trackTypeArray;
                            paths = res.getStringArray(files);
                            titleArray = res.getStringArray(titles);
                            descrArray = res.getStringArray(descriptions);
                            trackTypeArray = res.getStringArray(trackTypes);
                            expander.source = current.source;
                            expander.order = current.order;
                            expander.repeatMode = current.repeatMode;
                            expander.activityClassName = current.activityClassName;
                            expanded = expander
                                    .expand(paths, titleArray, descrArray, trackTypeArray).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(current);
                    // Notify the <requester> that the playlist is expanded
                    Intent result = new Intent();
                    result.setAction(PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(result);
                    if (saveAfterExpanding) {
                        // Save the playlist after expanding
                        savePlaylist(expanded, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId); // For music service
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio372350_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand instead
            }
        }
    }

    /**
     * Synchronously load a playlist in the same background thread.
     *
     * @param filename the playlist filename
     * @param maxAgeMillisecs pass <code>0</code> to skip the age check
     * @return loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Record the the current system time
                long currTimeMillis = System.currentTimeMillis();

                // Read the saved playlist file
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return loaded;

                // Check if the saved playlist is not older than
                // the specified age interval in milliseconds
                long ageMillis = currTimeMillis - loader.lastModified;
                if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    loaded = loader.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);

                    // Send notification to music service to update the current playlist
                    AudioService.onPlaylistLoaded(loaded);
                }
            } catch (FileNotFoundException fex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                updateStatus(PlaylistStatus.SAVED);

                // Notify the <requester> that a playlist has been saved
                Intent result = new Intent();
                result.setAction(PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(result);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Persist current playlist manager's status
        SharedPreferences pref = getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = wrapper.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS"))
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Perform check whether the latest status of the playlist manager is current
     * expanding the playlist.
     * <p>
     * The routine checks from {@link SharedPreferences} if the status is
     * {@link PlaylistStatus#EXPANDING} for the <code>wrapper</code>.
     *
     * @param wrapper the <code>ContextWrapper</code> in which we are checking
     * @return <code>true</code> if expanding a playlist; <code>false</code>
     * otherwise.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the latest status of the playlist manager is current
     * loading or expanding the playlist.
     *
     * @param wrapper the <code>ContextWrapper</code> in which we are checking
     * @return <code>true</code> if loading or expanding a playlist; <code>false</code>
     * otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the latest status of the playlist manager is current
     * saving or expanding the playlist.
     *
     * @param wrapper the <code>ContextWrapper</code> in which we are checking
     * @return <code>true</code> if saving or expanding a playlist; <code>false</code>
     * otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenient static helper for create a loading intent.
     *
     * @return loading intent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio372350_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Broadcast the error together with the current status.
     *
     * @param filename the playlist filename, if any
     * @param playlistId the playlist id, if any
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(PLAYLIST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            result.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(result);
    }

    /**
     * The prefix of the intent actions of this service.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return LOCAL_INTENT + "celinedionallsong.Audio372350.PlaylistManager.";
    }
}
