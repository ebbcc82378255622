/*
 * Lists a playlist in a RecyclerView, plays a tapped track through the bound AudioService, and
 * shows a track's info from its context menu. When the track resources are expandable, the
 * playlist comes from Audio372349_PlaylistManager. onCreate starts a LOAD unless one is already
 * running, and a local broadcast receiver either takes the manager's playlist into the adapter or,
 * on PLAYLIST_NOT_LOADED, starts an EXPAND that is saved afterwards. Otherwise the playlist is
 * built directly from the resource arrays. Track info passes through two managed dialogs: dialog 3
 * starts a loader whose callback ends in showTrackInfo, which fills the track fields and swaps
 * dialog 3 for dialog 2.
 */
package com.gardedex.celinedionallsong;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A minimal player screen: lists its playlist (loaded, or expanded and saved, by its playlist manager),
 * plays a tapped track through AudioService and shows a track's info from its context menu.
 */
public class Audio372349 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The id set on every playlist this screen builds through newPlaylistBuilder.
     */
    private static final String PLAYLIST_ID = "Audio372349/playlist_840216_750743_372349";
    /**
     * The same internal file name goes with both the LOAD and the EXPAND request, so the saved
     * expansion and the later load use one file.
     */
    private static final String PLAYLIST_FILE = "Audio372349_playlist.json";

    /**
     * When a live stream's uri equals this value, dialog 3 skips the status request and shows the
     * item's own text. It is volatile so that a write from another thread is seen here.
     */
    volatile String streamUriWithoutStatus;
    /**
     * The track fields hold the text for dialog 2: showTrackInfo writes them and onPrepareDialog
     * reads them into the views.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackStreamInfo;
    String trackDescription;
    /**
     * Set to true when info is shown, and back to false when dialog 2 is closed with OK or
     * cancelled.
     */
    boolean trackInfoReady;
    /**
     * The item whose info dialog 3 is to load. It is set before showDialog(3) and cleared by
     * showTrackInfo.
     */
    AudioItem pendingItem;
    int trackInfoScrollY;
    /**
     * The running info loader, or null. It is cancelled when the progress dialog is cancelled or
     * the screen is destroyed.
     */
    MetadataTask metadataTask;

    /**
     * Non-null only between onServiceConnected and onStop or a disconnect.
     */
    private AudioService audioService;
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private View trackInfoView;
    private BroadcastReceiver playlistManagerReceiver;
    /**
     * Created while the activity is constructed on the main thread, so its posts run there.
     * Posting lets showTrackInfo call removeDialog(3) and showDialog(2) after onPrepareDialog for
     * dialog 3 has returned, not inside it.
     */
    private final Handler mainHandler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // AudioService.onBind returns a ServiceBinder wrapping the service, which is what
            // makes this cast hold.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio372349_activity_title);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Chooses between a manager-driven playlist (load, or expand when no saved file loads) and
        // one built right away from resources.
        if (Playlist.isExpandable(this, R.array.Audio372349_track_types, R.array.Audio372349_track_files)) {
            IntentFilter filter = new IntentFilter(Audio372349_PlaylistManager.Broadcasts.PLAYLIST_LOADED);
            filter.addAction(Audio372349_PlaylistManager.Broadcasts.PLAYLIST_NOT_LOADED);
            filter.addAction(Audio372349_PlaylistManager.Broadcasts.PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // NOT_LOADED means no saved playlist was available, so the resources are
                    // expanded instead. Both LOADED and EXPANDED fall through and take the
                    // manager's playlist.
                    if (Audio372349_PlaylistManager.Broadcasts.PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                        expandPlaylist();
                        return;
                    }
                    playlist = Audio372349_PlaylistManager.getPlaylist();
                    // The adapter was created with a null playlist in this branch and gets its
                    // tracks here.
                    adapter.setPlaylist(playlist);
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);

            // Skipping the request while a load is in progress keeps a recreated screen from
            // starting a second load.
            if (!Audio372349_PlaylistManager.isLoading(this)) {
                Intent intent = new Intent(Audio372349_PlaylistManager.Actions.LOAD, null, this, Audio372349_PlaylistManager.class);
                intent.putExtra(Audio372349_PlaylistManager.ExtraData.FILENAME, PLAYLIST_FILE);
                startService(intent);
            }
        } else {
            playlist = newPlaylistBuilder().fromResources(this,
                    R.array.Audio372349_track_files,
                    R.array.Audio372349_track_titles,
                    R.array.Audio372349_track_descriptions,
                    R.array.Audio372349_track_types).build();
        }

        // This screen is both the click listener and the context menu listener.
        adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio372349);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The settings every playlist of this screen shares. AudioService uses activityClassName to
     * open this screen from its notification.
     */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = Playlist.PlaylistOrder.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        return builder;
    }

    /**
     * Gives the manager a playlist with only the shared settings and this id, then asks it to fill
     * that playlist from the four arrays and save it. The EXPANDED broadcast hands the result back
     * to the receiver.
     */
    private void expandPlaylist() {
        Audio372349_PlaylistManager.setPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Audio372349_PlaylistManager.Actions.EXPAND, null, this, Audio372349_PlaylistManager.class);
        intent.putExtra(Audio372349_PlaylistManager.ExtraData.FILES_RES_ID, R.array.Audio372349_track_files);
        intent.putExtra(Audio372349_PlaylistManager.ExtraData.TITLES_RES_ID, R.array.Audio372349_track_titles);
        intent.putExtra(Audio372349_PlaylistManager.ExtraData.DESCRIPTIONS_RES_ID, R.array.Audio372349_track_descriptions);
        intent.putExtra(Audio372349_PlaylistManager.ExtraData.TRACK_TYPES_RES_ID, R.array.Audio372349_track_types);
        intent.putExtra(Audio372349_PlaylistManager.ExtraData.FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio372349_PlaylistManager.ExtraData.SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates AudioService if it is not running. The binding lasts until
        // onStop.
        Intent intent = new Intent("com.gardedex.celinedionallsong.audio.action.START", null, this, AudioService.class);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(audioServiceConnection);
        // Cleared by hand because unbinding does not call onServiceDisconnected. onTrackSelected
        // then ignores taps.
        audioService = null;
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only in the expandable branch.
        if (playlistManagerReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);

        // Stops a pending info loader so its callback does not reach a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        super.onDestroy();
    }

    /**
     * Taps are ignored while unbound. The service gets this playlist and any pending play-on-load
     * is dropped. PLAY is then sent with TRACK_INDEX but no PLAYLIST_ID, so AudioService.onPlay
     * plays that index at once instead of waiting for a load.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setPlayOnLoad(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX", trackIndex);
        startService(intent);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        menu.setHeaderTitle(playlist.getItem(trackIndex).title);
        // Group 6 marks this screen's menu items, and the item id carries the track index that
        // onContextItemSelected reads back.
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other groups are left to the superclass.
        if (item.getGroupId() != 6)
            return super.onContextItemSelected(item);

        // showDialog(3) loads the info for this item.
        pendingItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    /**
     * Reached on the main thread from the loader callbacks or the posted runnables. A null result
     * and the shared LoadResult.empty() (compared by identity) both leave only the item's title
     * and no stream info. Removing dialog 3 makes the next showDialog(3) create a fresh progress
     * dialog.
     */
    void showTrackInfo(AudioItem item, LoadResult loadResult) {
        metadataTask = null;
        pendingItem = null;
        removeDialog(3);

        if (loadResult != null && loadResult != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // With a song title, the item title is followed by a blank line and the song. For
            // example, item "Radio" with song "Hello" gives "Radio", an empty line, then "Hello".
            if (loadResult.getSongTitle().length() > 0)
                trackTitle = item.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
            else
                trackTitle = item.title;

            // Five lines: online or offline (any nonzero streamStatus counts as online), current
            // and unique listeners, peak, maximum, and bitrate.
            trackStreamInfo = getString(loadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, loadResult.bitrate);
        } else {
            trackTitle = item.title;
            trackStreamInfo = "";
        }

        // Artist, album and genre are always cleared, so their rows stay hidden.
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackDescription = item.description;
        trackInfoScrollY = 0;
        trackInfoReady = true;
        showDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is created once and reused by later showDialog calls until removeDialog.
        // onPrepareDialog refreshes it on every show.
        switch (id) {

            // Track info:
            case 2: {
                // Kept in a field because onPrepareDialog and showRow write into this view on
                // every show of dialog 2.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoReady = false;
                            }
                        })
                        .create();
            }

            // Progress while the track info is loading:
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the loader, and clearing the field
                        // keeps onDestroy from cancelling it again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The year row always gets "" and so is always hidden.
        if (id == 2) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

            showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showRow(R.id.year_heading, R.id.year_line, R.id.year_text, "");
            showRow(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackGenre);
            showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackStreamInfo);
            showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
            return;
        }

        // Runs on every showDialog(3), so each show starts exactly one loader or one posted result
        // for pendingItem.
        if (id == 3) {
            final AudioItem item = pendingItem;
            // With no pending item there is nothing to load, so the failure runnable is posted
            // instead.
            if (item == null) {
                mainHandler.post(new Audio372349TrackInfoFailure(this));
                return;
            }

            // Live streams ask for their stream status rather than for file metadata.
            if (item.trackType.isLiveStream()) {
                if (item.uri.equals(streamUriWithoutStatus)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    });
                    return;
                }

                StreamInfoLoader streamTask = new StreamInfoLoader(new Audio372349StreamInfoCallback(this, item));
                metadataTask = streamTask;
                streamTask.execute(item.uri);
                return;
            }

            Audio372349TrackInfoCallback callback = new Audio372349TrackInfoCallback(this, item);

            // Asset tracks are opened from the playlist folder. If the descriptor cannot be
            // opened, the fallback runnable is posted for the item.
            if (item.isAsset()) {
                AssetInfoLoader assetTask = new AssetInfoLoader(callback);
                metadataTask = assetTask;

                try {
                    assetTask.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    mainHandler.post(new Audio372349TrackInfoFallback(this, item));
                }
                return;
            }

            // Any other track has its metadata read from its uri.
            UrlInfoLoader urlTask = new UrlInfoLoader(callback);
            metadataTask = urlTask;
            urlTask.execute(item.uri);
        }
    }

    // Shows a row of the track info with its text, or hides it when there is none.
    private void showRow(int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide the heading, the line and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
} // class Audio372349
