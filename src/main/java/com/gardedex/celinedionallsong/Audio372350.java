/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with track
 * caching handled by a bound AudioCacheService. The playlist is either built from resource arrays
 * in onCreate, or, when Playlist.isExpandable says the list must be expanded, requested from
 * Audio372350_PlaylistManager, which hands the result back through a static current playlist and a
 * local broadcast. Both services and all three broadcast receivers are bound or registered in
 * onStart and released in onStop, so the playlist, audioService and audioCacheService fields are
 * shared by callbacks that may arrive in any order. Shuffle and repeat choices live in one
 * shared-preferences file and are pushed into both the activity's playlist and the service's
 * playlist. Context-menu actions for ringtone, notification and alarm sounds go through the
 * write-settings and storage-permission steps before SetRingtoneService is started.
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
import android.support.v7.app.AlertDialog;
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
 * The activity acts as its own click listener for the music controls and as both adapter
 * listeners, so PlaylistAdapter reports track taps through onTrackSelected and context-menu
 * creation through onCreateTrackContextMenu.
 */
public class Audio372350 extends AndromoActivity
                    implements View.OnClickListener,
                               PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The saved-state value under this key is the parcelled pendingItem; onCreate treats its mere
     * presence as a track-info fetch that was still running.
     */
    private static final String GETTING_TRACK_INFO_STATE_KEY = "GettingTrackInfo";
    /**
     * Holds lastBadStreamUri across recreation; hasNewStreamUri compares stream addresses against
     * it.
     */
    private static final String LAST_BAD_STREAM_URI_KEY = "LastBad7Html";
    /**
     * Whether the track-info dialog (dialog 2) was open; onCreate also uses it to pass a zero
     * maximum age when loading the playlist.
     */
    private static final String SHOWING_TRACK_INFO_STATE_KEY = "ShowingTrackInfo";
    /**
     * These keys and the next ones carry the track-info dialog's texts, so onPrepareDialog can
     * refill the dialog after the activity is recreated.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * The scroll offset of the track-info dialog; it is written only while that dialog is showing
     * and reads back as 0 otherwise.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Stored in the activity-private preferences from getPreferences, not in the shared file
     * returned by getPrefs.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Saved so a recreated activity keeps or drops the refresh menu item the same way, without
     * calling Playlist.isExpandable again.
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * Remembers a refresh animation that was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it.
     */
    private static final String START_REFRESH_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static boolean enabledByDefault = true;
    /**
     * One checker is shared by every instance of the activity; isParentReachable passes it this
     * activity and a fixed style name.
     */
    private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();

    /**
     * Background colour from the toolbar swatch; it is also painted onto the music-controls bar.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last given to setTrackTitle; comparing it with the no-track string
     * decides whether the title must be refreshed or cleared.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder's reference and may be null; nearly every playback
     * path checks it before use, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between connection and disconnection of the cache service; onStop resets it together
     * with audioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track-info fields are package-private; showTrackInfo fills them, onPrepareDialog reads
     * them for dialog 2, and onSaveInstanceState persists them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched: set just before showDialog(3), read by
     * onPrepareDialog to choose a loader, and cleared when the result arrives, on cancel, or in
     * onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask loadingTask;
    /**
     * Declared volatile so that a write from any thread is seen by the others; hasNewStreamUri
     * treats a stream equal to this value as already known to be bad.
     */
    volatile String lastBadStreamUri;
    /**
     * True when the track list has to be produced by the playlist manager; it decides whether
     * onCreate loads or builds, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service are ready;
     * onServiceConnected and updateAdapter consume it.
     */
    private boolean startPlaybackPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, and also when the refresh item was removed from it;
     * startRefreshAnimation defers when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Pending refresh-animation request, set by startRefreshAnimation when there is no menu item
     * yet and cleared once the animation is started or stopped.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; the dialog's OK and cancel listeners reset
     * it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the adapter; it may be replaced by the service's copy on connection or by
     * the manager's copy after loading or expansion.
     */
    private Playlist playlist;
    private AudioCacheApi cacheServiceHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppTitles, and share messages use it when
     * no track text exists.
     */
    int fallbackTitleRes = -1;
    /**
     * Together with pendingTrackIndex, holds a ringtone/notification/alarm request across
     * permission prompts and the settings screen; -1 in both means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new shuffle or repeat message replaces the text of the same
     * toast rather than creating another.
     */
    private Toast statusToast = null;
    /**
     * Fallback tint until applyColors resolves a colour from a swatch or the toolbar theme.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only on connection, while serviceBindRequested is set as soon as
     * bindService is called; onStart checks both to avoid binding twice, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These switches decide which entries onCreateTrackContextMenu adds and which of them
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the share action in the toolbar menu, separate from the per-track share entry.
     */
    private boolean shareMenuItemEnabled = true;
    /**
     * Visibility the blink runnable applies next; it flips on every run.
     */
    private boolean progressBlinkVisible = false;
    /**
     * A Handler built with no Looper argument binds to the thread that creates it, here the
     * activity's thread, so loader callbacks post their dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 means it could not be read.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it is consumed once by
     * whichever of onServiceConnected or updateAdapter can start it first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to the playback service: on connect it repaints the controls, reconciles the
     * activity's playlist with the service's, and starts any pending playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The returned binder must be a ServiceBinder; its reference gives the service object,
            // which can be null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) (binder.serviceReference.get());
            serviceBound = true;

            // repaint the title and controls
            refreshPlaybackUi();

            // A service paused on this very playlist makes the current-time label blink, the same
            // cue the state-change receiver gives on a Paused broadcast.
            if ((audioService != null) &&
                (isPlayingThisPlaylist() == true) &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                // The service's playlist survives the activity, so after recreation it carries the
                // current index and playback state.
                Playlist savedPlaylist = audioService.getPlaylist();
                if ((savedPlaylist != null) && (savedPlaylist.size() != 0))
                {
                    // adopt the service's copy of the same playlist so the
                    // current track state is kept
                    if (playlist.isSamePlaylist(savedPlaylist) == true)
                    {
                        playlist = savedPlaylist;
                        // Start position 0 and play-on-load false make this handoff update the
                        // service's list without starting or resuming playback.
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }

                // An auto-play index from the intent wins over the generic start request, and both
                // are cleared so playback starts only once; for example an extra of 2 plays track
                // 2 and leaves startPlaybackPending false.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators read the stored preferences, not the service, so they reflect the
            // user's last choice after reconnection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset here; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; once connected it loads the cache records the list and
     * CacheSyncTask rely on.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) (serviceBinder.serviceReference.get());
            // The bound flag is set before the file calls below.
            cacheServiceBound = true;

            // The file is selected first and loadAndMerge is called with this activity's file name
            // afterwards; the two calls keep this order.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio372350_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Both the bound flag and the helper are cleared when the cache service goes away.
            cacheServiceHelper = null;
        }
    };

    // toggles the current time view to make it blink while paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run applies the stored visibility and then flips it, so successive runs
            // alternate visible and invisible; nothing happens until currentTimeView has been
            // looked up, and stopBlinking forces it back to visible.
            if (currentTimeView != null)
            {
                if (progressBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                progressBlinkVisible = (progressBlinkVisible == false);
            }
        }
    });

    // updates the seek bar and current time every second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The updater needs the service and the seek bar; onStop nulls seekBar, which makes a
            // late run do nothing.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none; the label then reads 0:00.
                    int time = audioService.getCurrentPosition();
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormat.format(time));
                    }
                    else
                    {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    // The runnable reposts itself only while playing, so after a pause or stop the
                    // chain ends and refreshPlaybackUi starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reachability of the parent screen is decided by the shared checker with a fixed style name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return reachabilityHelper.isReachable(this, "material");
    }

    /**
     * Class names of possible parent screens come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The analytics title is the activity's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio372350_activity_title);
    }

    /**
     * Sets the main audio layout when the base class asks for content.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state, then either builds the playlist from resources or
     * asks the playlist manager for it; service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver and registration in the activity goes through this one local broadcast
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio372350_activity_title);

        // inflate the music controls view
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null)
        {
            // The stub is turned into the music-controls layout; with NO_ID as inflated id, the
            // inflated root keeps the id from its own layout.
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stubView.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (inflatedView == null)
            {
                stubView.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached fields because setPlayingState toggles them often;
        // the other controls are only wired to the click handler.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Each control is optional in the layout, so missing buttons are skipped rather than
        // wired.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that content changes do not alter its own size, which
        // saves layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value other than -1 is kept.
        if (fallbackTitleRes == -1)
        {
            fallbackTitleRes = AppTitles.getDefaultTitleRes(this);
        }

        // True when the track-info dialog was open or its fetch was pending; onCreate then loads
        // the playlist with a maximum age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // The same flag seeds both showingTrackInfo and gettingTrackInfo; a restored
            // pendingItem sets gettingTrackInfo as well.
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE_KEY);
            showingTrackInfo = gettingTrackInfo;

            lastBadStreamUri = savedInstanceState.getString(LAST_BAD_STREAM_URI_KEY);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE_KEY);
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // A missing scroll key reads as 0, the top of the dialog.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY,
                                                         0);

            // A restored title is both stored and shown, so the control bar shows the same text
            // right after rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The refresh flags and expandability come back from the bundle so the menu can be
            // rebuilt without asking the manager.
            startProgressWhenReady = savedInstanceState.getBoolean(START_REFRESH_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // index of a track to start once the playlist is ready
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, so no auto-play happens.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification",
                                   false);
        }

        // Always cleared here; nothing in onCreate asks for the first track to start.
        startPlaybackPending = false;

        // If the manager is already loading or expanding, for example after a rotation mid-load,
        // no second request is sent and the result arrives by broadcast.
        boolean startedPlaylistLoading = (Audio372350_PlaylistManager.isLoadingOrExpanding(this));
        if (startedPlaylistLoading == false)
        {
            // Expandability is decided from the track-type and track-file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio372350_track_types,
                                                       R.array.Audio372350_track_files);

            if (playlistExpandable == true)
            {
                // An expandable list needs the refresh menu item.
                needRefreshAction = true;

                // With neither the dialog open nor a fetch pending, the manager may serve a saved
                // copy up to one day old (DateUtils.DAY_IN_MILLIS); otherwise 0 is passed.
                long maxAgeMillis = (((showingTrackInfo == false) && (gettingTrackInfo == false)) ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A fixed list is built straight from the resource arrays with the same id that
                // expandPlaylist uses, so both paths yield playlists the service can match by id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio372350/playlist_840216_750743_372350";
                builder = builder.fromResources(this,
                                            R.array.Audio372350_track_files,
                                            R.array.Audio372350_track_titles,
                                            R.array.Audio372350_track_descriptions,
                                            R.array.Audio372350_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Order and repeat mode come from the stored preferences, so a fresh list honours
                // the user's last choice.
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();
                // Creates the adapter and, when the service is already connected, starts any
                // pending playback.
                updateAdapter();
            }
        }
        else
        {
            // On a fresh launch while the manager is busy the flags are worked out again; after
            // recreation they came from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                            Playlist.isExpandable(this,
                                                  R.array.Audio372350_track_types,
                                                  R.array.Audio372350_track_files);
                needRefreshAction = playlistExpandable;
            }

            // the activity is being recreated while the playlist is loading
            if (Audio372350_PlaylistManager.isExpanding(this))
            {
                // Only expansion shows the spinner; a plain load does not.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                             (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation time.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch colour is available yet, so applyColors takes the colour from the
        // toolbar theme.
        int controlColor = -1;
        applyColors(controlColor);
    }

    /**
     * Works out the accent and the inactive colour and tints every control; play, pause, prev,
     * next and both time labels get the accent, while shuffle and repeat get the inactive colour.
     */
    private void applyColors(int controlColor)
    {
        if (controlColor == -1)
        {
            // no swatch color given, so take the color from the toolbar theme
            int toolbarThemeAttr = ThemeAttrs.resolveResourceId(this,
                                                            R.attr.toolbar_theme);

            // A resolved id of 0 means the theme has no toolbar theme, so accentColor keeps its
            // previous value.
            if (toolbarThemeAttr != 0)
            {
                accentColor = ThemeAttrs.getControlColor(ThemeAttrs.createThemedContext(this,
                                                                                 toolbarThemeAttr));
            }
        }
        else
        {
            accentColor = controlColor;
        }

        // The inactive colour defaults to the accent and is only replaced when a toolbar theme
        // exists.
        inactiveColor = accentColor;

        int toolbarThemeAttr = ThemeAttrs.resolveResourceId(this,
                                                        R.attr.toolbar_theme);

        if (toolbarThemeAttr != 0)
        {
            // The secondary colour is derived from the themed context, with the accent passed in
            // as well.
            inactiveColor = ThemeAttrs.getSecondaryControlColor(ThemeAttrs.createThemedContext(this,
                                                                             toolbarThemeAttr),
                                                        accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN keeps the icon's shape and replaces its colours with the tint.
            imageView.setColorFilter(accentColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // Shuffle and repeat are reset to the inactive tint here; updateShuffleIndicator and
            // updateRepeatIndicator give them the accent again for active modes.
            imageView.setColorFilter(inactiveColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Called with colours from the toolbar swatch; -1 for either one means that colour is
     * unavailable.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                // The music-controls bar takes the toolbar background so the two match.
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // A controlColor of -1 falls back to the theme inside applyColors.
        applyColors(controlColor);
    }

    /**
     * Produces "audio_event" by lower-casing the fixed prefix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback and cache services, registers the broadcast receivers that are not yet
     * registered, then repaints the controls; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a connection exists or is already pending.
        if ((serviceBound == false) && (serviceBindRequested == false))
        {
            // The flag is set before bindService so a quick second onStart does not bind again.
            serviceBindRequested = true;

            Intent intent = new Intent("com.gardedex.celinedionallsong.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            // Player type 0 is sent with the bind intent; the value's meaning belongs to the
            // service.
            intent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE",
                            0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a check, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // register for the audio service broadcasts
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.gardedex.celinedionallsong.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gardedex.celinedionallsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gardedex.celinedionallsong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gardedex.celinedionallsong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gardedex.celinedionallsong.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Receivers are created only when the field is null, and onStop nulls the field, so
            // each start registers at most one instance.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                                                       intentFilter);
            }
        }

        // register for the SetRingtoneService broadcasts
        if (setRingtoneReceiver == null)
        {
            // Results of setting a ringtone arrive on these two actions.
            IntentFilter intentFilter = new IntentFilter("com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.gardedex.celinedionallsong.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                                                       intentFilter);
            }
        }

        // register for the Audio372350_PlaylistManager broadcasts
        if (playlistManagerReceiver == null)
        {
            // Results from the playlist manager arrive here; PlaylistManagerReceiver handles the
            // loaded, not-loaded, expanded and error actions.
            IntentFilter intentFilter = new IntentFilter("com.gardedex.celinedionallsong.Audio372350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.gardedex.celinedionallsong.Audio372350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.gardedex.celinedionallsong.Audio372350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.gardedex.celinedionallsong.Audio372350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.gardedex.celinedionallsong.Audio372350.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                                                       intentFilter);
            }
        }

        // Repaints from current state; before the service connects this shows the idle, no-track
        // layout.
        refreshPlaybackUi();
    }

    /**
     * When returning to a stopped activity with an expandable list, the manager's saved status
     * decides the next step: EXPANDED starts a new expansion, while SAVED reloads from the file
     * with up to one day of age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable == true)
        {
            // The ad refresh happens only on this expandable path.
            AdManager.refresh();
            PlaylistStatus status = Audio372350_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                // After expansion is started there is no reload.
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Nothing beyond the base class happens on resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The scroll position and playlist state are written each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        // Cleared on pause and set again only if the framework asks for a retained instance.
        retainingInstance = false;
    }

    /**
     * Loads the banner into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                             (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds both services and unregisters
     * every receiver, in that order; onStart redoes them all.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable == true)
        {
            // No save is started while the manager reports that it is saving or expanding.
            boolean isNotSavingOrExpanding = (Audio372350_PlaylistManager.isSavingOrExpanding(this) == false);
            if (isNotSavingOrExpanding)
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but never connected; both flags are then
        // cleared so the next onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache service is unbound without a check, since onStart always binds it.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered and nulled so the null check in onStart registers a
            // new one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // ensure that we re-get the trackTitleView and seek bar
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred refresh-animation request.
        stopRefreshAnimation();
    }

    /**
     * Cancels an unfinished info loader and drops the pending item and service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (loadingTask != null)
        {
            loadingTask.cancel(true);
            loadingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that a configuration change is retaining state; the base class still supplies the
     * returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info dialog texts and flags so onCreate can restore the dialog, the title
     * and the refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when present, because onCreate treats any stored item as a
        // fetch in progress.
        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_STATE_KEY,
                                   pendingItem);
        }

        outState.putString(LAST_BAD_STREAM_URI_KEY,
                           lastBadStreamUri);

        outState.putBoolean(SHOWING_TRACK_INFO_STATE_KEY,
                            showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and reads back as 0.
        if ((showingTrackInfo == true) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY,
                                trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY,
                           trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY,
                           trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY,
                           trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY,
                           trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY,
                           trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY,
                           trackInfoDescription);
        outState.putBoolean(START_REFRESH_PROGRESS_WHEN_READY_KEY,
                            startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY,
                            needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY,
                            playlistExpandable);
        // The current title is saved under its own literal key and shown again in onCreate.
        outState.putString("StatusText",
                           statusText);
    }

    /**
     * Nothing is restored here; onCreate reads the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
     * JSON file, with a list that has no tracks giving id, source, order and repeat mode; the
     * result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        // The application context is used so the intent does not tie the service to this activity.
        Intent intent = new Intent("com.gardedex.celinedionallsong.Audio372350.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio372350_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio372350/playlist_840216_750743_372350";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Playlist currentPlaylist = builder.build();
        // The template list is handed over through a static before the service starts, so the
        // manager can find it when it handles the intent.
        Audio372350_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        // The manager gets resource ids, not data, and reads the arrays itself.
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio372350_track_files);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio372350_track_titles);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio372350_track_descriptions);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio372350_track_types);

        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME",
                        "Audio372350_playlist.json");
        // Asks the manager to write the expanded list to the file once expansion ends.
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);
        // Shows the spinner, or defers it until the menu item exists.
        startRefreshAnimation();
    }

    /**
     * Attaches the current playlist to the list view, restores the saved scroll position, and
     * starts any pending playback if the service is connected.
     */
    private void updateAdapter()
    {
        // Without the list view there is nothing to update.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity fills three constructor arguments: it is a Context and implements both
            // adapter listener interfaces.
            PlaylistAdapter adapter = new PlaylistAdapter(
                                                Audio372350.this,
                                                Audio372350.this,
                                                Audio372350.this,
                                                playlist,
                                                R.layout.audio_list_row_audio372350);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // Later calls swap the playlist into the existing adapter instead of building a
                // new one.
                adapter.setPlaylist(playlist);
            }
        }

        // The position saved by saveListState is read from the activity-private preferences,
        // defaulting to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX_KEY,
                                         0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist and a service nothing is started; the pending flags stay set for
        // onServiceConnected.
        if ((playlist == null) || (audioService == null))
        {
            return;
        }

        if (autoPlayTrackIndex >= 0)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean sameList = playlist.isSamePlaylist(currentPlaylist);

            // Playback starts only if the service is stopped, or paused on a different playlist; a
            // service playing anything, or paused on this list, is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && (sameList == false)))
            {
                playTrack(autoPlayTrackIndex);
            }

            // The auto-play index is used up either way, so for example a service paused on this
            // list keeps its track and the index is still reset to -1.
            autoPlayTrackIndex = -1;
        }
        else if (startPlaybackPending == true)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean sameList = playlist.isSamePlaylist(currentPlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && (sameList == false)))
            {
                // The generic request always starts the first track.
                playTrack(0);
            }
        }
        else
        {
            // With no request waiting there is nothing to clear.
            return;
        }

        // Reached after either branch, so each request is acted on at most once.
        startPlaybackPending = false;
    }

    /**
     * Adapter callback for a tapped row; a negative index is ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex)
    {
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the activity's playlist, hands the playlist to the service and
     * asks the service to play that index; if the service is not bound yet, the same intent is
     * also used to bind it.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The index is set even when the service is missing, so the list still shows the
            // chosen row.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; a missing adapter or item ends the call with only
        // the index changed.
        AudioItem audioItem = ((adapter != null) ? adapter.getItem(trackIndex)
                                                 : null);

        if ((audioItem == null) || (audioService == null))
        {
            return;
        }

        // The service gets the playlist with start position 0 and play-on-load off; the play
        // intent below is what starts playback.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setPlayOnLoad(false);

        Intent audioIntent = new Intent(audioService.getPlayAction(),
                                        null,
                                        Audio372350.this,
                                        audioService.getClass());
        // The service reads the track index from this extra.
        audioIntent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX",
                             trackIndex);

        startService(audioIntent);

        // force the track title view to be looked up again
        trackTitleView = null;

        // When not bound, binding with the play intent lets onServiceConnected repaint the
        // controls; when bound, they are repainted at once.
        if (serviceBound == false)
        {
            serviceBindRequested = true;
            bindService(audioIntent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    /**
     * Shared file that holds REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * activity-private preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.gardedex.celinedionallsong.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, to the activity's playlist and to the indicator,
     * stores it, and shows the message if it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                                 repeatMode.name());
                // commit writes synchronously on the calling thread, so getRepeatMode reads the
                // new value right after.
                editor.commit();
            }
        }

        // Menu callers pass null, so only the control-bar button shows a toast.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Applies an order to the activity's playlist and to the service's playlist, reshuffles where
     * needed, updates the indicator and stores the choice.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String message)
    {
        if (playlist != null)
        {
            playlist.order = playlistOrder;

            // Choosing SHUFFLE reshuffles every time, even when shuffle was already on.
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist may be a different list from the activity's.
        Playlist currentPlaylist = ((audioService != null) ? audioService.getPlaylist()
                                                           : null);

        if (currentPlaylist != null)
        {
            currentPlaylist.order = playlistOrder;

            // shuffle the service's playlist too unless it is this activity's
            // playlist, which was shuffled above
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE)
            {
                boolean sameList = ((playlist == null) ? false
                                                       : currentPlaylist.isIdenticalTo(playlist));
                if (sameList == false)
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistOrder);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE",
                                 playlistOrder.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF; the playlist, the service and OFF are
     * consulted in that order only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String repeatModeString = prefs.getString("REPEAT_MODE",
                                                      Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a name that is not a RepeatMode
            // constant; with nothing stored the default "OFF" yields OFF.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the order, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        Playlist.PlaylistOrder playlistOrder = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE",
                                                       Playlist.PlaylistOrder.SEQUENTIAL.name());
            // valueOf rejects names that are not constants; with nothing stored the default yields
            // SEQUENTIAL.
            playlistOrder = Playlist.PlaylistOrder.valueOf(shuffleModeString);
        }

        if (playlistOrder == null)
        {
            if (playlist != null)
            {
                playlistOrder = playlist.order;
            }
            else if (audioService != null)
            {
                playlistOrder = audioService.getPlaylistOrder();
            }
            else
            {
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return playlistOrder;
    }

    /** Save the list position and the playlist state to the activity preferences. **/
    private void saveListState()
    {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null)
        {
            // The first fully visible row is stored; when none is fully visible, as with an empty
            // list, NO_POSITION is replaced by 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY,
                                  listIndex);

                    if (playlist != null)
                    {
                        // The playlist's playback state and current index are saved alongside the
                        // scroll position.
                        editor.putString("playerState",
                                         playlist.playbackState.name());

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack",
                                      currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: share is shown as an action with its icon or removed, and refresh
     * is kept only for lists that need it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                         menu);

        if (shareMenuItemEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // The item is kept so start/stopRefreshAnimation can swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is started now.
            if (startProgressWhenReady == true)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Nulling the field makes later animation requests wait instead of touching a removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,
                                         menu,
                                         false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeItems = shuffleModeItem.getSubMenu();
            if (shuffleModeItems != null)
            {
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();
                // Any order other than SEQUENTIAL checks the shuffle-on entry.
                int resId = ((playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
                                                                                  : R.id.shuffle_mode_on);

                MenuItem menuItem = shuffleModeItems.findItem(resId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeItems = repeatModeItem.getSubMenu();
            if (repeatModeItems != null)
            {
                // check the menu item that matches the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode without its own case, checks the repeat-off entry.
                int resId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem menuItem = repeatModeItems.findItem(resId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; unhandled items, and those left unmarked, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            {
                // This entry only shows the no-current-track message.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this,
                               message,
                               Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt.
            saveListState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.repeat_mode_all:
            // Repeat entries act only when a playlist exists; otherwise they fall through to the
            // base class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF,
                              null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              null);
                handled = true;
            }
            break;

        case R.id.share:
            {
                // The message is built from the service's current track when there is one,
                // otherwise from the playlist's current item, and otherwise from the app title.
                String startingShareMessage = "";

                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // A now-playing text equal to the no-track string counts as none.
                    boolean hasPlayingText = ((nowPlaying != null) &&
                                              (nowPlaying.length() > 0) &&
                                              (nowPlaying.equals(getString(R.string.no_track)) == false));
                    if (hasPlayingText == true)
                    {
                        startingShareMessage = getString(R.string.listening_to,
                                                         nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.shouldShareUri() == true))
                    {
                        if (startingShareMessage.length() > 0)
                        {
                            startingShareMessage += " ";
                        }
                        // Example: now-playing text "Song" with a shareable uri gives the
                        // listening-to string for "Song", then a space, then the uri.
                        startingShareMessage += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    // getNowPlayingText already wraps the text in the listening-to string, or
                    // returns an empty string.
                    startingShareMessage = getNowPlayingText(audioItem);
                }

                String shareMessage = ((startingShareMessage.length() == 0) ? getString(R.string.listening_to,
                                                                                        AppTitles.getTitle(this, fallbackTitleRes))
                                                                            : startingShareMessage);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                                shareMessage);
                startActivity(intent);

                handled = true;
            }
            break;

        // Shuffle entries leave handled false, so the base class also receives them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                           null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                           null);
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist; most UI updates use this test.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds per-track entries in groups 1, 2, 3, 4 and 6 with the track index as the item id, so
     * onContextItemSelected dispatches on the group and reads the track from the id.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // The track-info entry is added only when the item exists; otherwise the menu gets a
            // generic header.
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that isPhoneCapable accepts.
            if ((ringtoneMenuEnabled == true) && (isPhoneCapable()))
            {
                menu.add(1,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled == true)
            {
                menu.add(2,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a track context-menu entry by group id, using the item id as the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // an item ID of -1 is not a track item
        int itemId = item.getItemId();
        // An item id of -1 is passed straight to the base class.
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            Intent intent = null;

            switch (groupId)
            {
            case 1:
                // Groups 1 to 3 need write-settings access first; with it the flow moves on to the
                // storage permission, without it the settings dialog is shown and the request is
                // kept for onActivityResult.
                if (ringtoneMenuEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        ensureStoragePermission(1,
                                                itemId);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(1,
                                                      itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        ensureStoragePermission(2,
                                                itemId);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(2,
                                                      itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        ensureStoragePermission(3,
                                                itemId);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(3,
                                                      itemId);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        // The share text comes from getNowPlayingText, falling back to the
                        // listening-to string with the app title.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            String shareMessage = ((nowPlayingText.length() == 0) ? getString(R.string.listening_to,
                                                                                              AppTitles.getTitle(this, fallbackTitleRes))
                                                                                  : nowPlayingText);
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                            shareMessage);
                        }
                        else
                        {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this,
                                           message,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this,
                                       message,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        boolean isLiveStream = audioItem.trackType.isLiveStream();
                        // The item is parked and dialog 3 is shown; onPrepareDialog then picks and
                        // starts the info loader.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and asks for playback once the download
            // completes, through a PendingIntent for a PLAY action.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) &&
                        audioItem.isCacheable() &&
                        (audioItem.trackType.isLiveStream() == false))
                    {
                        // Each PendingIntent gets a fresh request code, so separate requests do
                        // not replace one another.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent autoplayIntent = new Intent("com.gardedex.celinedionallsong.audio.action.PLAY",
                                                           null,
                                                           this,
                                                           AudioService.class);
                        // The play intent carries the track, player type, playlist id and manager
                        // prefix, so the service can play even if this activity is gone.
                        autoplayIntent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX",
                                                itemId);
                        autoplayIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE",
                                                0);
                        if (playlist != null)
                        {
                            autoplayIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_ID",
                                                    playlist.id);
                        }
                        autoplayIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio372350_PlaylistManager.getActionPrefix());
                        if ((title != null) && (title.isEmpty() == false))
                        {
                            autoplayIntent.putExtra("com.gardedex.celinedionallsong.extra.TITLE",
                                                    title);
                        }

                        // A second PendingIntent tells the service how to load the saved playlist
                        // file when it has no list.
                        Intent getPlaylistIntent = Audio372350_PlaylistManager.createLoadIntent(this,
                                                                                              "Audio372350_playlist.json");
                        autoplayIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this,
                                                                         RequestCodes.next(),
                                                                         getPlaylistIntent,
                                                                         0));

                        PendingIntent autoplayIntentPending = PendingIntent.getService(this,
                                                                                       requestCode,
                                                                                       autoplayIntent,
                                                                                       0);
                        if (autoplayIntentPending != null)
                        {
                            // A bound cache service queues the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.uri,
                                                                  false,
                                                                  true,
                                                                  autoplayIntentPending);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.gardedex.celinedionallsong.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI",
                                                        audioItem.uri);
                                downloadIntent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY",
                                                        true);
                                downloadIntent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY_INTENT",
                                                        autoplayIntentPending);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this,
                                           message,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download with no autoplay, using the bound service or a DOWNLOAD intent.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) &&
                        audioItem.isCacheable() &&
                        (audioItem.trackType.isLiveStream() == false))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.gardedex.celinedionallsong.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI",
                                                    audioItem.uri);
                            downloadIntent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY",
                                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        String fromUri = audioItem.uri;
                        audioCacheService.cancelDownload(fromUri);
                    }
                }
                break;

            case 14:
                // Groups 14 and 15 both play the chosen track.
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if ((audioService != null) && (playlist != null))
                {
                    // Pause acts only when the service holds this playlist and the chosen track is
                    // its current one.
                    boolean sameList = ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) &&
                                        playlist.isCurrentIndex(itemId));
                    if (sameList)
                    {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null))
                {
                    // Stop uses the same test as pause.
                    boolean sameList = ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) &&
                                        playlist.isCurrentIndex(itemId));
                    if (sameList)
                    {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                                       null,
                                                       this,
                                                       audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    // Rewinding the current track seeks the service to 0 and resets the stored
                    // progress; any other track only has its stored progress reset, and only with
                    // a bound cache service.
                    boolean sameList = ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) &&
                                        playlist.isCurrentIndex(itemId));
                    boolean listChanged = false;
                    if (sameList)
                    {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        listChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        listChanged = true;
                    }

                    // The list is redrawn only if something was reset.
                    if (listChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Deletes the cached copy directly, or by a DELETE intent when the cache
                        // service is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.gardedex.celinedionallsong.AudioCache.action.DELETE",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            deleteIntent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI",
                                                  audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /** Request Manifest.permission.WRITE_EXTERNAL_STORAGE permission */
    private void ensureStoragePermission(int requestCode,
                                         int trackIndex)
    {
        // The request is stored first because the answer to a permission prompt arrives later in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                                permission);

        // Without the permission, a rationale dialog comes first when the system suggests one;
        // either way the request code doubles as the permission request code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                                  permission);
            if (explain)
            {
                DialogInterface.OnClickListener positiveFunction = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used because the dialog outlives this call.
                                ActivityCompat.requestPermissions(Audio372350.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                break;

                            default:
                                // Any other button clears the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener negativeFunction = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  positiveFunction,
                                  negativeFunction);
            }
            else
            {
                ActivityCompat.requestPermissions(Audio372350.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            // permission has been granted
            switch (requestCode)
            {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm.
            case 1:
                setAsSound(trackIndex,
                           RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex,
                           RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex,
                           RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // After acting at once, the pending request is cleared.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a message with OK and Cancel; both buttons get the same click listener, which tells
     * them apart by the button constant, and a back-press cancel goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveFunction,
                                   DialogInterface.OnCancelListener negativeFunction)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, positiveFunction);
        dialogBuilder.setNegativeButton(android.R.string.cancel, positiveFunction);
        dialogBuilder.setOnCancelListener(negativeFunction);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Finishes a storage-permission request by setting the sound for the stored track; the pending
     * request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // grantResults can be empty when the request is interrupted, so its length is checked
            // before reading the first entry.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingTrackIndex,
                           RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingTrackIndex,
                           RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(pendingTrackIndex,
                           RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode,
                                             permissions,
                                             grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow modifying system settings; OK opens the system screen for this app
     * with request code 50, and onActivityResult resumes from there.
     */
    private void ensureWriteSettingsPermission(int requestCode,
                                               int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener positiveFunction = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data uri names this app's package so the settings screen opens for
                        // this app.
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        String uriString = "package:com.gardedex.celinedionallsong";
                        Uri uri = Uri.parse(uriString);
                        writeSettingsIntent.setData(uri);
                        startActivityForResult(writeSettingsIntent,
                                               50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            };

        DialogInterface.OnCancelListener negativeFunction = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          positiveFunction,
                          negativeFunction);
    }

    /**
     * Before Android 6.0 (API 23) there is no per-app write-settings grant, so the method returns
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Receives a loader result, clears the loader state at once, then on the handler's thread
     * closes the progress dialog, fills the dialog texts and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final LoadResult result)
    {
        loadingTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);

                        // == compares references, so this branch handles null and the object
                        // LoadResult.empty() returns; only the title is shown and the stream block
                        // is empty.
                        if ((result == null) ||
                            (result == LoadResult.empty()))
                        {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            // A non-zero stream status counts as online.
                            boolean isOnline = result.streamStatus != 0;

                            String lineSeparator = System.getProperty("line.separator");
                            // Example: title "A" with song title "B" gives "A", two line
                            // separators, then "B"; an empty song title leaves just "A".
                            if (result.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = audioItem.title +
                                                 lineSeparator +
                                                 lineSeparator +
                                                 result.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = audioItem.title;
                            }

                            // The stream block has five lines: online status, current and unique
                            // listeners, peak, maximum and bitrate.
                            trackInfoShoutcast = getString((isOnline == true) ? R.string.metadata_status_online
                                                                              : R.string.metadata_status_offline) + lineSeparator +
                                                 getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                                 getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                                 getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                                 getString(R.string.metadata_bitrate, result.bitrate);
                        }

                        // Artist, album and year are emptied so onPrepareDialog hides those
                        // sections.
                        trackInfoArtist = "";

                        trackInfoAlbum = "";

                        trackInfoYear = "";

                        trackInfoDescription = audioItem.description;

                        // A new result always opens at the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        hasNewStreamUri(audioItem.uri);
                    }
                });
        }
    }

    /**
     * True for a non-null uri different from lastBadStreamUri; when that field is null any
     * non-null uri counts as new.
     */
    private boolean hasNewStreamUri(String uri)
    {
        return ((uri != null) && (uri.equals(lastBadStreamUri) == false));
    }

    /**
     * Creates the managed dialogs: 2 is the track-info view and 3 the indeterminate progress shown
     * while fetching; their content is filled in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                                                 null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                            int which)
                        {
                            // Closing the dialog clears the flag, so it is not saved as open.
                            showingTrackInfo = false;
                        }
                    });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
            }
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the loader and removes the dialog,
                        // so the next showDialog(3) builds a new one.
                        if (loadingTask != null)
                        {
                            loadingTask.cancel(true);

                            loadingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the track-info fields, or for dialog 3 starts the loader suited to
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id,
                              dialog);

        switch (id)
        {
        case 2:
            // The dialog is filled only while the flag is set and its view exists.
            if ((showingTrackInfo == true) && (trackInfoView != null))
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if ((trackInfoTitle != null) &&
                        (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        // An empty or null title shows the no-title text.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (heading, divider, text) is hidden as a group when its value is
                // null or empty and shown with the text otherwise; the same pattern follows for
                // album, year, stream details and description.
                View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView detailTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) ||
                    (trackInfoArtist.length() <= 0))
                {
                    if (headingTextView != null)
                    {
                        headingTextView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (detailTextView != null)
                    {
                        detailTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (headingTextView != null)
                    {
                        headingTextView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (detailTextView != null)
                    {
                        detailTextView.setText(trackInfoArtist);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                detailTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) ||
                    (trackInfoAlbum.length() <= 0))
                {
                    if (headingTextView != null)
                    {
                        headingTextView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (detailTextView != null)
                    {
                        detailTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (headingTextView != null)
                    {
                        headingTextView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (detailTextView != null)
                    {
                        detailTextView.setText(trackInfoAlbum);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                detailTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) ||
                    (trackInfoYear.length() <= 0))
                {
                    if (headingTextView != null)
                    {
                        headingTextView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (detailTextView != null)
                    {
                        detailTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (headingTextView != null)
                    {
                        headingTextView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (detailTextView != null)
                    {
                        detailTextView.setText(trackInfoYear);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                detailTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) ||
                    (trackInfoShoutcast.length() <= 0))
                {
                    if (headingTextView != null)
                    {
                        headingTextView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (detailTextView != null)
                    {
                        detailTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (headingTextView != null)
                    {
                        headingTextView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (detailTextView != null)
                    {
                        detailTextView.setText(trackInfoShoutcast);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                detailTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) ||
                    (trackInfoDescription.length() <= 0))
                {
                    if (headingTextView != null)
                    {
                        headingTextView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (detailTextView != null)
                    {
                        detailTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (headingTextView != null)
                    {
                        headingTextView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (detailTextView != null)
                    {
                        detailTextView.setText(trackInfoDescription);
                        detailTextView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting defers the scroll until after layout, when the content
                            // height is known.
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0,
                                                            trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
            }
            break;

        case 3:
            // Without a pending item the failure runnable is posted instead.
            if (pendingItem != null)
            {
                AudioItem audioItem = pendingItem;
                if (audioItem.trackType.isLiveStream())
                {
                    // A live stream that already failed skips the network and shows the title-only
                    // result at once.
                    if (hasNewStreamUri(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        Audio372350StreamInfoCallback callback = new Audio372350StreamInfoCallback(this, audioItem);

                        StreamInfoLoader streamTask = new StreamInfoLoader(callback);
                        loadingTask = streamTask;
                        // The stream address is passed as the loader's only argument.
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem,
                                      LoadResult.empty());
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    Audio372350TrackInfoCallback callback = new Audio372350TrackInfoCallback(this, audioItem);

                    // Items inside the app's assets are read through a file descriptor; others go
                    // to the URL loader.
                    if (audioItem.isAsset())
                    {
                        AssetInfoLoader assetTask = new AssetInfoLoader(callback);
                        loadingTask = assetTask;
                        try
                        {
                            String filename = audioItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = (((folder != null) && ("".equals(folder) == false)) ? folder + "/" + filename
                                                                                              : filename);

                            // openFd throws IOException for a missing asset and for one stored
                            // compressed, which leads to the fallback below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException exception)
                        {
                            exception.printStackTrace();

                            // The loader state is cleared before the fallback runs, so the cancel
                            // listener sees no task.
                            loadingTask = null;
                            pendingItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio372350TrackInfoFallback(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        UrlInfoLoader urlTask = new UrlInfoLoader(callback);
                        loadingTask = urlTask;
                        urlTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio372350TrackInfoFailure(this));
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen; if access was granted and a
     * request is still waiting, the storage-permission step runs for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) &&
                    (pendingTrackIndex != -1))
                {
                    // retry the request now that settings may be written
                    ensureStoragePermission(pendingRequestCode,
                                            pendingTrackIndex);
                }
            }
            else
            {
                // Still no access, so the waiting request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as capable; otherwise any phone type other than NONE
        // does.
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks storage, playlist, index, stream type and phone capability in turn, then starts
     * SetRingtoneService with the item, folder and sound type; each failed check shows its own
     * message and stops.
     */
    private void setAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        boolean accessible = Environment.MEDIA_MOUNTED.equals(state);

        if (accessible)
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                // An index outside the playlist leaves the item null and leads to the
                // could-not-get-item message.
                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null)
                {
                    // Live streams cannot become a sound; the message names the sound type.
                    if (audioItem.trackType.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                                                   getRingtoneTypeName(type));
                        Toast.makeText(this,
                                       message,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a phone; notification and alarm sounds do not.
                    if ((isPhoneCapable() == false) && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this,
                                       message,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.gardedex.celinedionallsong.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);

                    intent.putExtra("com.gardedex.celinedionallsong.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);

                    intent.putExtra("com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                    startService(intent);
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this,
                                   message,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this,
                               message,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       getRingtoneTypeName(type));
            Toast.makeText(this,
                           message,
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Builds the share line: title with album, year and artist in parentheses, then the uri if
     * shareable, or just the uri when there is no title, all wrapped in the listening-to string; a
     * null item or empty result gives "".
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";

        if (audioItem != null)
        {
            String trackText = "";
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0))
            {
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                // Example: title "T", album "A", year "Y", artist "R" gives "T (A, Y, R)"; only
                // the artist gives "T (R)"; none of them gives "T".
                if ((hasAlbum == true) || (hasYear == true) || (hasArtist == true))
                {
                    trackText = title + " (";
                    if (hasAlbum == true)
                    {
                        trackText += album;
                        if (hasYear == true)
                        {
                            trackText += ", " + year;
                        }
                        if (hasArtist == true)
                        {
                            trackText += ", " + artist;
                        }
                    }
                    else if (hasYear == true)
                    {
                        trackText += year;
                        if (hasArtist == true)
                        {
                            trackText += ", " + artist;
                        }
                    }
                    else if (hasArtist == true)
                    {
                        trackText += artist;
                    }

                    trackText += ")";
                }
                else
                {
                    trackText = title;
                }

                // The uri is appended only on the titled path.
                if (audioItem.shouldShareUri() == true)
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }

                    trackText += audioItem.uri;
                }
            }
            else
            {
                // Without a title the uri stands in, when it is not empty.
                String filename = audioItem.uri;
                if ((filename != null) && (filename.length() > 0))
                {
                    trackText = audioItem.uri;
                }
            }

            nowPlayingText = trackText;
        }

        // An empty text stays empty so callers can fall back to the app title.
        nowPlayingText = nowPlayingText.length() == 0 ? nowPlayingText : getString(R.string.listening_to,
                                nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Handles the music-control buttons: play, pause and stop go to the service; prev and next go
     * to the service only when it holds this playlist and otherwise move the local index; shuffle
     * toggles and repeat cycles.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
            default:
                break;

            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());

                    // Play resumes at the playlist's current index, or 0 without a playlist.
                    int currentIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX",
                                         currentIndex);
                    audioIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE",
                                         0);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case R.id.prev:
                {
                    boolean isPlaying = isPlayingThisPlaylist();
                    if (isPlaying)
                    {
                        Intent audioIntent = new Intent(audioService.getPreviousAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                        startService(audioIntent);
                    }
                    else if (playlist != null)
                    {
                        // When the service is on another playlist, only the local selection moves
                        // and the list is redrawn.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this,
                                       message,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                {
                    boolean isPlaying = isPlayingThisPlaylist();
                    if (isPlaying)
                    {
                        Intent audioIntent = new Intent(audioService.getNextAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                        startService(audioIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this,
                                       message,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                {
                    // Every order other than SEQUENTIAL is treated as on, so the next tap turns
                    // shuffle off.
                    if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                                       getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                                       getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view, or records the request when there is no menu
     * item yet.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and repaints the control bar: when the service holds this
     * playlist it shows duration, position, title and play state and starts the progress updater;
     * otherwise it resets everything to the idle no-track state.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean isPlaying = ((audioService != null) &&
                                 (isPlayingThisPlaylist() == true));
            if (isPlaying)
            {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched when the view was reset (playTrack and onStop null it),
                    // when no title is stored, or when the no-track text is shown.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int progress = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        setTotalTime(TimeFormat.format(total));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying() == true)
                    {
                        // Starts the once-per-second updater while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the time label follows the drag either way.
                        if ((fromUser) && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            String timeText = TimeFormat.format(progress);
                            setCurrentTime(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                setPlayingState(audioService.isPlaying());
                return;
            }

            // Not playing this playlist: disable seeking, reset times and title, stop blinking and
            // redraw the rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayingState(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved list from the JSON file, accepting a copy no older than
     * maxAgeMillis; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.gardedex.celinedionallsong.Audio372350.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio372350_PlaylistManager.class);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME",
                        "Audio372350_playlist.json");
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);

        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static and asks it to write the JSON
     * file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.gardedex.celinedionallsong.Audio372350.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio372350_PlaylistManager.class);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME",
                        "Audio372350_playlist.json");

        // The static must be set before the service starts so the save finds the list.
        Audio372350_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void setPlayingState(boolean isPlaying)
    {
        // The pause button shows only while playing this playlist; in every other case the play
        // button shows, so exactly one of the two is visible when both exist.
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the accent and keeps its drawable; SEQUENTIAL and any other
     * order reset the drawable and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistOrder)
    {
        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
        {
            switch (playlistOrder)
            {
            case SEQUENTIAL:
                shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImageView.setColorFilter(inactiveColor,
                                                PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleImageView.setColorFilter(accentColor,
                                                PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImageView.setColorFilter(inactiveColor,
                                                PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon in the accent, ALL_TRACKS uses the plain repeat
     * icon in the accent, and OFF uses the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            switch (repeatMode)
            {
            case OFF:
                repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(inactiveColor,
                                               PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImageView.setColorFilter(accentColor,
                                               PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(ThemeAttrs.resolveColor(this,
                                                                   R.attr.colorPrimary));
                repeatImageView.setColorFilter(accentColor,
                                               PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(inactiveColor,
                                               PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this,
                                             "",
                                             Toast.LENGTH_SHORT);
            }

            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The view is looked up lazily on first use and kept afterwards.
     */
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons still see the
     * latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Nothing happens before the current-time view has been looked up.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the cache path for
     * that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return ((audioCacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(audioCacheService.getCachePath(fileName)).exists());
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected in it when the service plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is done unless both the service and the new playlist exist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist savedPlaylist = audioService.getPlaylist();
            if (savedPlaylist != null)
            {
                Playlist.prepareComparison();
                // When the service's list differs from the activity's, it must still be the same
                // playlist by id, or the hand-off is skipped entirely.
                if (savedPlaylist.isEqualTo(playlist) == false)
                {
                    if (savedPlaylist.isSamePlaylist(newPlaylist) == false)
                    {
                        return;
                    }

                    // The service list's index is kept when it points at the item the service is
                    // playing; otherwise the item is searched for in the new list, first as an
                    // item and then by uri.
                    int trackIndex = savedPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                        (AudioItem.areSame(savedPlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                            {
                                // Example: the service plays a track whose uri now sits at
                                // position 5 in the new list, so index 5 becomes current.
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied onto the new list so rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            // The new list always reaches the service, also when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Analytics category for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Left empty, so leaving by the home key does nothing extra here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Listens for the ringtone service's result actions registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            if (!"com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.gardedex.celinedionallsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded list replaces the activity's list, a
     * missing file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.gardedex.celinedionallsong.Audio372350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old playlist.
                boolean updatePlayer = ((audioService != null) &&
                                        ((audioService.getPlaylist() == null) ||
                                         audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes override whatever order and repeat the file held.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder newPlaylistOrder = getShuffleMode();
                // The manager returns the list through its static, not the broadcast.
                Playlist currentPlaylist = Audio372350_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.order = newPlaylistOrder;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A service paused on this list makes the time label blink.
                    if ((audioService != null) &&
                        isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.gardedex.celinedionallsong.Audio372350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.gardedex.celinedionallsong.Audio372350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updatePlayer = ((audioService != null) &&
                                        ((audioService.getPlaylist() == null) ||
                                         audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder newPlaylistOrder = getShuffleMode();
                Playlist currentPlaylist = Audio372350_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.order = newPlaylistOrder;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even if the manager had no list to hand back.
                stopRefreshAnimation();
            }
            else if ("com.gardedex.celinedionallsong.Audio372350.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the control bar from playback-service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // ignore broadcasts that don't concern this activity's playlist
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (playingThisPlaylist == false)
            {
                return;
            }

            // Each playback state sets the buttons, blink, seek bar and title, then the rows are
            // redrawn.
            if ("com.gardedex.celinedionallsong.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.gardedex.celinedionallsong.extra.STATE");
                intent.getIntExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the new title and the pause button and resets the position.
                case Preparing:
                    if (audioService != null)
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    setPlayingState(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    setPlayingState(false);
                    stopBlinking();

                    // On stop the title is cleared unless it already shows the no-track text.
                    if ((statusText != null) &&
                        (statusText.equals(getString(R.string.no_track)) == false))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    refreshPlaybackUi();
                    setPlayingState(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and starts the blink.
                case Paused:
                    setPlayingState(false);
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardedex.celinedionallsong.broadcast.POSITION_CHANGED".equals(action))
            {
                // Updates are skipped until the seek bar has been looked up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.gardedex.celinedionallsong.extra.SEEK_POSITION",
                                                      0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.gardedex.celinedionallsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // empty text shows "no track"; while stopped the title is cleared
                String trackText = intent.getStringExtra("com.gardedex.celinedionallsong.extra.NOW_PLAYING_TEXT");
                boolean needsText = ((trackText == null) || (trackText.length() == 0));
                if (needsText)
                {
                    trackText = getString(R.string.no_track);
                }
                else
                {
                    // Example: text "X" arrives while stopped and the title shows "Y", so the
                    // title is cleared; had it shown the no-track text, "X" would be set.
                    boolean isStopped = ((audioService != null) &&
                                         (audioService.getState() == AudioService.PlaybackState.Stopped));
                    if ((isStopped == true) &&
                        (statusText != null) &&
                        (statusText.equals(getString(R.string.no_track)) == false))
                    {
                        trackText = "";
                    }
                }

                setTrackTitle(trackText);
            }
            else if ("com.gardedex.celinedionallsong.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title text.
                String errorMessage = intent.getStringExtra("com.gardedex.celinedionallsong.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cache
     * files and the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before the task runs, since both callbacks dereference it.
         */
        Audio372350 audioActivity;

        /**
         * Redraws the rows only if the pass was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object booleanArgument)
        {
            Boolean updateListView = (Boolean) booleanArgument;

            if ((isCancelled() == false) &&
                (updateListView == true) &&
                (audioActivity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist off the main thread and corrects each tracked item's cache flag and
         * state against the files on disk and the service's playback; it returns whether the rows
         * need redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // true when the list view needs to be refreshed
            Playlist playlist = audioActivity.playlist;
            boolean updateListView = false;

            if ((playlist != null) && (audioActivity.audioCacheService != null))
            {
                // Connectivity is read once per pass.
                boolean wifiConnected = ConnectivityUtil.isWifiConnected();
                boolean networkAvailable = ConnectivityUtil.isNetworkAvailable();
                if (audioActivity.audioService != null)
                {
                    // Here isPlaying means the service holds this playlist, not that audio is
                    // running.
                    boolean isPlaying = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                    // The empty item stands in when the service is on another list, so no row
                    // matches as current.
                    AudioItem currentAudioItem = ((isPlaying) ? audioActivity.audioService.getCurrentItem()
                                                              : AudioItem.empty());
                    int size = audioActivity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; ((i < size) && (isCancelled() == false)); i++)
                    {
                        AudioItem audioItem = audioActivity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String fromUri = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentAudioItem);

                        if (audioActivity.audioCacheService.isTracked(fromUri))
                        {
                            CacheItem cacheItem = audioActivity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.cached == true)
                            {
                                // A flagged item keeps its flag only on Wi-Fi with its file
                                // present; otherwise the flag is cleared.
                                boolean cachedFileExists = ((wifiConnected == true) &&
                                                            audioActivity.isCachedFileAvailable(cacheItem.fileName));
                                if (cachedFileExists == false)
                                {
                                    audioActivity.audioCacheService.setFlag(fromUri, false);
                                    updateListView = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded but unflagged item becomes flagged when its file is
                                // found, and reverts to NONE otherwise.
                                boolean cachedFileExists = ((wifiConnected == true) &&
                                                            audioActivity.isCachedFileAvailable(cacheItem.fileName));
                                if (cachedFileExists)
                                {
                                    audioActivity.audioCacheService.setFlag(fromUri, true);
                                }
                                else
                                {
                                    audioActivity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                updateListView = true;
                            }

                            CacheItem.CacheState cachedItemState = cacheItem.state;
                            // Queued items start downloading once a network is available, if
                            // cacheable and not live.
                            if ((networkAvailable == true) && (cachedItemState == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isCacheable() && (audioItem.trackType.isLiveStream() == false))
                                {
                                    audioActivity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if (((cachedItemState == CacheItem.CacheState.PLAYING) ||
                                      (cachedItemState == CacheItem.CacheState.STREAMING)) &&
                                     ((isPlaying == false) || (isCurrentItem == false)))
                            {
                                // Items still marked playing or streaming that are not the
                                // service's current item are set to STOPPED.
                                audioActivity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                updateListView = true;
                            }
                        }

                        // The current item gets STREAMING, PLAYING or PAUSED from the service; in
                        // any other state it is skipped without changing the redraw flag.
                        if ((isPlaying == true) && (isCurrentItem == true))
                        {
                            if (audioActivity.audioService.isPlaying())
                            {
                                if (audioActivity.audioService.isStreaming())
                                {
                                    audioActivity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    audioActivity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else
                            {
                                if (audioActivity.audioService.isPaused() == false)
                                {
                                    continue;
                                }
                                audioActivity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            }
                            updateListView = true;
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run.
                    int size = audioActivity.playlist.size();
                    for (int i = 0; ((i < size) && (isCancelled() == false)); i++)
                    {
                        AudioItem audioItem = audioActivity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String fromUri = audioItem.uri;

                        if (audioActivity.audioCacheService.isTracked(fromUri))
                        {
                            CacheItem cacheItem = audioActivity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.cached == true)
                            {
                                boolean cachedFileExists = ((wifiConnected == true) &&
                                                            audioActivity.isCachedFileAvailable(cacheItem.fileName));
                                if (cachedFileExists)
                                {
                                    // A flagged file that still exists needs no change.
                                    continue;
                                }
                                audioActivity.audioCacheService.setFlag(fromUri, false);
                            }
                            else
                            {
                                // Unflagged items other than DOWNLOADED are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                boolean cachedFileExists = ((wifiConnected == true) &&
                                                            audioActivity.isCachedFileAvailable(cacheItem.fileName));
                                if (cachedFileExists)
                                {
                                    audioActivity.audioCacheService.setFlag(fromUri, true);
                                }
                                else
                                {
                                    audioActivity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            updateListView = true;
                        }
                    }
                }
            }
            else if (audioActivity.playlist != null)
            {
                AudioCacheService audioCacheService = audioActivity.audioCacheService;
            }

            // The boxed result goes to onPostExecute, which unboxes it.
            return new Boolean(updateListView);
        }

        /**
         * After cancel, AsyncTask calls this instead of onPostExecute, so no redraw happens.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }
}
