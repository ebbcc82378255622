/*
 * Shows a playlist of tracks under a player header, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks downloads. The playlist is either built
 * directly from resource arrays or, when expandable, loaded and expanded by
 * Audio372348_PlaylistManager. The manager's broadcasts reach PlaylistManagerReceiver, which puts
 * the new Playlist into the list and, when the service follows this screen, into the service.
 * onStart binds both services and registers three local receivers, and onStop saves the playlist
 * and undoes all of it, so code that reads the service fields must allow for null.
 * AudioServiceReceiver mirrors playback into the seek bar, time labels, play/pause buttons and a
 * blinking paused label, but only while the service holds this screen's playlist. Row context
 * menus lead to track info dialogs, sharing, cache actions, and a ringtone chain that passes
 * write-settings and storage permission steps before starting SetRingtoneService.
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
 * The activity is the click listener for the header buttons and both the item listener and the
 * context-menu listener for PlaylistAdapter rows, so every row tap and long-press ends up in
 * onTrackSelected or onCreateTrackContextMenu below.
 */
public class Audio372348 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialFlag = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch color painted behind the music controls; set only when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;

    /**
     * For redisplaying the current status text.
     */
    private String statusText;

    /**
     * Service instance taken from the binder in playerConnection; it is null before the first
     * connection and again after onDestroy, so every caller has to allow for null.
     */
    private AudioService audioService;

    /**
     * Non-null exactly while the receiver is registered: onStart registers only when this is null,
     * and onStop unregisters it and clears it, so repeated start and stop cycles never register
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when cacheConnection connects; cleared on disconnect or in onStop.
     */
    private boolean cacheBound;

    /**
     * Bound cache service or null. Context-menu cache actions fall back to startService intents
     * when it is null, and CacheSyncTask skips all work without it.
     */
    private AudioCacheService cacheService;

    /**
     * Same register-once pattern as audioServiceReceiver, for results from SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Same register-once pattern, for playlist manager results.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * In-process broadcast manager; fetched first in onCreate because onStart and onStop register
     * and unregister all three receivers through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so it cannot
     * redraw rows after the screen stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved with the instance state and reapplied
     * after layout in onPrepareDialog, and showTrackInfo resets it to 0 for a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, written by fillTrackInfo and saved with the instance state
     * so a recreated dialog shows the same values; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose metadata is being fetched behind the progress dialog (id 3). It is cleared when
     * the fetch finishes, is cancelled or fails, and is restored from the bundle after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata loader; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * URI of a stream recorded as failing; a live stream with this URI skips the network fetch and
     * gets empty metadata. Volatile, so a write from another thread is seen by the next read here.
     */
    volatile String lastBadStreamUri;

    /**
     * True when the track resources describe a playlist that Audio372348_PlaylistManager must load
     * or expand; decides whether onRestart, onStop and the refresh action involve the manager at
     * all.
     */
    private boolean playlistExpandable;

    /**
     * Request to play track 0 once both the service and the playlist are ready; onCreate clears
     * it, and onServiceConnected or updatePlaylistView consume it.
     */
    private boolean startPlaybackPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the current options menu, or null while the menu is not built or when the
     * refresh action was removed; startRefreshProgress needs it to show the spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that a refresh started before refreshMenuItem existed, so onCreateOptionsMenu can
     * show the spinner later; saved in the bundle under StartProgressWhenActionReady.
     */
    private boolean refreshPending;

    /**
     * Keeps the refresh item in the options menu; it follows playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should be on screen; the dialog's OK button and cancel both
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. It can be the very object the service plays, because
     * onServiceConnected adopts the service's instance when both share an identity, and the
     * manager receivers replace it with a newly loaded or expanded one.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheManagerHolder;

    /**
     * Header seek bar, looked up again in each updateSeekBar call. onStop nulls it, which also
     * ends the progressUpdater loop because that loop skips a null bar.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Cached title label. playTrackAt and onStop clear it so that the next updateSeekBar rewrites
     * the title from the service even if statusText already holds one.
     */
    private TextView trackTitleView;

    /**
     * Play and pause share one slot in the header; updatePlayButtons keeps exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource with the app title, used in share text when nothing else is available; -1
     * means not yet resolved, and onCreate fills it once.
     */
    int fallbackShareTitleId = -1;

    /**
     * Ringtone request code waiting on a permission step (1 ringtone, 2 notification, 3 alarm), or
     * -1 when none; it survives the permission dialog and the trip to the system settings screen.
     */
    private int pendingPermissionRequest = -1;

    /**
     * List row the pending request applies to, or -1; it is always set and cleared together with
     * pendingPermissionRequest.
     */
    private int pendingPermissionItem = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused Toast, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;

    /**
     * Tint for play, pause, skip, active mode icons and the title and time labels.
     * applyAccentColor overwrites this starting value whenever the toolbar theme resolves or an
     * accent is passed in.
     */
    private int accentColor = -536870913;

    /**
     * Tint for inactive shuffle and repeat indicators. applyAccentColor first copies accentColor
     * into it, then uses the theme's secondary control color when the theme resolves.
     */
    private int dimColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding is
     * set when bindService is called and cleared only in onStop. Either flag makes onStop unbind,
     * and together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Gates for the ringtone, notification, alarm and share context-menu entries; each gate is
     * checked both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * When true, the share item is pinned to the toolbar as an icon; otherwise it is removed from
     * the options menu.
     */
    private boolean shareActionVisible = true;

    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Handler bound to the thread that constructed the activity, the main thread; metadata results
     * are posted through it before any dialog is touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track index to play as soon as possible, from the launching intent's AutoPlayTrack extra. -1
     * means none, and whichever of onServiceConnected or updatePlaylistView uses it first resets
     * it.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect this stores the service, refreshes the header, reconciles the two playlists and
     * then starts any pending playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; the result is checked for
            // null below before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The header is refreshed before the playlists are reconciled, so it shows what the
            // service is doing at this moment.
            updateSeekBar();

            // A service already paused on this playlist restarts the blinking time label.
            if (audioService != null && isServicePlaylistCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // Reconciling needs both sides. If the service holds a non-empty playlist with the
            // same identity, this screen adopts the service's instance so both share one current
            // index. If the service holds nothing, this screen's playlist is given to it. A
            // non-empty playlist with another identity is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        // Reset so the service starts tracks from the beginning and does not begin
                        // playing just because a playlist was loaded.
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }

                // An AutoPlayTrack index takes precedence over startPlaybackPending, and both
                // requests are consumed here so a later reconnect does not replay them. Example:
                // launched with AutoPlayTrack 4, track 4 plays, autoPlayTrack returns to -1 and
                // startPlaybackPending to false.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // Shuffle and repeat icons reflect the saved preferences, not the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceBinding is left set, so onStop still unbinds this connection.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection; on connect it selects the shared cache file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Called in this order on every connect: first select audio_cache.dat, then merge the
            // entries from Audio372348_cache.dat.
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio372348_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops the bound flag and the holder; cacheService itself is cleared only in onStop.
            cacheBound = false;
            cacheManagerHolder = null;
        }
    };

    // Toggles the current-time label while playback is paused:
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is found lazily by setCurrentTime, so ticks before the first time
            // update do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip happens after the change: blinkVisible starts false, so the first tick
                // hides the label, the second shows it, and so on. INVISIBLE keeps the label's
                // space so the header does not shift.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reschedules itself on the seek bar only
     * while isPlaying is true, so pausing, stopping or onStop nulling seekBar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    // -1 means the service has no position, and the label then reads 0:00; any
                    // other value is shown through TimeFormat.format.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent is reachable from this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372348_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the header and the list, restores saved dialog and refresh state, then chooses the
     * playlist source: the manager when the track resources are expandable, or a playlist built
     * from resource arrays otherwise. Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio372348_activity_title);

        // The player header is a ViewStub that the music controls layout replaces. NO_ID keeps the
        // id from the inflated layout instead of giving the root the stub's id, and a failed
        // inflate hides the stub.
        ViewStub musicHeader = (ViewStub) findViewById(R.id.music_controls);
        if (musicHeader != null) {
            musicHeader.setLayoutResource(R.layout.music_controls);
            musicHeader.setInflatedId(ViewStub.NO_ID);
            View view = musicHeader.inflate();
            if (view == null) {
                musicHeader.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons toggles them; the other
        // buttons only need their listener. All these clicks land in onClick, which branches on
        // the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not resize it, so it can skip
        // full layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackShareTitleId == -1) {
            fallbackShareTitleId = AppTitles.getDefaultTitleRes(this);
        }

        // This local shadows the field. It is true when a dialog was open or a metadata fetch was
        // running, and it only affects the playlist age chosen below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // LastBad7Html is the same key onSaveInstanceState writes lastBadStreamUri under.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means the progress dialog was up, which counts as showing
            // track info when the delay is chosen below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(
                    "StatusText");
            // Restores the header title; setTrackTitle also writes statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores refresh state so onCreateOptionsMenu can put the spinner back if a refresh
            // was still running.
            refreshPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing; a valid index is played once the service and playlist
            // are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }

        // Start requests are never carried over from a previous instance.
        startPlaybackPending = false;

        // A manager that is already loading or expanding will broadcast its result to
        // PlaylistManagerReceiver, so nothing new is started in that case.
        if (!Audio372348_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio372348_track_types,
                    R.array.Audio372348_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Passed to the manager as the maximum acceptable age of a saved playlist: one day
                // (86,400,000 ms) normally, but 0 when track info was open or being fetched before
                // recreation.
                long delay = !this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // Try loading a newer playlist:
                loadPlaylist(delay);
            }
            else {
                // Non-expandable tracks are built straight from four parallel string arrays
                // (files, titles, descriptions, types), with order and repeat mode taken from
                // saved preferences, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio372348/playlist_840216_750743_372348";
                Playlist.PlaylistBuilder arraysBuilder = builder.fromResources(this,
                        R.array.Audio372348_track_files,
                        R.array.Audio372348_track_titles,
                        R.array.Audio372348_track_descriptions,
                        R.array.Audio372348_track_types);
                arraysBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                arraysBuilder.order = getPlaylistOrder();
                arraysBuilder.repeatMode = getRepeatMode();
                arraysBuilder.activityClassName = getClass().getName();
                playlist = arraysBuilder.build();
                updatePlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; a restored instance already
            // read it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio372348_track_types,
                        R.array.Audio372348_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner while an expansion is running; if the menu does not exist yet,
            // startRefreshProgress defers it.
            if (Audio372348_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial display rotation:
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can give null; displayRotation then stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no accent was supplied, so the colors come from the toolbar theme.
        applyAccentColor(-1);
    }

    /**
     * Picks the accent and dim colors and tints the header. -1 selects the toolbar theme's control
     * color; any other value is used as given. dimColor starts as a copy of the accent and becomes
     * the theme's secondary control color when the theme resolves. Play, pause, skip, title and
     * time labels take the accent; shuffle and repeat take the dim color until updateShuffleIcon
     * and updateRepeatIcon tint them again.
     */
    private void applyAccentColor(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and accentColor then keeps its
            // previous value.
            if (themeResId != 0) {
                this.accentColor = ThemeAttrs.getControlColor(ThemeAttrs.createThemedContext(this, themeResId));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        dimColor = this.accentColor;
        {
            int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.dimColor = ThemeAttrs.getSecondaryControlColor(ThemeAttrs.createThemedContext(this, themeResId),
                        this.accentColor);
            }
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView scan = (ImageView) findViewById(R.id.prev);
        if (scan != null) {
            scan.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        scan = (ImageView) findViewById(R.id.next);
        if (scan != null) {
            scan.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Palette callback from the base activity. A mutableVibrant of -1 leaves the header background
     * unchanged, and an accent of -1 makes applyAccentColor fall back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int mutableVibrant, int accent) {
        if (mutableVibrant != -1) {
            this.toolbarColor = mutableVibrant;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(accent);
    }

    /**
     * Yields "audio_event", since the lowercase call turns "Audio" into "audio".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three local receivers. The player binding is guarded
     * by serviceBound and serviceBinding so a second onStart does not bind twice. The cache
     * binding is unconditional and is matched by the unconditional unbind in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service
            // if it is not already running.
            Intent serviceIntent = new Intent("com.gardedex.celinedionallsong.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.gardedex.celinedionallsong.broadcast.STATE_CHANGED");
            filter.addAction("com.gardedex.celinedionallsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardedex.celinedionallsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardedex.celinedionallsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardedex.celinedionallsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService after setAsRingtone starts it.
            IntentFilter filter = new IntentFilter(
                    "com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardedex.celinedionallsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Every outcome the playlist manager reports: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter(
                    "com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }

        // This can run before the service is connected; with no service the header shows the idle
        // state, and onServiceConnected refreshes it again.
        updateSeekBar();
    }

    /**
     * Back from the background, an expandable playlist is refreshed according to the manager's
     * stored status. EXPANDED starts a new expansion, and SAVED reloads the saved copy with a
     * one-day maximum age. Any other status is left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio372348_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long delay = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(delay);
            }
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

    /**
     * Stores the list scroll position for the next updatePlaylistView.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down everything onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio372348_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist(); // Save current state.
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // the player connection is released only after a bind was made.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is always bound in onStart, so it is always unbound here.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next updateSeekBar look the views up again and rewrite the
        // title, and it ends the progress loop.
        trackTitleView = null;
        seekBar = null;

        // Takes the spinner off the refresh item and forgets any deferred spinner request.
        stopRefreshProgress();
    }

    /**
     * Cancels a running metadata fetch and drops the references before the base class destroys the
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Flags that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title, refresh and expandable state under the same keys that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Written only while a fetch is running, so a missing key restores as null.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadStreamUri);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog at save time; when the dialog is not
        // showing, the key is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Stored under StartProgressWhenActionReady so a pending spinner survives recreation.
        bundle.putBoolean("StartProgressWhenActionReady",
                refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resources. A bare playlist
     * carrying id, source, order, repeat mode and this activity's class name is handed to the
     * manager first. The intent then passes the four resource array ids, the JSON file name and a
     * request to save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio372348_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio372348/playlist_840216_750743_372348";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio372348_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra(
                "com.gardedex.celinedionallsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio372348_track_files);
        serviceIntent.putExtra(
                "com.gardedex.celinedionallsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio372348_track_titles);
        serviceIntent.putExtra(
                "com.gardedex.celinedionallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio372348_track_descriptions);
        serviceIntent.putExtra(
                "com.gardedex.celinedionallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio372348_track_types);
        serviceIntent.putExtra(
                "com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME",
                "Audio372348_playlist.json");
        serviceIntent.putExtra(
                "com.gardedex.celinedionallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        // The spinner stops on PLAYLIST_EXPANDED, on ERROR_EXPANDING, or in onStop.
        startRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position and, when the
     * service is known, starts a pending playback request.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both click listener and
        // context-menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio372348);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by saveListPosition in this activity's own preferences, so the list
        // reopens where it was left; it is 0 when never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start any playback that was requested before the playlist was ready:
        if ((playlist != null) && (audioService != null)) {
            // A pending request plays only when the service is stopped, or paused on a different
            // playlist. A service that is playing, or paused on this playlist, keeps going and the
            // request is dropped. Example: AutoPlayTrack 2 while the service plays another
            // playlist leaves that playback running and resets autoPlayTrack to -1.
            boolean matches = false;
            if (autoPlayTrack >= 0) {
                matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                }
                else if (audioService.isPaused() &&
                        !matches) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            }
            else if (startPlaybackPending) {
                matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                }
                else if (audioService.isPaused() &&
                        !matches) {
                    playTrackAt(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Row tap from PlaylistAdapter; negative positions such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the row at index through the service. The playlist's current index moves even when no
     * service or adapter is present, so the row selection still changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter, or no item at that index, nothing is
        // sent.
        AudioItem item = adapter == null ? null : adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                // The service receives this screen's playlist first, so TRACK_INDEX below refers
                // to the same list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayOnLoad(false);

                // The play action and the class come from the bound service itself; startService
                // delivers the intent to it together with the chosen index.
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Makes updateSeekBar rewrite the title for the new track.
                trackTitleView = null;

                // If the binding has not completed, bind again with the same intent and let
                // onServiceConnected refresh the header; otherwise refresh now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context
                            .BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE; unlike getPreferences, its name does
     * not depend on the activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.gardedex.celinedionallsong.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and to this playlist, updates the icon and saves the
     * mode name; commit writes synchronously. A null or empty toastText, which the options menu
     * passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Applies an order to this playlist and to the service's playlist, updates the icon and saves
     * the order name. SHUFFLE reshuffles this playlist. The service's playlist is reshuffled only
     * when it is not identical to this one per isIdenticalTo, so a shared playlist is not shuffled
     * a second time. SEQUENTIAL only sets the order field.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder playlistOrder, String toastText) {
        if (playlist != null) {
            playlist.order = playlistOrder;
            if (playlistOrder ==
                    Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local shadows the field; this.playlist below means the screen's playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.order = playlistOrder;
            if ((playlistOrder ==
                    Playlist.PlaylistOrder.SHUFFLE)) {
                if ((this.playlist == null) || !playlist.isIdenticalTo(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistOrder);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        playlistOrder.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException if
     * the stored name is not a RepeatMode constant. The fallback to the playlist, then the
     * service, then OFF runs only when no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name());
            order = Playlist.PlaylistOrder.valueOf(name);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            }
            else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            }
            else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Writes the first fully visible row to listIndex, storing NO_POSITION (an empty or not yet
     * laid out list) as 0. The playlist's playback state name and its current index are written in
     * the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /* Options menu: */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu. The share item is either forced into the toolbar with its icon
        // or removed. The refresh item stays only when needRefreshAction is set, and a refresh
        // that began before the menu existed gets its spinner now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved order and repeat
     * mode; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistOrderMenu = menu.findItem(R.id.shuffle_mode);
        if (playlistOrderMenu != null) {
            SubMenu submenu = playlistOrderMenu.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem = submenu.findItem(
                        getPlaylistOrder() ==
                                Playlist.PlaylistOrder.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu submenu = repeatModeMenu.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. Cases that leave result false, including both shuffle entries, return
     * whatever the base class returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion rebuilds the list.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The repeat entries do nothing until a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                }
                break;
            // Share text prefers the service's now-playing text, formatted with listening_to
            // unless it is empty or equals the no_track string, plus the item URI when
            // shouldShareUri allows. Without a current service track it uses this playlist's
            // current item through buildShareText, and with nothing at all the app title. Example:
            // now-playing "Song" with a shareable URI gives the listening_to text for "Song", a
            // space, then the URI.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            !trackName.equals(
                                    getString(R.string.no_track))) {
                        text = getString(R.string.listening_to,
                                trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) &&
                            currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else {
                    if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1)) {
                        text = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppTitles.getTitle(this,
                                    fallbackShareTitleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE,
                        null);
                break;
            // Stop goes through the service's own stop action; without a bound service nothing is
            // sent, yet the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both sides exist and the service's playlist has this playlist's identity;
     * playback broadcasts, the skip buttons and the pause button all depend on it.
     */
    private boolean isServicePlaylistCurrent() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Long-press menu for a row. Each entry carries the row position as its item id and its action
     * as its group id: 6 track info, 1 ringtone (only with telephony), 2 notification sound, 3
     * alarm sound, 4 share. Example: long-pressing row 5 on a phone gives five entries, all with
     * id 5. An invalid position builds no menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, pos, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                // Without an item, the generic title is shown and the info entry is left out.
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, pos, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, pos, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, pos, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, pos, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu, with the item id as the list
     * position. Groups 1 to 3 start the ringtone permission chain, 4 shares, 6 opens track info,
     * 11 to 19 drive caching and playback, and anything else goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Items that carry no position are left to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int which = item.getGroupId();
        // Track info: the item is parked in pendingItem and the progress dialog is shown, whose
        // onPrepareDialog starts the metadata fetch.
        if (which == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (which) {
            // Sound types need write-settings access first; when that is already granted, the
            // storage permission step follows directly. The group number doubles as the request
            // code, which later maps to the ringtone type.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }
            // Shares one row; empty text falls back to the app title, and a missing item or
            // playlist shows an error toast instead.
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppTitles.getTitle(this,
                                                fallbackShareTitleId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string
                                            .error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download, then play: only cacheable, non-live items qualify. A PLAY intent for the
            // service, carrying index, player type, playlist id, manager prefix, title and a
            // PendingIntent that loads the saved playlist file, is wrapped in a PendingIntent. The
            // cache service receives it to use once the download finishes.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because PendingIntents that differ only in their extras are otherwise
                        // treated as the same one.
                        final int autoplayRequestCode = RequestCodes.next();

                        // This local copy shadows the field for the lines below.
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent autoplayIntent = new Intent("com.gardedex.celinedionallsong.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra(
                                "com.gardedex.celinedionallsong.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra(
                                "com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            autoplayIntent.putExtra(
                                    "com.gardedex.celinedionallsong.extra.PLAYLIST_ID", playlist.id);
                        }

                        autoplayIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio372348_PlaylistManager.getActionPrefix());

                        // The title is attached only when it has text.
                        if (!((title == null) || title.isEmpty())) {
                            autoplayIntent.putExtra(
                                    "com.gardedex.celinedionallsong.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio372348_PlaylistManager.createLoadIntent(this,
                                "Audio372348_playlist.json");
                        autoplayIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadPlaylistIntent, 0));
                        PendingIntent autoplayPendingIntent =
                                PendingIntent.getService(
                                        this,
                                        autoplayRequestCode, autoplayIntent,
                                        0);
                        // A bound cache service takes the job directly; otherwise the same request
                        // goes out as a DOWNLOAD intent that starts the service.
                        if (autoplayPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false,
                                        true, autoplayPendingIntent);
                            }
                            else {
                                final Intent serviceIntent = new Intent(
                                        "com.gardedex.celinedionallsong.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.gardedex.celinedionallsong.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra(
                                        "com.gardedex.celinedionallsong.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra(
                                        "com.gardedex.celinedionallsong.extra.AUTOPLAY_INTENT",
                                        autoplayPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string
                                            .error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without autoplay, with the same eligibility checks as group 11.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent(
                                    "com.gardedex.celinedionallsong.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.gardedex.celinedionallsong.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra(
                                    "com.gardedex.celinedionallsong.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both play groups simply play the row.
            case 14: {
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the row is the service's current track in the same
            // playlist; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((matches && playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);

                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((matches && playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);

                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Restart from the beginning. For the service's current track it seeks to 0 and clears
            // the cached progress; for any other row only the cached progress is reset, which
            // needs the cache service. Rows are redrawn only when something changed.
            case 18: {
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent(
                                    "com.gardedex.celinedionallsong.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI",
                                    audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection, including those whose checks failed.
        return true;
    }

    /**
     * Storage step before a sound is set: makes sure WRITE_EXTERNAL_STORAGE is granted. request is
     * the ringtone code (1, 2 or 3) and pos the list row; both are stored first so later callbacks
     * can continue. When the permission is already granted, the sound is set at once and the
     * pending state is cleared.
     */
    private void requestStoragePermission(int request, int pos) {
        pendingPermissionRequest = request;
        pendingPermissionItem = pos;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a dialog explains first. OK requests
            // the permission with the pending code, while Cancel, other buttons and dismissal
            // clear the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio372348.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(getString(
                        R.string.file_save_permission_request), listener,
                        cancelListener);
                return;
            }

            // No explanation needed, we can request the permission:
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request);
            // The grant result returns to onRequestPermissionsResult under the same request code,
            // which finishes the job.
            return;
        }

        switch (request) {
            case 1:
                setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button constant.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Finishes a storage permission request: codes 1 to 3 set the stored row as ringtone,
     * notification or alarm sound when the first result is a grant. An empty result array, which
     * Android delivers when the request is interrupted, counts as a denial. The pending state is
     * cleared for every code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(
                            pendingPermissionItem,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(
                            pendingPermissionItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(
                            pendingPermissionItem,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Write-settings step: asks the user, and on OK opens the system screen where this app can be
     * allowed to modify system settings. Request code 50 brings the return to onActivityResult,
     * which resumes with the stored request and row. Cancel, other buttons and dismissal clear the
     * pending state.
     */
    private void requestWriteSettings(int request, int pos) {
        pendingPermissionRequest = request;
        pendingPermissionItem = pos;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog,
                                      int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens on
                        // its entry.
                        intent.setData(Uri.parse("package:com.gardedex.celinedionallsong"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Before Android 6.0 (M) this permission is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT <
                Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Receives loaded metadata. The task and pending item are cleared at once; the dialog work is
     * posted to the UI thread, where the progress dialog is removed, the fields are filled, the
     * scroll returns to the top and the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * A null URI counts as not different, so it never gets a stream fetch.
     */
    private boolean differsFromLastBadStreamUri(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Creates the two managed dialogs: 2 is the track-info sheet, 3 the indeterminate progress
     * shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated without a parent because the dialog supplies its own frame; the view is
                // kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog, so the next showDialog(3)
                // creates it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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
     * Runs each time a managed dialog is shown. For 2 it copies the track fields into the view;
     * for 3 it starts the right metadata loader for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (artist, album, year, stream status, description) has a heading, a
                // divider and a text. All three are shown when the text is non-empty and set GONE
                // otherwise, so an empty section leaves no gap.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the text is not laid out yet, and a scroll
                        // made now would be limited to the old height.
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out:
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // Fetch path. Live streams use StreamInfoLoader unless the URI is the last known bad
            // one, in which case empty metadata is shown at once. Other tracks use AssetInfoLoader
            // for bundled assets and UrlInfoLoader otherwise, each reporting through a callback
            // object built for this item.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (differsFromLastBadStreamUri(item.uri)) {
                        this.pendingItem = item;
                        Audio372348StreamInfoCallback callback = new Audio372348StreamInfoCallback(this, item);
                        StreamInfoLoader task = new StreamInfoLoader(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.pendingItem = item;
                Audio372348TrackInfoCallback callback = new Audio372348TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoLoader task = new AssetInfoLoader(callback);
                    metadataTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Asset paths become folder/uri when the playlist has a folder. Example:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null
                        // folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException, for example for a missing asset or one stored
                        // compressed; the catch then clears the fetch state and posts
                        // Audio372348TrackInfoFallback for this item.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio372348TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                UrlInfoLoader task = new UrlInfoLoader(callback);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the failure handler is posted instead.
            if (uiHandler != null) {
                uiHandler.post(new Audio372348TrackInfoFailure(this));
            }
        }
    }

    /**
     * Return from the write-settings screen (code 50). The result code is ignored and the
     * permission is checked directly; if it is now granted and a request is pending, the storage
     * step follows, otherwise the pending state is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) &&
                        (pendingPermissionItem != -1)) {
                    requestStoragePermission(pendingPermissionRequest,
                            pendingPermissionItem);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports false only when the telephony manager says PHONE_TYPE_NONE; a missing manager counts
     * as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Last step: checks that external storage is mounted, the row is valid, the track is not a
     * live stream and, for ringtones, that the device has telephony, then hands item, folder and
     * type to SetRingtoneService. Each failed check shows a toast naming the sound type or the
     * problem.
     */
    private void setAsRingtone(int dataPos, int setForType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(setForType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(dataPos)) {
                item = playlist.getItem(dataPos);
            }
            if (item != null) {
                if (!item.trackType.isLiveStream()) {
                    if (!hasTelephony() &&
                            (setForType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this,
                            SetRingtoneService.class);
                    serviceIntent.putExtra(
                            "com.gardedex.celinedionallsong.SetRingtoneService.AUDIO_ITEM",
                            item);
                    serviceIntent.putExtra(
                            "com.gardedex.celinedionallsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra(
                            "com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_TYPE",
                            setForType);
                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(setForType)),
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string
                                .error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name for a RingtoneManager type; any other type throws IllegalArgumentException, and
     * setAsRingtone only ever receives TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds share text for one item. With a title, artist, album and year follow in parentheses,
     * comma-separated and skipping blanks, then the URI when shouldShareUri allows. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title the URI
     * alone is used. Non-empty text is wrapped in the listening_to string; empty text comes back
     * empty so callers can use the app title.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) &&
                        (artist.length() > 0);
                boolean haveAlbum = (album != null) &&
                        (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return text.length() == 0 ? text : getString(
                R.string.listening_to, text);
    }

    /**
     * Header button clicks, told apart by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX",
                            trackIndex);
                    serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // The skip buttons drive the service only when it plays this playlist; otherwise
                // they only move this playlist's current index and redraw the rows, without
                // starting playback.
                if (isServicePlaylistCurrent()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                boolean isSequential = getPlaylistOrder() ==
                        Playlist.PlaylistOrder.SEQUENTIAL;
                if (isSequential) {
                    setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step announced
                // by a toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                (getString(R.string.repeating_current_song)));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                (getString(R.string.repeating_all_songs)));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Replaces the refresh item's icon with a progress view. When the menu item does not exist
     * yet, the request is kept in refreshPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Restores the refresh icon and forgets any deferred spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Syncs the header with the service. When the service plays this playlist, the bar is enabled,
     * scaled to the track duration and set to the current position, the title and time labels
     * update, the once-a-second updater starts if playing, and a drag listener is attached. In
     * every other case the header is reset to the idle state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // First, make sure we display the correct
                    // track title:
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        // The title is rewritten only when forced by a cleared trackTitleView, or
                        // when the label holds nothing or the no_track text, so an error message
                        // the receiver put there stays.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // And the current time:
                    int seekPos = audioService.getCurrentPosition();
                    // -1 means no position, and the bar and label then show 0.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // And the total time:
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the polling loop; progressUpdater keeps it running while playback
                    // lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. Only user drags seek, and only
                // while the service still plays this playlist; the label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                                int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isServicePlaylistCurrent()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayButtons(audioService.isPlaying());
                return;
            }

            // Idle state: disabled bar, 0:00 times, play button, no_track title, steady label and
            // redrawn rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(
                    R.string.no_track));
            resetBlinker();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, accepting a copy no older than
     * maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.action.LOAD",
                null, this,
                Audio372348_PlaylistManager.class);
        serviceIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME",
                "Audio372348_playlist.json");
        serviceIntent.putExtra(
                "com.gardedex.celinedionallsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Saves the current playlist to the JSON file through the manager. The playlist is handed over
     * with setCurrentPlaylist before the intent goes out, so the manager has it by the time SAVE
     * is handled.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.action.SAVE",
                null, this,
                Audio372348_PlaylistManager.class);
        serviceIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME",
                "Audio372348_playlist.json");
        Audio372348_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * hidePlay counts only when this playlist is the service's; then pause is shown, otherwise
     * play. Example: a service playing another playlist still leaves the play button visible here.
     */
    private void updatePlayButtons(boolean hidePlay) {
        hidePlay = hidePlay && isServicePlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the indicator with the accent and keeps its drawable; SEQUENTIAL and anything
     * else restore the shuffle icon and dim it.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(
                                    (R.drawable.ic_shuffle_black_24dp)));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(
                                    (R.drawable.ic_shuffle_black_24dp)));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS uses the plain repeat icon in the accent
     * color, and OFF or anything else uses the plain icon dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(
                                    (R.drawable.ic_repeat_black_24dp)));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(
                                    (R.drawable.ic_repeat_one_black_24dp)));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(
                                    (R.drawable.ic_repeat_black_24dp)));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(
                                    (R.drawable.ic_repeat_black_24dp)));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty messages are dropped; otherwise the single Toast is created on first use and its text
     * replaced.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Both time setters find their label on first use and do nothing if the layout lacks it.
     */
    private void setTotalTime(String totalTimeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }

    private void setCurrentTime(String currentTimeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeStr);
        }
    }

    /**
     * statusText is updated even when the label is missing, so the title is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops blinking and leaves the label visible; nothing happens before the label has been
     * found.
     */
    private void resetBlinker() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Fills the track-info fields. Metadata other than LoadResult.empty(), compared by reference,
     * puts the stream's song title under the track title after a blank line and builds a status
     * block. Otherwise only the track title is used and the status block is empty. Artist, album
     * and year are always cleared, so those sections stay hidden; the description comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, LoadResult metadata) {
        if (metadata != null && metadata != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Status block, one line each: online or offline (a streamStatus of 0 reads as
            // offline), current and unique listeners, peak listeners, maximum listeners, bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the bar and the time label without disabling the bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Installs a new playlist in the service while keeping its place. If the service's playlist
     * equals the new one, only the playback state is copied. If it differs but has the same
     * identity, the current track is carried over; with another identity the service is left
     * untouched. A service with no playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // prepareComparison runs before each isEqualTo check here.
                Playlist.prepareComparison();
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current track may have moved, so
                    // find it in the new playlist:
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    // The service's index is reused unchanged when the item there is still the
                    // service's current item. Otherwise the current item is looked up in the new
                    // playlist, first by item and then by URI. Example: index -1 with the current
                    // item at position 7 of the new list gives 7. An index the new playlist lacks
                    // is not applied.
                    if (currentTrack == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                // Not found by item, so try by URL:
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the service's playback state onto the new playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistOrder());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reports "Audio" as the activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty body, and super is not called, so the base class's version of this callback does not
     * run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives ringtone results from SetRingtoneService; the body compares the action with the
     * success and error names and takes no further action on either.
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
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
     * the user's saved repeat and order, sync the service and redraw the list and icons.
     * NOT_LOADED falls back to expansion, and ERROR stops the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced: true when a service exists and either has
                // no playlist or has this screen's old playlist. It later decides whether the
                // service is switched to the new playlist.
                boolean matchesAudioService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode userRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder userPlaylistOrder = getPlaylistOrder();

                Playlist newPlaylist = Audio372348_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved user choices override the repeat and order stored with the loaded
                    // playlist.
                    playlist.repeatMode = userRepeatMode;
                    playlist.order = userPlaylistOrder;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    updateModeIcons();

                    // Now that we have data, cache it:
                    savePlaylist();

                    // The loaded copy is saved right after being adopted, and the service receives
                    // it only if it was following this screen.
                    if (matchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A service paused on this playlist gets the blinking label back.
                    if ((audioService != null) && isServicePlaylistCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
                return;
            }
            if ("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resources.
                expandPlaylist();
                return;
            }
            // Same adoption as LOADED, but without the save, because expandPlaylist already asks
            // for one through SAVE_AFTER_EXPANDING, and without the header refresh; the spinner
            // stops even if no playlist came back.
            if ("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean matchesAudioService = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode userRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder userPlaylistOrder = getPlaylistOrder();

                Playlist newPlaylist = Audio372348_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = userRepeatMode;
                    playlist.order = userPlaylistOrder;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    updateModeIcons();

                    if (matchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // Only ERROR reaches the switch below; PLAYLIST_SAVED needs no action. The STATUS
            // extra must name a PlaylistStatus constant, since valueOf throws otherwise.
            if (!"com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeName = intent.getStringExtra(
                        "com.gardedex.celinedionallsong.PlaylistManager.extra.STATUS");
                if (statusCodeName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusCodeName);
                    // Only an expansion error changes the screen, by stopping the spinner.
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This BroadcastReceiver listens for playback position updates and
     * state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, so this screen never shows playback
            // of a playlist it does not hold.
            if (!isServicePlaylistCurrent()) {
                return;
            }

            if ("com.gardedex.celinedionallsong.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // missing or unknown name.
                String stateChangedIn = intent.getStringExtra(
                        "com.gardedex.celinedionallsong.extra.STATE");
                intent.getIntExtra(
                        "com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateChangedIn)) {
                    // Preparing: new title, pause button, steady label and zeroed progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: reset progress, play button and steady label, and blank the title
                    // unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        resetBlinker();
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: full header refresh, which also starts the progress loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        resetBlinker();
                        break;
                    // Paused: play button and blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardedex.celinedionallsong.broadcast.POSITION_CHANGED".equals(
                    action)) {
                // Position updates that arrive before the seek bar is found are dropped; a missing
                // extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra("com.gardedex.celinedionallsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.gardedex.celinedionallsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String trackName = intent.getStringExtra(
                        "com.gardedex.celinedionallsong.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string.
                if ((trackName == null) || (trackName.length() == 0)) {
                    trackName =
                            getString(R.string.no_track);
                }
                else {
                    // While stopped, clear the title instead of showing the new text:
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                }

                setTrackTitle(trackName);
            }
            else if (!"com.gardedex.celinedionallsong.broadcast.TRACK_CHANGED".equals(action)
                    && "com.gardedex.celinedionallsong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.gardedex.celinedionallsong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that matches cache entries against files on disk and against what the
     * service is playing, then redraws the rows if any entry changed. The activity field must be
     * set before execute, since it is used without a null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio372348 activity;

        /**
         * Redraws only when the pass changed something and was not cancelled; result is the
         * Boolean built in doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every row, stopping early once cancelled. For tracked URIs, the cached flag
         * survives only when Wi-Fi is connected and the file exists, and a DOWNLOADED entry
         * without the flag gets it back under the same test or drops to NONE. With a service
         * bound, queued downloads start when the network is available and stale PLAYING or
         * STREAMING marks become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean hasChanges = false;
            if (playlist != null && activity.cacheService != null) {
                boolean haveWiFi = ConnectivityUtil.isWifiConnected();
                boolean downloadAllowed = ConnectivityUtil.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off this playlist the current item is AudioItem.empty(), and every
                    // current-track branch below also requires isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int listLen = activity.playlist.size();
                    hasChanges = false;
                    for (int i = 0; i < listLen && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (activity.cacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                if (cacheItem.cached) {
                                    // Example: with the flag set but no Wi-Fi, the flag is cleared
                                    // even when the file is on disk.
                                    if (!(haveWiFi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(audioUrl, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(audioUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only with the network available and only
                                // for cacheable items that are not live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track in this playlist is stale.
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; when stopped it is skipped without
                            // counting as a change.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flags and DOWNLOADED entries are
                    // reconciled; rows left as they were do not count as changes.
                    int listLen = activity.playlist.size();
                    hasChanges = false;
                    for (int i = 0; i < listLen && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (activity.cacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                if (cacheItem.cached) {
                                    if (haveWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(audioUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (haveWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(audioUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            // Boxed for AsyncTask's Object result; onPostExecute unboxes it.
            return new Boolean(hasChanges);
        }

        /**
         * Nothing to undo on cancel; AsyncTask does not call onPostExecute for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
