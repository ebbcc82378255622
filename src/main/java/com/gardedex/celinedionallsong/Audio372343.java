/*
 * Drives a screen that lists audio tracks in a RecyclerView and shows play, pause, seek, shuffle
 * and repeat controls, sending playback commands mostly as started intents to a bound
 * AudioService. The playlist comes in one of two ways: it is built at once from resource arrays,
 * or, when the resources are expandable, Audio372343_PlaylistManager loads, expands or saves it
 * and reports back through local broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * audio and cache services and registers the receivers, and onStop undoes all of it, so
 * audioService, cacheService and the receivers are only usable between those two calls.
 * AudioServiceReceiver turns service broadcasts into title, seek bar and play/pause updates, but
 * only while the service holds this screen's playlist. Context menus on tracks open a track info
 * dialog, share a track, manage cached downloads, or set a track as ringtone, notification or
 * alarm sound after the storage and write-settings permission checks.
 */
package com.gardedex.celinedionallsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both listeners PlaylistAdapter needs,
 * so row taps come back through onTrackSelected and long presses through onCreateTrackContextMenu.
 */
public class Audio372343 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request codes 1 to 3 also serve as the pending request type. The same value goes to
     * requestPermissions and comes back in onRequestPermissionsResult, where it picks the
     * RingtoneManager type to apply.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int RINGTONE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int RINGTONE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone request that was waiting on that screen.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    private static boolean debugEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Track info dialog content, filled by applyTrackInfo and written to and read from the
     * instance state bundle, so dialog 2 can be filled again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
     * pick a loader, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * A live stream whose uri equals this value skips the network loader and gets an empty info
     * result. Declared volatile, so a write from another thread is seen by the main thread; it is
     * saved under the "LastBad7Html" key.
     */
    volatile String lastBadStreamUri;
    /**
     * True when the track resources must go through the playlist manager. onCreate, onRestart and
     * onStop use it to choose between manager requests and the plain resource playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the service and the playlist exist; onServiceConnected
     * and refreshPlaylistView check it and clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in each onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the toolbar keeps its refresh item; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open. OK and cancel clear it, and onCreate reads the
     * saved value to decide how old a saved playlist may be.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    // Form fields of the music controls:
    private SeekBar seekBar;
    /**
     * Control views are looked up lazily and cached; onStop drops trackTitleView and seekBar so
     * they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppTitles, and the share actions use the
     * title it names when no track text is available.
     */
    int fallbackTitleRes = -1;
    /**
     * Both -1 when no ringtone request is pending. Otherwise they carry the request type (1 to 3)
     * and the track index across the permission dialog, the system permission prompt and the
     * settings screen.
     */
    private int permissionRequestType = -1;
    private int permissionRequestValue = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint values used by applyControlColors and the indicators; they stay at these starting
     * values only when no toolbar theme resolves.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Together these keep onStart from binding twice and let onStop unbind only when a bind was
     * actually requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag decides whether its entry is added to the track context menu and whether the
     * matching selection is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, the share item is removed from the options menu instead of being pinned to the
     * toolbar.
     */
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick so the current time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts to it run on the main thread; track info results and
     * fallbacks are delivered through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation taken in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to play from the "AutoPlayTrack" launch extra, -1 for none; it is used once and then
     * reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    // Defines callbacks for service binding, passed to bindService():

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on the main thread once bindService succeeds, and makes the service and this screen
        // agree on one playlist before any pending auto-play runs.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service instance; the code that follows still
            // checks audioService for null before each use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, times, title and buttons from the newly bound service.
            updatePlayerUi();

            // If the service is in a paused state, restart the time indicator blinking:
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinkHandler != null)
                    blinkHandler.start();

            // Reconciles playlists. If the service already has a non-empty playlist with the same
            // identity, this screen adopts the service's object, keeping its current index and
            // order. If the service has none or an empty one, this screen's playlist is handed
            // over. In both cases playOnLoad is turned off, so nothing starts just from binding.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && (servicePlaylist.size() != 0)) {

                    // When the service holds a different non-empty playlist, neither side is
                    // changed, and the playlist-matching checks elsewhere keep this screen's
                    // controls passive.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);

                        // The adapter must show the adopted object, or row highlights would follow
                        // the discarded copy.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }

                // An explicit index from the launch intent wins over the generic autoPlayPending
                // flag, and each is used only once so a later rebind does not restart playback.
                // For example, AutoPlayTrack=3 plays track 3 and then resets the index to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored preferences, not the service, so they match what
            // the options menu shows.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; cacheService is non-null only between this connection and
     * onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Selects "audio_cache.dat" first and then calls loadAndMerge with this screen's own
            // cache file name, so the merge works on the file just selected.
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio372343_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The disconnect also drops cacheApi.
            cacheApi = null;
        }
    };

    /**
     * Blink tick run by BlinkHelper while playback is paused. It toggles the current time text, is
     * started on a Paused state, and stops through hideTimeIndicator, which also leaves the text
     * visible.
     */
    private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The flag is flipped after the visibility is applied, so the first tick hides the
                // text when blinkVisible starts false.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position once a second and reschedules itself only while
     * the service reports playing, so a pause or stop ends the loop; updatePlayerUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means none is known. It shows "0:00", and the -1 passed to
                    // setProgress is clamped by ProgressBar to its minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent can be reached from this screen.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names that count as parents of this activity, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372343_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported with this screen's title.
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Empty override, so the base activity's leave-hint handling is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the views, restores saved state, starts or rebuilds the playlist, then applies the
     * control colours. Services are not bound here; that happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver in this class is registered through this local broadcast manager, so only
        // broadcasts sent inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio372343_activity_title);

        // The controls layout is inflated into the stub. Setting NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout file instead of the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            // If inflation yields no view, the stub is hidden so the controls area takes no space.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because setPlayPauseVisible toggles them often; the
        // other buttons only need listeners.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view is required here: it is used without a null check and in many methods
        // after this.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved while still at its -1 "unset" value.
        if (fallbackTitleRes == -1)
            fallbackTitleRes = AppTitles.getDefaultTitleRes(this);

        // True when a track info dialog was showing or loading before recreation; it then passes a
        // zero maximum age to loadPlaylist instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys must match the ones written in onSaveInstanceState; a missing key gives null,
            // false or the given default.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title text so the controls do not briefly show an empty title.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading or expanding, this screen starts the work
        // itself. Otherwise it only restores flags and shows the spinner if an expansion is
        // running.
        if (!Audio372343_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio372343_track_types, R.array.Audio372343_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The manager gets a maximum age for the saved playlist file: one day (86,400,000
                // ms) normally, or 0 when the track info dialog was open or loading.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays, with saved shuffle and repeat modes, and shown without asking the
                // manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id string that expandPlaylist uses, so both paths produce playlists with
                // the same id.
                builder.id = "Audio372343/playlist_840216_750743_372343";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio372343_track_files,
                        R.array.Audio372343_track_titles,
                        R.array.Audio372343_track_descriptions,
                        R.array.Audio372343_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed; after recreation
            // the restored values stay in place.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio372343_track_types, R.array.Audio372343_track_files);
            if (Audio372343_PlaylistManager.isExpanding(this))
                showRefreshing();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display can be null, in which case displayRotation stays -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 makes applyControlColors take the control colour from the toolbar theme.
        applyControlColors(-1);
    }

    // Passing -1 takes the control color from the toolbar theme.
    private void applyControlColors(int color) {
        // -1 is the "derive from theme" marker, so opaque white (0xFFFFFFFF, which equals -1)
        // cannot be passed as an explicit colour. When no toolbar theme resolves, primaryColor
        // keeps its previous value.
        if (color == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                primaryColor = ThemeAttrs.getControlColor(ThemeAttrs.createThemedContext(this, themeId));
        } else {
            primaryColor = color;
        }

        // Secondary starts equal to primary and is replaced by the theme's secondary control
        // colour, which is worked out from the primary one.
        secondaryColor = primaryColor;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeAttrs.getSecondaryControlColor(ThemeAttrs.createThemedContext(this, themeId), primaryColor);

        // Play, pause, prev, next and the time and title texts take the primary colour. Shuffle
        // and repeat take the secondary colour, their "off" look, until updateShuffleIndicator or
        // updateRepeatIndicator switch an active mode to primary.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(primaryColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        // -1 means no background colour was found, so the controls' background is left as it is;
        // the control colour is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyControlColors(controlColor);
    }

    private static String getEventName() {
        // Builds the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces this screen's
     * playlist, a missing saved file starts an expansion, and errors may stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gardedex.celinedionallsong.Audio372343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Worked out before playlist is replaced, so it compares against the old playlist:
                // the service is updated only when it is bound and has no playlist or the same
                // one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                // The manager's playlist has its own modes, so the saved user choices are put back
                // on it.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getSavedShuffleMode();

                // The manager hands the result over through a static current playlist, not through
                // the intent.
                Playlist newPlaylist = Audio372343_PlaylistManager.getCurrentPlaylist();

                // May be null if an error occurred:

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // Runs before the playlist view is refreshed so the service's current track is
                    // already marked in the new playlist when the list redraws.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // A freshly loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The blink restart below must come after updatePlayerUi, which can stop
                    // blinking through hideTimeIndicator.
                    updatePlayerUi();

                    // Restart the time indicator here or it will constantly be hidden if playback is paused.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
                return;
            }

            // No saved playlist could be used, so it is rebuilt from resources through the
            // manager.
            if ("com.gardedex.celinedionallsong.Audio372343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same update as for a loaded playlist, but savePlylist is not called here because the
            // expand request asked the manager to save after expanding; the spinner is cleared
            // even when no playlist came back.
            if ("com.gardedex.celinedionallsong.Audio372343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getSavedShuffleMode();

                Playlist newPlaylist = Audio372343_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshing();
                return;
            }

            // Only ERROR actions get past this test; PLAYLIST_SAVED and other actions end without
            // any action.
            if (!"com.gardedex.celinedionallsong.Audio372343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.gardedex.celinedionallsong.Audio372343.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // IllegalArgumentException for any other name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner; save and load errors
                            // leave the screen as it is.
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither
     * action leads to any visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gardedex.celinedionallsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns audio service broadcasts into control updates for this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is unbound or holds another playlist, so
            // playback started from elsewhere does not change these controls.
            if (!isPlayingPlaylist())
                return;

            if ("com.gardedex.celinedionallsong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.gardedex.celinedionallsong.extra.STATE");
                intent.getIntExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws on null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button shows, blinking stops and the time resets
                    // to 0:00 until the first position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        hideTimeIndicator();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // On stop, the title is blanked unless it already reads "No track".
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        hideTimeIndicator();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        hideTimeIndicator();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so their per-track state follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // A missing position extra moves the bar to 0.
            if ("com.gardedex.celinedionallsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.gardedex.celinedionallsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }

            // An empty or missing text becomes "No track". While the service is stopped, any real
            // text is blanked instead, unless the title already reads "No track".
            if ("com.gardedex.celinedionallsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.gardedex.celinedionallsong.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, clear the text unless it already shows "No Track":
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else
                    nowPlayingText = getString(R.string.no_track);

                setTrackTitle(nowPlayingText);
                return;
            }

            // Only ERROR reaches this block, and its message replaces the title; TRACK_CHANGED
            // broadcasts end here with no action.
            if (!"com.gardedex.celinedionallsong.broadcast.TRACK_CHANGED".equals(action)
                    && "com.gardedex.celinedionallsong.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.gardedex.celinedionallsong.extra.ERROR_MESSAGE");
                if (status != null)
                    setTrackTitle(status);
            }
        }
    }

    /**
     * Binds both services and registers the three receivers, all undone in onStop; the UI is then
     * refreshed from whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type.

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 go with the bind intent.
            Intent intent = new Intent("com.gardedex.celinedionallsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every onStart with no guard, which pairs with the unguarded unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Set up the receivers

        if (audioServiceReceiver == null) {
            // The filters match only local broadcasts with these actions. Each receiver field is
            // null after onStop, so every start registers a fresh receiver exactly once.
            IntentFilter audioServiceFilter = new IntentFilter("com.gardedex.celinedionallsong.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.gardedex.celinedionallsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.gardedex.celinedionallsong.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.gardedex.celinedionallsong.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.gardedex.celinedionallsong.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.gardedex.celinedionallsong.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.gardedex.celinedionallsong.Audio372343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.gardedex.celinedionallsong.Audio372343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.gardedex.celinedionallsong.Audio372343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.gardedex.celinedionallsong.Audio372343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.gardedex.celinedionallsong.Audio372343.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The service connection may not have arrived yet; this shows the idle state until
        // onServiceConnected refreshes again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed here: an EXPANDED status triggers another
        // expansion, a SAVED status reloads the file if it is under one day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio372343_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list scroll position and playlist state are written to the activity's own
        // preferences before the screen leaves the front.
        savePlaybackState();

        // Set this to false to indicate the activity is paused.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // avoids two writes at once.
        if (playlistExpandable && !Audio372343_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // A running cache sync is cancelled; its onPostExecute skips the list update once
        // cancelled.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding a connection that was never bound throws IllegalArgumentException, so the
        // audio service is unbound only when onStart or playTrackAt asked to bind.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is always bound in onStart, so it is always unbound here.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        cacheService = null;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again when they are next needed.

        trackTitleView = null;
        // Dropped so updatePlayerUi and resetSeekBar look the views up again after a restart.
        seekBar = null;

        // The spinner state is cleared because the options menu item may not survive until the
        // next start.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info loader so it does not deliver into a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being fetched is saved so onCreate can tell the info fetch was unfinished.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing, so
        // onPrepareDialog can scroll back after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags restore the refresh menu and spinner state and the playlist source in
        // onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Save the resource references:
        Intent intent = new Intent("com.gardedex.celinedionallsong.Audio372343.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio372343_PlaylistManager.class);
        // A playlist with no tracks, the shared id and the saved modes is set as the manager's
        // current playlist before the expand request is sent; the four resource array ids travel
        // as extras.
        Playlist.PlaylistBuilder builder =  new Playlist.PlaylistBuilder(this);
        builder.id = "Audio372343/playlist_840216_750743_372343";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio372343_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372343_track_files);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372343_track_titles);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372343_track_descriptions);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372343_track_types);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", "Audio372343_playlist.json");
        // Asks the manager to save after expanding; the EXPANDED handler, unlike the LOADED one,
        // does not call savePlaylist.
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner shows now if the refresh item exists, or is remembered in refreshPending
        // until the menu is built.
        showRefreshing();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and starts any
     * pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // Create the adapter or notify the list that it changed:

        if (recyclerView.getAdapter() == null) {
            // This activity fills three roles for the adapter: context, item-click listener and
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio372343));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // "listIndex" is the first fully visible row stored by savePlaybackState; it defaults to
        // the top row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItemIndex);
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist.
        // For example, paused on this same playlist leaves the paused track alone; the index is
        // still cleared, so the request is not tried again later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks))
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks))
                    playTrackAt(0);
            }
            // Cleared whether or not playback started, so auto-play is tried once per screen.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // A negative index from the adapter means no row and is ignored.
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the playlist first, so the selection is kept even without a service,
     * then hands the playlist to the service and sends a play intent carrying the track index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null ? adapter.getItem(trackIndex) : null);

        // Needs both the adapter's item at that index and a bound service; without either, only
        // the selection changes.
        if (selectedItem == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setPlayOnLoad(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes the update below take the title from the service,
        // because updatePlayerUi treats a null view as needing a new title.
        trackTitleView = null;

        // If the service was not bound yet, it is bound with the same play intent and the
        // connection callback updates the UI.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * App-wide preferences file for the shuffle and repeat modes, unlike getPreferences, which
     * keeps the list position per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.gardedex.celinedionallsong.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores it under
     * "REPEAT_MODE"; a toast shows only when a non-empty message is given, so menu choices, which
     * pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save the mode:

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the value at once, so getSavedRepeatMode reads the new mode right
                // after this returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the order on this screen's playlist and shuffles it for SHUFFLE, then does the same for
     * the service's playlist. The service copy is reshuffled only when isIdenticalTo does not
     * match it with this screen's playlist, so one playlist is not shuffled twice.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String message) {
        if (playlist != null) {
            playlist.order = playlistOrder;
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.order = playlistOrder;
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistOrder);

        // Save the mode:

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getSavedShuffleMode converts back with valueOf.
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default. A stored name that is not a RepeatMode constant
     * makes valueOf throw. The fallback chain of playlist, service and OFF runs only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private Playlist.PlaylistOrder getSavedShuffleMode() {
        Playlist.PlaylistOrder playlistOrder = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            playlistOrder = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (playlistOrder == null) {
            if (playlist != null)
                playlistOrder = playlist.order;
            else
            if (audioService != null)
                playlistOrder = audioService.getPlaylistOrder();
            else
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return playlistOrder;
    }

    /**
     * Stores the first fully visible row, plus the playlist's state name and current index when a
     * playlist exists, in this activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the position of the first completely visible item:
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example in an empty list,
            // and is stored as 0.
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
                firstVisibleItemIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);

                    if (playlist != null) {
                        String name = playlist.playbackState.name();
                        editor.putString("playerState", name);

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu. The share item is pinned to the toolbar with its own icon, and the
     * refresh item is kept only for manager-backed playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu:

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share command:
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Show the Refresh command if necessary:

        if (refreshNeeded) {
            // The refresh item is kept so showRefreshing can put the spinner on it, and a spinner
            // requested before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base activity's three-argument overload with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus from the saved preferences each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem;

        // Change the state of the shuffle option:

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistOrder playlistOrder = getSavedShuffleMode();
                // Any order other than SEQUENTIAL checks the "on" entry.
                int id = playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Change the state of the repeat option:

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                // OFF and any unlisted mode map to the "off" entry; for example ONE_TRACK checks
                // repeat_mode_single.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        // The shuffle choices change the mode without a playlist, but the repeat choices count as
        // handled only when a playlist exists; unhandled items fall through to the base activity.
        switch (itemId) {

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                // Always shows the "no current track" message; the list is not scrolled.
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();

                handled = true;
                break;

            // The stop intent is sent only when the service is bound, but the item counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the refresh so the expanded list can be
                // scrolled back to it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                // Share text comes from the service's current track when there is one. Otherwise
                // it comes from the selected playlist item; if both give nothing, it uses
                // "listening to" with the app title. For example, a service title "Song" with a
                // uri marked for sharing gives the listening_to text for "Song" followed by a
                // space and the uri.
                String shareString = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String titleString = audioService.getNowPlayingText();
                    if (titleString != null && titleString.length() > 0 && !titleString.equals(getString(R.string.no_track)))
                        shareString = getString(R.string.listening_to, titleString);

                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.shouldShareUri()) {
                        if (shareString.length() > 0)
                            shareString = shareString + " ";
                        shareString = shareString + serviceItem.uri;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = buildShareText(playlist.getCurrentItem());
                }

                if (shareString.length() == 0)
                    shareString = getString(R.string.listening_to, AppTitles.getTitle(this, fallbackTitleRes));

                // Put the string in an Intent and start the activity.

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);
                handled = true;
                break;

            default:
                break;
        }

        // Anything not handled here goes to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the bound service holds a playlist with the same identity as this screen's
     * playlist; most control updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds a track's context menu in which the group id selects the action and the item id
     * carries the track index for onContextItemSelected; an invalid index or a missing playlist
     * leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Skip this if there's no such track:

        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; otherwise the header falls back to
            // a generic title.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone is offered only on devices with phone hardware.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index, and -1 is left to the base activity.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Group 6 shows the track info:
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();

                    // showDialog(3) loads the info for this item.
                    pendingTrackInfoItem = audioItem;
                    // showDialog(3) shows the progress dialog, whose onPrepareDialog starts the
                    // loader for pendingTrackInfoItem.
                    showDialog(3);
                }
            }
            return true;
        }

        Intent sendIntent = null;
        boolean rewound = false;

        switch (groupId) {
            // Each sound type first checks the write-settings permission. If it is missing, the
            // settings screen is opened and onActivityResult resumes the request; otherwise the
            // storage permission step follows.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_RINGTONE, trackIndex);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_ALARM, trackIndex);
                    else
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_ALARM, trackIndex);
                }
                break;

            // Share text falls back to the app title when buildShareText returns empty.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareString = buildShareText(audioItem);
                            if (shareString.length() == 0)
                                shareString = getString(R.string.listening_to, AppTitles.getTitle(this, fallbackTitleRes));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            // Download, then play:
            case 11: {
                // Download-then-play works only for cacheable files that are not live streams. A
                // play intent is wrapped in a PendingIntent for the cache service to fire when the
                // download finishes, and a nested load PendingIntent lets the audio service reload
                // the saved playlist.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {

                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // two downloads do not share or overwrite one another's PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.gardedex.celinedionallsong.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_MANAGER_PREFIX", Audio372343_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.gardedex.celinedionallsong.extra.TITLE", title);
                        Intent loadIntent = Audio372343_PlaylistManager.createLoadIntent(this, "Audio372343_playlist.json");
                        playIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With the cache service bound, the download is queued directly; otherwise
                        // a started DOWNLOAD intent with autoplay carries the same PendingIntent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.gardedex.celinedionallsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY", true);
                                intent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                    }
                }
                break;
            }

            // Download only:
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download-only follows the same bound-or-started split as download-then-play,
                    // with autoplay off.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.gardedex.celinedionallsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            case 14:
            // Both groups just play the track.
            case 15: {
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind to the beginning:
            case 18: {
                // For the current track, rewinding seeks to 0 and resets the stored progress. For
                // any other track, only the stored progress is reset, and that needs the cache
                // service. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);

                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Delete the cached file:
            case 19: {
                // Deletes the cached copy through the bound service, or through a started DELETE
                // intent when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCached(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.gardedex.celinedionallsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above counts as consumed, even when its enable flag or a null check
        // made it do nothing.
        return true;
    }

    /**
     * Stores the request, then checks storage permission. When it is missing, the user sees an
     * explanation dialog or the system prompt, and onRequestPermissionsResult continues. When it
     * is already granted, the sound is set at once and the pending state cleared.
     */
    private void requestRingtonePermission(int requestType, int trackIndex) {
        permissionRequestType = requestType;
        permissionRequestValue = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation here, then request the
                // permission:

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, not the parameter, because this listener runs
                                // later, after the dialog is answered.
                                ActivityCompat.requestPermissions(Audio372343.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        permissionRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request so later
                                // results do not act on it.
                                permissionRequestType = -1;
                                permissionRequestValue = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestValue = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {

            // Permission has already been granted

            switch (requestType) {
                case RINGTONE_PERMISSION_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_PERMISSION_REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestType = -1;
            permissionRequestValue = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button value; cancelling
        // the dialog clears the pending request through the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // If the request is cancelled, the result arrays are empty.

        switch (requestCode) {
            // An empty grantResults array means the prompt was cancelled and nothing is set; the
            // stored track index is used because the result carries no track.
            case RINGTONE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                break;

            case RINGTONE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case RINGTONE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after any result, including request codes passed to the base
        // activity.
        permissionRequestType = -1;
        permissionRequestValue = -1;
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex) {

        permissionRequestType = requestType;
        permissionRequestValue = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's write-settings permission;
                        // the result comes back to onActivityResult under request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gardedex.celinedionallsong"));
                        startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionRequestValue = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestValue = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Below API 23 (M), no runtime write-settings permission exists, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the task fields at once and posts the rest to the main thread through mainHandler, so
     * callers may run on any thread. The posted part closes the progress dialog, fills the fields,
     * resets the scroll and shows dialog 2.
     */
    void fetchTrackInfo(final AudioItem item, final LoadResult loadResult) {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    applyTrackInfo(item, loadResult);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, LoadResult loadResult) {
        // Compares by reference with LoadResult.empty(), so only that exact object counts as
        // empty.
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A stream's song title goes under the track title after a blank line; for example
            // "Radio" and "Tune" give "Radio", two line separators, then "Tune".
            if (loadResult.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Builds one text block: online or offline status, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            trackInfoShoutcast = getString(loadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, loadResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blank here, so those sections stay hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    private boolean isNewTrackInfo(String uri) {
        // True for any non-null uri other than lastBadStreamUri; a null uri counts as not new.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Creates dialog 2, the track info view whose layout is kept in trackInfoView, and dialog 3, a
     * cancellable progress spinner; other ids go to the base activity.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {

            // Track info:
            case 2: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo, which onPrepareDialog
                                // and the saved state depend on.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            // Progress while the track info is loading:
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and removes dialog 3 so the next
                        // showDialog(3) builds a fresh one; with no task running, the dialog only
                        // closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the info load for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Skipped when the dialog is not meant to be showing, such as when it is shown again
            // after it was closed.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty title shows the "track has no title" text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    textView.setText(trackInfoTitle);
                else
                    textView.setText(getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Each section's heading, divider and text are shown together when the value is
            // non-empty and hidden together with GONE otherwise; the same pattern repeats for
            // album, year, stream info and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out; it is set
                    // here only when a description exists.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }

        else

        if (id == 3)
        {
            // A null item means there is nothing to fetch, and the failure runnable is posted
            // instead.
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    // A new stream uri starts StreamInfoLoader. A stream equal to lastBadStreamUri
                    // skips the network and goes straight to the dialog with an empty result.
                    if (isNewTrackInfo(item.uri))
                    {
                        pendingTrackInfoItem = item;

                        Audio372343StreamInfoCallback callback = new Audio372343StreamInfoCallback(this, item);
                        StreamInfoLoader streamTask = new StreamInfoLoader(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    fetchTrackInfo(item, LoadResult.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                Audio372343TrackInfoCallback callback = new Audio372343TrackInfoCallback(this, item);

                // Assets are read through a file descriptor and any other uri through
                // UrlInfoLoader; the callback set up just before routes results back to this
                // activity.
                if (item.isAsset())
                {
                    AssetInfoLoader assetTask = new AssetInfoLoader(callback);
                    metadataTask = assetTask;

                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // A non-empty playlist folder is joined in front of the file name; for
                        // example folder "audio" and uri "a.mp3" give "audio/a.mp3". This path
                        // needs a non-null playlist.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for an asset it cannot open as a descriptor,
                        // such as a compressed one, and that case falls to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfoItem = null;

                        // The fallback runnable is posted so it runs after this prepare call
                        // returns.
                        if (mainHandler != null)
                            mainHandler.post(new Audio372343TrackInfoFallback(this, item));
                        return;
                    }
                }

                UrlInfoLoader urlTask = new UrlInfoLoader(callback);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            if (mainHandler != null)
                mainHandler.post(new Audio372343TrackInfoFailure(this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the settings screen the permission is checked again. If it is now granted and
        // a request is pending, the storage permission step follows; otherwise the pending request
        // is dropped.
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestValue != -1)
                    requestRingtonePermission(permissionRequestType, permissionRequestValue);
            } else {
                permissionRequestType = -1;
                permissionRequestValue = -1;
            }
        }

        // Called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, the playlist and index are valid, the item
     * is not a live stream, and, for ringtones, that the device has telephony. Only then does it
     * start SetRingtoneService with the item, folder and type, and each failed check shows its own
     * toast.
     */
    private void setRingtone(int position, int ringtoneType) {

        // Make sure the storage is mounted:

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (audioItem != null) {

                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the service.

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item goes into the intent as a Parcelable extra, and the folder lets the
                    // service find asset tracks.
                    intent.putExtra("com.gardedex.celinedionallsong.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.gardedex.celinedionallsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Builds share text. With a title, non-empty album, artist and year are added in that order in
     * parentheses, and the uri is appended when shouldShareUri allows. For example, title "Song",
     * album "Live" and artist "Band" give "Song (Live, Band)", wrapped in listening_to.
     */
    private String buildShareText(AudioItem audioItem) {

        String shareString = "";
        if (audioItem != null) {
            String titleString = audioItem.title;
            if (titleString != null && titleString.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = titleString + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist)
                            details = details + ", " + artist;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    titleString = details + ")";
                }
                if (audioItem.shouldShareUri()) {
                    if (titleString.length() > 0)
                        titleString = titleString + " ";
                    shareString = titleString + audioItem.uri;
                } else
                    shareString = titleString;
            } else {
                // Without a title, the bare uri is used, if it is not empty.
                String uriString = audioItem.uri;
                if (uriString != null && uriString.length() > 0)
                    shareString = audioItem.uri;
            }
        }

        // Empty text comes back unwrapped so callers can spot it and use their fallback text.
        return shareString.length() == 0 ? shareString : getString(R.string.listening_to, shareString);
    }

    /**
     * Handles the control buttons. Prev and next go to the service only when it plays this
     * playlist; otherwise they just move the selection in the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service on every play, so it plays this
                    // screen's list; without a playlist, track index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else
            if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else
            if (id == R.id.prev) {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        // Only the local selection moves, and the list redraws to show it; nothing
                        // starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.next) {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows a toast
                // for the new state.
                if (getSavedShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Background task that checks each playlist item's cache record against the files on disk and
     * the current playback, and then redraws the list if any record changed. It reads the owner's
     * fields from a worker thread, so owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio372343 owner;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean anyChanges = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // A cached file counts as usable only while Wi-Fi is connected, since
                // cachedFileExists is checked only when cacheAllowed is true; queued downloads
                // need any network.
                boolean cacheAllowed = ConnectivityUtil.isWifiConnected();
                boolean downloadAllowed = ConnectivityUtil.isNetworkAvailable();

                if (owner.audioService != null) {
                    // Here isPlaying means the service holds this playlist, not that audio is
                    // running; for other playlists an empty item is used, so no row matches the
                    // current track.
                    boolean isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = (isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {

                        AudioItem audioItem = owner.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String key = audioItem.uri;

                            boolean isSameTrack = audioItem.matches(currentItem);

                            // Update the status for all items in the playlist:

                            if (owner.cacheService.isTracked(key)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                // A record marked cached loses the mark if Wi-Fi is off or the
                                // file is gone. A DOWNLOADED record without the mark either gets
                                // it back or resets to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setFlag(key, false);
                                        anyChanges = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheAllowed && owner.cachedFileExists(cacheItem.fileName))
                                            owner.cacheService.setFlag(key, true);
                                        else
                                            owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        anyChanges = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only when a network is available
                                // and the item is cacheable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                                        owner.cacheService.download(audioItem.uri);
                                } else {
                                    // A leftover PLAYING or STREAMING status on a track that is
                                    // not current becomes STOPPED.
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isSameTrack)) {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; the stopped state is left as it
                            // is.
                            if (isPlaying && isSameTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    anyChanges = true;
                                }
                                else
                                if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no playback status is changed.
                    int trackCount = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {

                        AudioItem audioItem = owner.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String key = audioItem.uri;

                            // Update the status for all items in the playlist:

                            if (owner.cacheService.isTracked(key)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setFlag(key, false);
                                        anyChanges = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheAllowed && owner.cachedFileExists(cacheItem.fileName))
                                            owner.cacheService.setFlag(key, true);
                                        else
                                            owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        anyChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else
            if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            return anyChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skip the update if the task was cancelled.
            Boolean anyChanges = (Boolean)result;
            // The Boolean result unboxes here; the list redraws only when something changed and
            // the task was not cancelled.
            if (!isCancelled() && anyChanges && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * With no refresh item yet, the request is remembered in refreshPending and shown later by
     * onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else
            refreshPending = true;
    }

    /**
     * Clears both the spinner and any remembered request.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshPending = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop drops it. When the service plays
     * this playlist, the bar, times and title are filled from it. Otherwise the controls reset to
     * an idle "No track" state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The service duration becomes the bar's maximum, so progress values are in
                    // the service's own position units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the cached view is missing or the status is
                    // empty or "No track", so a broadcast title is not overwritten on each
                    // refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second progress loop only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar sbar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sbar) {
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeIndicator();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, which must be no older than maxAge; the
     * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.gardedex.celinedionallsong.Audio372343.PlaylistManager.action.LOAD", null, this, Audio372343_PlaylistManager.class);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", "Audio372343_playlist.json");
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.gardedex.celinedionallsong.Audio372343.PlaylistManager.action.SAVE", null, this, Audio372343_PlaylistManager.class);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", "Audio372343_playlist.json");
        // The playlist to save is passed through the manager's static current playlist, so it is
        // set before the request is sent.
        Audio372343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows, and play hides, only when asked to and the service plays this
     * playlist; any other case shows play.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (!visible || !isPlayingPlaylist())
            visible = false;
        else
            visible = true;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current image and only switches to the primary tint; SEQUENTIAL and other
     * values reset the image and use the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistOrder) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistOrder) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Active modes use the primary tint, and ONE_TRACK also switches to the single-repeat icon;
     * OFF and other values show the plain icon in the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    // This filter replaces the one set on the line before it.
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of stacking several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String totalText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalText);
    }

    private void setCurrentTimeText(String currentText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentText);
    }

    /**
     * statusText is updated even when the view is missing, because it is saved in the bundle and
     * checked by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Stops blinking and leaves the time visible; nothing happens if the time view has not been
     * looked up yet.
     */
    private void hideTimeIndicator() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or a file name; otherwise it checks the file at the
        // path the cache service gives.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison runs right before isEqualTo; keep that order.
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at its current item, the index is
                    // searched in the new playlist, first by item, then by uri. For example, a
                    // track at index 2 of the old list and index 4 of the new one selects 4.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            currentTrackIndex = -1;
                    }

                    // An index not found (-1) or out of range leaves the new playlist's selection
                    // as it is.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                }

                // The new playlist takes over the service's playback state so rows show the right
                // status.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also runs when the service had no playlist, so a newly bound service gets the loaded
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
}
