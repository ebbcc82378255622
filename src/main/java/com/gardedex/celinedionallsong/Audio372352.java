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

import com.gardedex.celinedionallsong.AudioService.PlaybackState;
import com.gardedex.celinedionallsong.CacheItem.CacheState;
import com.gardedex.celinedionallsong.Playlist.PlaylistOrder;
import com.gardedex.celinedionallsong.Playlist.PlaylistSource;
import com.gardedex.celinedionallsong.Playlist.PlaylistTrigger;
import com.gardedex.celinedionallsong.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself as the click, row-selection and row context-menu listener when it
 * builds the PlaylistAdapter, so row taps arrive in onTrackSelected and long presses arrive in
 * onCreateTrackContextMenu.
 */
public class Audio372352 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The state that the blinkHelper runnable applies on its next tick. It flips after each tick,
     * so the current-time text alternates between visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * These two fields carry the menu group (1 ringtone, 2 notification, 3 alarm) and the row
     * index across the permission dialogs and the system settings screen. A value of -1 means no
     * request is pending, and every outcome resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestExtra = -1;

    private static final String AUDIO_PREFS_NAME = "com.gardedex.celinedionallsong.AudioActivity";

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * it in or starts its work each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;
    private CacheRefreshTask cacheUpdateTask;
    private Toast toast = null;

    /**
     * The starting tint for the controls. applyToolbarColors replaces it when a toolbar theme
     * resolves or a swatch color arrives. The primary color tints play, pause, previous, next and
     * the time and title texts. The secondary color tints the shuffle and repeat indicators while
     * those modes are off.
     */
    private int primaryColor = -536870913;
    private int swatchColor;
    private int secondaryColor = -536870913;

    /**
     * Set only in playerConnection once the bind completes, and cleared in onDestroy. Almost every
     * method checks it for null, because a button tap can come before the bind finishes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The pending flag is raised before bindService is called, so a second onStart before
     * onServiceConnected does not bind twice. onStop unbinds when either flag is set.
     */
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    private boolean serviceBindingPending = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    private static boolean displayEnabled = true;
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is used once, by onServiceConnected or by refreshPlaylistAdapter, whichever first runs
     * with both a playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, track 0 starts on the same conditions as autoPlayTrackIndex. onCreate sets it
     * false, and each consumer clears it after use.
     */
    private boolean autoPlayFirst;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True while the track info dialog is up. It is saved with the instance state so that a
     * recreated activity knows the dialog was open, and it also stops onCreate from asking for a
     * one-day maximum playlist age.
     */
    boolean showingTrackInfo;
    private String statusText;
    private View trackInfoView;

    /**
     * Whether the options menu keeps its refresh item. It is set only when the playlist is
     * expandable, either in onCreate or from the restored bundle.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;

    /**
     * The scroll offset of the track info dialog. It is read from the live view when the state is
     * saved, and onPrepareDialog reapplies it after the description is laid out.
     */
    int trackInfoScrollY;

    private boolean retainingInstance;
    /**
     * A string resource id for the fallback share text. It stays -1 until onCreate fills in the
     * default title resource.
     */
    int shareTitleResId = -1;

    /**
     * Views looked up lazily and cached. onStop clears trackTitleView and seekBar, so the next
     * updatePlayerUi or setTrackTitle looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls and wires their listeners, restores any saved state, then picks how
     * the playlist arrives. If the manager service is already busy, it waits for that service's
     * broadcast. If the playlist is expandable, it asks the manager to load the saved file.
     * Otherwise it builds the list at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio372352_activity_title);

        // The controls layout is inflated through a ViewStub. If inflation yields no view, the
        // stub is hidden so it takes no space.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout instead of taking
            // a new one.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        // findViewById is not null-checked here, so the layout must contain the recycler.
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareTitleResId == -1) {
            shareTitleResId = AppTitles.getDefaultTitleRes(this);
        }

        // Set when a metadata fetch was in progress when the state was saved. Together with
        // showingTrackInfo, it decides whether the load request below asks for a one-day maximum
        // age or for 0.
        boolean autoLoadPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState character for
            // character, or the values come back null, false or 0.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                autoLoadPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title shown is put back at once, so the title area does not flash empty
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When an earlier instance already started a load or expansion, this instance sends no
        // request of its own. It waits for the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // instead.
        boolean refreshing = Audio372352_PlaylistManager.isLoadingOrExpanding(this);
        if (refreshing == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio372352_track_types, R.array.Audio372352_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                boolean autoRefresh = false;
                if (showingTrackInfo == false && autoLoadPlaylist == false) {
                    autoRefresh = true;
                }

                // Example: a fresh launch with no saved state sends DateUtils.DAY_IN_MILLIS. A
                // recreation with the track info dialog open, or with a pending metadata item,
                // sends 0.
                loadPlaylist(autoRefresh ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // The list is built synchronously from the files, titles, descriptions and
                // track-type arrays, and takes the saved shuffle and repeat settings. The id
                // string is the same one expandPlaylist gives its builder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio372352/playlist_840216_750743_372352";
                Playlist.PlaylistBuilder resourceBuilder = builder
                    .fromResources(this, R.array.Audio372352_track_files,
                        R.array.Audio372352_track_titles, R.array.Audio372352_track_descriptions,
                        R.array.Audio372352_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // This creates the adapter now. Any autoplay still waits for the service
                // connection, because audioService is null at this point on a first launch.
                refreshPlaylistAdapter();
            }
        }
        else {
            // With a saved bundle, playlistExpandable and needRefreshAction were already restored
            // above, so they are computed fresh only on a first launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio372352_track_types, R.array.Audio372352_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Check for a playlist refresh job that is already in progress.
            boolean expanding = Audio372352_PlaylistManager.isExpanding(this);
            // A running expansion is shown with the progress animation. If the menu does not exist
            // yet, startRefreshAnimation only records the request.
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Get the display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 means no swatch color yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Computes the primary color, either the swatch color passed in or the theme's control color,
     * and a secondary color derived from it. It then tints every transport control. Any value
     * other than -1 is used directly as the primary. The shuffle and repeat indicators get the
     * secondary color here, and updateShuffleIndicator and updateRepeatIndicator later retint them
     * according to the mode.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeAttrs.getControlColor(ThemeAttrs.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = swatchColor;
        }
        // The secondary color falls back to the primary when the toolbar theme attribute resolves
        // to 0.
        secondaryColor = primaryColor;

        int toolbarSecondaryTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarSecondaryTheme != 0) {
            Context secondaryContext = ThemeAttrs.createThemedContext(this, toolbarSecondaryTheme);
            secondaryColor = ThemeAttrs.getSecondaryControlColor(secondaryContext, primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * The controls take the swatch's dominant color as their background, and their foregrounds are
     * tinted with the text color paired with that swatch. A dominant color of -1 leaves the
     * background as it was, and a text color of -1 makes applyToolbarColors fall back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchDominantColor, int swatchCompatTextColor) {
        if (swatchDominantColor != -1) {
            swatchColor = swatchDominantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(swatchCompatTextColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * On connection, this decides which playlist wins. If the service has no list or an empty one,
     * it receives this activity's list. If it holds the same playlist, the activity adopts the
     * service's instance, so the current index and state set by the service show in the rows. If
     * it holds a different list, that list is left alone. Pending autoplay requests run after
     * that.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service runs in the same process, so the binder holds a direct reference to it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder only holds a reference to the service, and that reference can be empty.
            // audioService may therefore stay null even though serviceBound becomes true.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // When the service is paused on this activity's playlist, the blinking current-time
            // text shows the paused state right after binding.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service gets this activity's list without starting playback, because
                // playOnLoad is false and the start position is 0.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track index takes precedence over autoPlayFirst. Both are cleared,
                // so a later rebind does not start the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are refreshed from the stored preferences rather than from the
            // service's playlist.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its old reference until onDestroy,
            // and the next onStart binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service runs in the same process, so the binder holds a direct reference to it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            // The service is given the shared file name through changeFile first. The file for
            // this activity is then merged through loadAndMerge, in that order.
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio372352_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            cacheApi = null;
        }
    };

    /**
     * Reads the player type, binds both services and registers the three local receivers. Each
     * receiver is registered only when its field is null, which onStop resets, so a repeated
     * onStart cannot register it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBindingPending == false) {
            // We need to bind to the Audio Service if it isn't bound already.
            serviceBindingPending = true;
            Intent serviceIntent = new Intent("com.gardedex.celinedionallsong.audio.action.START", null,
                this, AudioService.class);
            serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard. onStop unbinds it, also
        // without a guard, so the two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.gardedex.celinedionallsong.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.gardedex.celinedionallsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.gardedex.celinedionallsong.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.gardedex.celinedionallsong.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.gardedex.celinedionallsong.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.gardedex.celinedionallsong.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // If no service reference is held yet, this resets the controls to the idle "no track"
        // state. playerConnection calls it again once the bind completes.
        updatePlayerUi();
    }

    /**
     * On coming back from the stopped state with an expandable playlist, this acts on the
     * manager's status. EXPANDED starts a new expansion, and SAVED reloads the saved file with a
     * one-day maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio372352_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is written every time the activity leaves the foreground.
        // refreshPlaylistAdapter reads it back.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
     * drops cached views, so nothing touches this activity while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Audio372352_PlaylistManager.isSavingOrExpanding(this) == false) {
                // Auto-save the playlist.
                savePlaylist();
            }
        }

        // cancel(true) also interrupts the background thread if it is running.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // the player connection is released only when a bind was started.
        if (serviceBound || serviceBindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingPending = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        cacheService = null;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes the next updatePlayerUi and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch and drops the pending item and service reference before the
     * superclass finishes destroying the activity.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372352_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records that the activity is being recreated for a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The pending item is written only when present,
     * which makes its absence restore as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", Audio372352.this.lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an empty playlist that carries only the id, order, repeat mode and
     * activity class, through the static setCurrentPlaylist. It then sends EXPAND with the
     * resource array ids and the save file name. The finished list comes back as a
     * PLAYLIST_EXPANDED broadcast, which stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio372352_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio372352/playlist_840216_750743_372352";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The playlist travels through a static setter rather than the intent, so it must be set
        // before startService.
        Audio372352_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio372352_track_files);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio372352_track_titles);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio372352_track_descriptions);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio372352_track_types);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME",
            "Audio372352_playlist.json");
        // This asks the manager to write the expanded list to the same JSON file that loadPlaylist
        // and savePlaylist use.
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the saved position and handles pending autoplay. A requested track plays only if the service
     * is stopped, or is paused on a different playlist. The request is consumed either way, so it
     * never fires later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    Audio372352.this.playlist, R.layout.audio_list_row_audio372352));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(Audio372352.this.playlist);
            }
        }

        // Start at the point the user was at previously.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // "listIndex" is written by saveListState. The default 0 scrolls a first-time list to
            // the top.
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With no service yet, the autoplay fields are left untouched, so onServiceConnected can
        // act on them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() == true ||
                        (audioService.isPaused() == true && samePlaylist == false)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is cleared even when playback did not start, for example when the
                // service was already playing.
                autoPlayTrackIndex = -1;
            }
            else {
                // This returns before reaching the reset below. autoPlayFirst is already false on
                // this path.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() == true ||
                        (audioService.isPaused() == true && samePlaylist == false)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for an item that is no longer bound, are
     * ignored.
     */
    @Override
    public final void onTrackSelected(int listPosition) {
        if (listPosition < 0) {
            return;
        }
        playTrack(listPosition);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then sends the whole playlist and the index to the service with
     * its play action. Nothing is sent when the adapter has no item for that position or there is
     * no service reference, though the cursor has still moved.
     */
    private void playTrack(int listPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(listPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(listPosition);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                Audio372352.this, audioService.getClass());
            serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX", listPosition);
            startService(serviceIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the connection was lost, the same play intent is used to bind again.
            // onServiceConnected then refreshes the UI instead of this method.
            if (serviceBound == false) {
                serviceBindingPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * These preferences hold the shuffle and repeat modes. They are a named file, apart from the
     * per-activity preferences that store the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the playlist and the indicator, and persists it
     * under "REPEAT_MODE", where getRepeatMode reads it first. The toast shows only for non-empty
     * text, so menu callers pass null to stay silent.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a getRepeatMode that runs right after sees the
                // new value.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the order on the activity's list and on the service's list. SHUFFLE also reshuffles
     * both, and the order is persisted under "PLAYLIST_MODE".
     */
    private void setPlaylistMode(PlaylistOrder playlistOrder, String toastText) {
        if (playlist != null) {
            playlist.order = playlistOrder;
            if (playlistOrder == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.order = playlistOrder;
            if (playlistOrder == PlaylistOrder.SHUFFLE) {
                // The service's list is not shuffled again when isIdenticalTo reports it matches
                // the activity's list, which was just shuffled above.
                if (playlist == null || serviceList.isIdenticalTo(playlist) == false) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistOrder);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins over the playlist and the service. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name. Example: after
     * setRepeatMode(ONE_TRACK), the file holds "ONE_TRACK" and ONE_TRACK is returned. With nothing
     * stored, the default name gives OFF.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode, for the "PLAYLIST_MODE" key. With nothing stored it returns
     * SEQUENTIAL.
     */
    private PlaylistOrder getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            return PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name()));
        }
        if (playlist != null) {
            return playlist.order;
        }
        if (audioService != null) {
            return audioService.getPlaylistOrder();
        }
        return PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row in the per-activity preferences. When a playlist exists,
     * it also stores the playlist's playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager reports -1 when no row is fully visible, for example a single row
            // taller than the screen, so 0 is stored instead.
            if (firstCompletelyVisibleIndex == -1) {
                firstCompletelyVisibleIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar as an action. The refresh item is kept only for
     * expandable playlists, and its reference is stored so startRefreshAnimation can swap in a
     * progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible == true) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before this menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any order
     * other than SEQUENTIAL checks "shuffle on", and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                PlaylistOrder playlistOrder = getPlaylistMode();
                MenuItem checkItem = shuffleSubmenu.findItem(
                    (playlistOrder == PlaylistOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int selectItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    selectItem = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectItem = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkItem = repeatSubmenu.findItem(selectItem);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave ret false are passed on to the superclass. The shuffle items apply their
     * mode first and are still passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistOrder.SEQUENTIAL, null);
            ret = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistOrder.SHUFFLE, null);
            ret = false;
            break;
        // The repeat items change nothing while there is no playlist, and they are passed to the
        // superclass instead.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            }
            else {
                ret = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else {
                ret = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else {
                ret = false;
            }
            break;
        // Builds the share text from the best source available. First comes the service's
        // now-playing text, unless it is the "no track" placeholder, plus the track URI when the
        // item allows it. Next comes the playlist's current item. Last comes a "listening to" line
        // with the app title. Example: a now-playing text of "Song" becomes the listening_to
        // string formatted with "Song".
        case R.id.share:
        {
            String shareText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String titleString = audioService.getNowPlayingText();
                if (titleString != null && titleString.length() > 0) {
                    // The placeholder title is not shared. Without it, shareText stays empty here
                    // and only the URI or the fallback can fill it.
                    if (!titleString.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleString);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used when no service track exists but the playlist has a current index.
                shareText = buildListeningText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppTitles.getTitle(this, shareTitleResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;
        }
        // The position is saved first because refreshPlaylistAdapter scrolls back to "listIndex"
        // when the expanded list arrives.
        case R.id.refresh:
            // Save current list position to restore when the updated playlist loads.
            saveListState();
            expandPlaylist();
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;
        // The stop action reaches the service through startService. Nothing happens while the
        // service reference is null.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            break;
        default:
            ret = false;
            break;
        }

        if (ret == false) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * True only when the service holds a list that isSamePlaylist matches with this activity's
     * list. Transport buttons and service broadcasts act only in that case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The menu group id encodes the action and the item id carries the row, and
     * onContextItemSelected decodes both. Rows outside the playlist get no menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int row) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(row) == false) {
            return;
        }
        AudioItem item = playlist.getItem(row);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(6, row, 0,
                R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is left out on devices that isPhoneCapable reports as having no phone
        // radio.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(1, row, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, row, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, row, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, row, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the menu group id and treats the item id as the playlist row. Items with id
     * -1, or groups not listed here, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // For the sound entries in groups 1 to 3, the write-settings permission comes first. If it
        // is already granted, the storage check runs next. Otherwise a dialog sends the user to
        // the system screen, and onActivityResult resumes with the stored type and row.
        case 1:
        {
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermissionThenSet(1, itemId);
                }
                else {
                    checkWriteSettingsThenSet(1, itemId);
                }
            }
            break;
        }
        case 2:
        {
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermissionThenSet(2, itemId);
                }
                else {
                    checkWriteSettingsThenSet(2, itemId);
                }
            }
            break;
        }
        case 3:
        {
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermissionThenSet(3, itemId);
                }
                else {
                    checkWriteSettingsThenSet(3, itemId);
                }
            }
            break;
        }
        // Shares the long-pressed row rather than the playing track. An item with no text falls
        // back to the app-title line.
        case 4:
        {
            if (shareMenuEnabled) {
                Intent shareIntent = null;
                if (playlist != null){
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String shareText = buildListeningText(selectedItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppTitles.getTitle(this, shareTitleResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        }
        case 6:
        {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.trackType.isLiveStream();
                    // The item is stored before showDialog, because onPrepareDialog reads
                    // pendingItem to choose and start the metadata loader.
                    pendingItem = selectedItem;
                    showDialog(DIALOG_GETTING_METADATA);
                }
            }
            break;
        }
        // Downloads a cacheable, non-live track and plays it once it is cached. A PendingIntent
        // for the service's play action carries the index, the playlist id, the manager prefix,
        // the title and a nested PendingIntent that reloads the playlist file. The cache service
        // gets it directly when bound, or through a DOWNLOAD intent when not.
        case 11:
        {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isCacheable() && selectedItem.trackType.isLiveStream() == false) {
                    // Each PendingIntent takes its own code from RequestCodes.next().
                    // PendingIntents are matched on request code and intent but not on extras, so
                    // with flags 0 a matching earlier one would be reused with its old extras.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String audioTitle = selectedItem.title;
                    Intent serviceIntent = new Intent("com.gardedex.celinedionallsong.audio.action.PLAY", null,
                            Audio372352.this, AudioService.class);
                    serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX", itemId);
                    serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio372352_PlaylistManager.getActionPrefix());
                    if (audioTitle != null && audioTitle.isEmpty() == false) {
                        serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.TITLE", audioTitle);
                    }
                    Intent audioLoadIntent = Audio372352_PlaylistManager.createLoadIntent(Audio372352.this,
                            "Audio372352_playlist.json");
                    serviceIntent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio372352.this, RequestCodes.next(),
                                    audioLoadIntent, 0));
                    PendingIntent startPlaybackIntent =
                            PendingIntent.getService(this, requestCode, serviceIntent, 0);
                    if (startPlaybackIntent != null) {
                        // A bound cache service is called directly. Otherwise the DOWNLOAD action
                        // starts the service with the same URI and autoplay intent as extras.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedItem.uri, false, true,
                                    startPlaybackIntent);
                        }
                        else {
                            Intent cacheIntent =
                                    new Intent("com.gardedex.celinedionallsong.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY_INTENT",
                                    startPlaybackIntent);
                            startService(cacheIntent);
                        }
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Queues a download without autoplay, by the same two routes as the entry above.
        case 12:
        {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isCacheable() && selectedItem.trackType.isLiveStream() == false) {
                    if (cacheService != null) {
                        cacheService.download(selectedItem.uri);
                    }
                    else {
                        Intent cacheIntent = new Intent("com.gardedex.celinedionallsong.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        }
        // Cancelling needs the bound service. It has no intent fallback.
        case 13:
        {
            if (playlist != null && cacheService != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        }
        case 14:
        {
            playTrack(itemId);
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case 15:
        {
            playTrack(itemId);
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;
        }
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing. On other rows they do nothing.
        case 16:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) == true) {
                audioService.startPosition = 0;
                audioService.setPlayOnLoad(false);
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    Audio372352.this, audioService.getClass());
                startService(intent);
            }
            break;
        case 17:
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) == true) {
                // Stop the playback service.
                audioService.startPosition = 0;
                audioService.setPlayOnLoad(false);
                Intent intent = new Intent(audioService.getStopAction(), null,
                    Audio372352.this, audioService.getClass());
                startService(intent);
            }
            break;
        // Restarts a row from 0. For the playing track it seeks the service and resets the stored
        // progress, and for any other row only the stored progress is reset. Rows are redrawn only
        // if something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean refresh = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) == true) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    audioService.seekTo(0);
                    refresh = true;
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(itemId), 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached copy, through the bound service when there is one, or through the
        // DELETE action otherwise.
        case 19:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(selectedItem.uri);
                    }
                    else {
                        Intent cacheIntent = new Intent("com.gardedex.celinedionallsong.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", selectedItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the type and row, then makes sure WRITE_EXTERNAL_STORAGE is granted. When it is, the
     * sound is set at once. Otherwise the request code is the type (1, 2 or 3), which
     * onRequestPermissionsResult maps back to a ringtone type. If Android asks for a rationale,
     * the request waits behind an OK/Cancel dialog.
     */
    private void checkStoragePermissionThenSet(final int type, final int position) {
        permissionRequestCode = type;
        permissionRequestExtra = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from the field when the button is clicked,
                            // not when the dialog was built.
                            ActivityCompat.requestPermissions(Audio372352.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionRequestExtra = -1;
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionRequestExtra = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new
                        DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestExtra = -1;
                        } };
                showMessageDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Maps the type to a RingtoneManager constant. Any type outside 1 to 3 does nothing
            // but still clears the stored request.
            switch (type) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            permissionRequestExtra = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types chosen in the context menu. The permission is
     * applied only if the first result is a grant, and an empty result array means the request was
     * cancelled. The stored request is cleared on every path, including codes that go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        permissionRequestExtra = -1;
    }

    /**
     * Shows an explanation, then opens the system write-settings screen for this package with
     * request code 50. onActivityResult checks the permission again when the user comes back.
     */
    private void checkWriteSettingsThenSet(final int type, final int position) {
        permissionRequestCode = type;
        permissionRequestExtra = position;
        // Ask the user to grant the write settings permission in the system settings screen.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() { @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the app's write settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gardedex.celinedionallsong"));
                        Audio372352.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestExtra = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionRequestExtra = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new
                DialogInterface.OnCancelListener() { @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestExtra = -1;
                } };
        showMessageDialog(message, clickListener, cancelListener);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * volatile makes a write from another thread visible to the UI thread. hasNewMetadata compares
     * a URI against this value.
     */
    volatile String lastBadStreamUri;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, so a recreated activity
     * can show the progress dialog again.
     */
    AudioItem pendingItem;
    /**
     * The running loader. It is kept so that dialog cancellation and onDestroy can cancel it.
     */
    MetadataTask metadataTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private AudioCacheApi cacheApi;

    /**
     * May be called from any thread. It clears the task references at once and then posts to a
     * handler that was created on the main thread when the activity was built, so the dialog work
     * runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() { @Override
                public void run() {
                removeDialog(DIALOG_GETTING_METADATA);
                // With no result, or with the LoadResult.empty() instance, only the item's title
                // is shown and the stream section stays empty.
                if (result == null || result == LoadResult.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else {
                    String newLine = System.getProperty("line.separator");
                    // Example: an item titled "Radio" with song title "Tune" shows "Radio", a
                    // blank line, then "Tune".
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Any non-zero streamStatus reads as online. The listener counts and the
                    // bitrate go on separate lines under that status.
                    trackInfoShoutcast =
                        getString(result.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, result.bitrate);
                }
                // These sections are emptied so that onPrepareDialog hides their headings.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                hasNewMetadata(item.uri);
            }});
        }
    }

    private boolean hasNewMetadata(String uriString) {
        return (uriString != null && uriString.equals(lastBadStreamUri) == false);
    }

    /**
     * The track info dialog keeps its inflated view in trackInfoView, for onPrepareDialog and
     * onSaveInstanceState. Both of its close paths clear showingTrackInfo. Cancelling the progress
     * dialog cancels the loader and removes the dialog, so the next showing builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
            }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
            }
            })
            .create();
            return dialog;
        case DIALOG_GETTING_METADATA:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                if (metadataTask != null) {
                    metadataTask.cancel(true);
                    metadataTask = null;
                    pendingItem = null;
                    removeDialog(DIALOG_GETTING_METADATA);
                }
            }
            });
            return dialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing. For track info it fills the sections and hides every heading, line
     * and text whose value is null or empty. For the progress dialog it starts the right loader
     * for pendingItem: a stream loader for live streams, an asset loader for bundled files, and a
     * URL loader for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Returns without filling anything if the flag is already cleared or the view was
            // never inflated.
            if (showingTrackInfo == false || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                }
                else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream details and description follow the same pattern. Each
            // one shows its heading, divider and text only when the value is non-empty.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistHeadingLine != null) {
                    artistHeadingLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistHeadingLine != null) {
                    artistHeadingLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumHeadingLine != null) {
                    albumHeadingLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumHeadingLine != null) {
                    albumHeadingLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearHeadingLine != null) {
                    yearHeadingLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearHeadingLine != null) {
                    yearHeadingLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastHeadingLine != null) {
                    shoutcastHeadingLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastHeadingLine != null) {
                    shoutcastHeadingLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionHeadingLine != null) {
                    descriptionHeadingLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the description is laid out,
                    // because scrolling before layout has no content height to scroll into.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionHeadingLine != null) {
                    descriptionHeadingLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_GETTING_METADATA:
            // With no pending item, for example after a cancellation, the failure runnable is
            // posted below instead of a loader.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream is queried only when hasNewMetadata reports that its URI
                    // differs from lastBadStreamUri. For the URI stored there, the dialog shows
                    // the item without stream details at once.
                    if (hasNewMetadata(item.uri)) {
                        pendingItem = item;
                        Audio372352StreamInfoCallback streamCallbacks = new Audio372352StreamInfoCallback(this, item);
                        StreamInfoLoader streamTask = new StreamInfoLoader(streamCallbacks);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingItem = item;
                Audio372352TrackInfoCallback callbacks = new Audio372352TrackInfoCallback(this, item);
                // For an asset, the playlist's folder, when it is neither null nor empty, is put
                // before the URI. Example: folder "music" and URI "a.mp3" open "music/a.mp3",
                // while an empty folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetInfoLoader assetTask = new AssetInfoLoader(callbacks);
                    metadataTask = assetTask;
                    try {
                        String location = item.uri;
                        String prefix = playlist != null ? playlist.folder : null;
                        String path = prefix != null && !"".equals(prefix) ? prefix + "/" + location : location;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the task references are cleared and the
                        // fallback runnable is posted instead.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio372352TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are loaded through their URI.
                UrlInfoLoader urlTask = new UrlInfoLoader(callbacks);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio372352TrackInfoFailure(this));
            }
            break;
        default:
            break;
        }
    }

    /**
     * A missing TelephonyManager is treated as phone-capable. Only PHONE_TYPE_NONE, which is what
     * Wi-Fi-only devices report, returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.gardedex.celinedionallsong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Checks that external storage is mounted, that the row holds an item, that the item is not a
     * live stream, and, for ringtones, that the device has a phone radio. It then hands the item,
     * the playlist folder and the type to SetRingtoneService. Every failed check shows a toast
     * naming the sound type and returns.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist currentPlaylist = Audio372352.this.playlist;
            AudioItem audioItem = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                else if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (isPhoneCapable() == false &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    // The service reports back through the RINGTONE_SET or ERROR broadcasts that
                    // SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.gardedex.celinedionallsong.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.gardedex.celinedionallsong.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Callers pass only the three RingtoneManager types used in this file. Any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Request code 50 is the return from the write-settings screen. The result code is not used,
     * because the permission is checked again directly. If it is now granted and a request is
     * stored, the storage step runs. Otherwise the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestExtra != -1) {
                        checkStoragePermissionThenSet(permissionRequestCode, permissionRequestExtra);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionRequestExtra = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns an empty string when the item has neither a title nor a URI, so callers can fall
     * back. Otherwise the text goes into the listening_to format. Example: title "Song", artist
     * "Band" and album "Live" give "Song (Band, Live)". Title "Song" with only an album "Live"
     * gives "Song (Live)".
     */
    private String buildListeningText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String titleString = audioItem.title;
            if (titleString != null && titleString.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Inside the brackets the parts appear in the order artist, album, year, separated
                // by commas, and missing parts are skipped.
                if (hasArtist || hasAlbum || hasYear) {
                    // Build a prettier output string.
                    shareText = titleString + " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                else {
                    shareText = titleString;
                }
                // The URI is added after a space only when the item allows sharing it.
                if (audioItem.shouldShareUri()) {
                    // Append the item's URI.
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
            else {
                // An item with no title is shared by its URI alone, which is never bracketed.
                String urlString = audioItem.uri;
                if (urlString != null && urlString.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        return shareText.length() == 0 ? shareText : getString(R.string.listening_to, shareText);
    }

    /**
     * Handles the transport buttons. Play and pause go to the service whatever playlist it holds.
     * Previous and next ask the service only when it plays this list. Otherwise they move the
     * local playlist cursor and redraw, and with no playlist they toast an error.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio372352.this, audioService.getClass());
                // Play resumes at the playlist's current index, or at 0 with no playlist, after
                // handing the playlist to the service.
                intent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    Audio372352.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    Audio372352.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                    Audio372352.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                    Audio372352.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(PlaylistTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than
            // the playlist's field.
            if (getPlaylistMode() == PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(PlaylistOrder.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(PlaylistOrder.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist. They reapply the stored order
     * and repeat mode, merge it with the service's playback, rebuild the adapter and refresh the
     * indicators. LOADED also saves and refreshes the player. EXPANDED stops the animation.
     * NOT_LOADED falls back to expansion. Among errors, only an expansion error stops the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist field is replaced, so the comparison uses the old
                // list. Because && binds tighter than ||, the update is skipped when there is no
                // service, or when the service holds a non-null list that is not this playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio372352_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    // mergePlaylist compares the service's list with the playlist field, which is
                    // why the field is assigned first.
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right away, with the stored modes applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt by expansion instead.
                expandPlaylist();
            }
            else if ("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio372352_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            }
            else if ("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored. A status name that is not a PlaylistStatus constant
                // makes valueOf throw.
                String statusString = intent.getStringExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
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

    // Carries the service's current track and state over to a newly loaded playlist.
    private void mergePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service's list does not match the
        // playlist field: if it is a different playlist, the method returns without touching the
        // service, and if it is the same playlist, the track the service is playing is located in
        // the new list and made current. The service's state is then copied over and the service
        // gets the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // The static prepareComparison step is called before isEqualTo runs.
                Playlist.prepareComparison();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The old index is trusted only when it is set and still points at the item
                    // the service is playing. Otherwise the playing item is searched for in the
                    // new list.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentPlaying = audioService.getCurrentItem();
                        if (currentPlaying != null) {
                            // Example: the item at old index 3 now sits at index 5, so indexOf
                            // returns 5. If neither the item nor its URI is found, the index stays
                            // -1 and the current index is left as it was.
                            currentIndex = newPlaylist.indexOf(currentPlaying);
                            if (currentIndex == -1) {
                                // Not found by item, so look for the URI.
                                currentIndex = newPlaylist.indexOfUri(currentPlaying.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state into the new list whenever the service held
                // a list.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service receives the new list here even when it held none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist() == false) {
                // Ignore broadcasts unless this activity's playlist is the one playing.
                return;
            }

            if ("com.gardedex.celinedionallsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.gardedex.celinedionallsong.extra.STATE");
                intent.getIntExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                // While preparing, the pause button shows, blinking stops and the time resets to
                // 0:00 until positions arrive.
                case Preparing:
                    // Update the status text with the playback state.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Show the pause button so the user can stop or pause the player.
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // The seek bar is looked up again because onStop may have cleared it.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // After a stop, the title is blanked unless it already shows the "no track"
                    // placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))  {
                        setTrackTitle("");
                    }
                    break;
                // updatePlayerUi also schedules progressUpdater while the service is playing.
                case Playing:
                    updatePlayerUi();

                    // Ensure that the pause button is showing.
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // Paused shows the play button and starts the blinking of the current-time text.
                case Paused:
                    // Ensure that the play button is showing.
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn on every state change so each row's playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardedex.celinedionallsong.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.gardedex.celinedionallsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.gardedex.celinedionallsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.gardedex.celinedionallsong.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While stopped, a real title arriving over a
                // non-placeholder title blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.gardedex.celinedionallsong.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.gardedex.celinedionallsong.broadcast.ERROR".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.gardedex.celinedionallsong.extra.ERROR_MESSAGE");
                // The error message replaces the title. A null message leaves the title unchanged.
                if (nowPlayingText != null) {
                    setTrackTitle(nowPlayingText);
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
     * Reconciles the cache records for every playlist row with the files on disk and with the
     * playback state, off the UI thread. It reads everything through activity, which must be
     * assigned before execute. It returns a Boolean that tells onPostExecute whether to redraw the
     * rows.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio372352 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean needRefresh = false;
            // Nothing is checked without a playlist and a bound cache service.
            if (currentList != null && activity.cacheService != null) {
                boolean isWifi = ConnectivityUtil.isWifiConnected();
                boolean isOnline = ConnectivityUtil.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean currentPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays some other list, AudioItem.empty() stands in for the
                    // current item, so no row counts as the current one.
                    AudioItem currentlyPlayingItem = (currentPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uriString = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentlyPlayingItem);
                        if (activity.cacheService.isTracked(uriString)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                            // A record flagged as cached is unflagged unless its file is found.
                            // The file is looked for only while on Wi-Fi, so off Wi-Fi every such
                            // flag is cleared.
                            if (cacheItem.cached) {
                                boolean isCached = false;
                                if (isWifi && (activity.cacheService != null)) {
                                    String filePathString = cacheItem.fileName;
                                    if (filePathString != null && filePathString.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(filePathString));
                                        isCached = file.exists();
                                    }
                                }
                                if (isCached == false) {
                                    activity.cacheService.setFlag(uriString, false);
                                    needRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // A DOWNLOADED record that is not flagged gets the flag when its
                                // file is found. Otherwise its state returns to NONE. Either way
                                // the rows are redrawn.
                                boolean isCached = false;
                                if (isWifi && (activity.cacheService != null)) {
                                    String filePathString = cacheItem.fileName;
                                    if (filePathString != null && filePathString.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(filePathString));
                                        isCached = file.exists();
                                    }
                                }
                                if (isCached) {
                                    activity.cacheService.setFlag(uriString, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uriString, CacheState.NONE);
                                }
                                needRefresh = true;
                            }
                            CacheState lastCacheState = cacheItem.state;
                            // A queued download is resumed only when the network is available and
                            // the item is cacheable and not a live stream.
                            if (isOnline && lastCacheState == CacheState.QUEUED) {
                                if (audioItem.isCacheable() == true &&
                                        audioItem.trackType.isLiveStream() == false) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            }
                            else if ((lastCacheState == CacheState.PLAYING ||
                                    lastCacheState == CacheState.STREAMING) &&
                                    (currentPlaying == false || isCurrentItem == false)) {
                                // A row still marked PLAYING or STREAMING that is no longer the
                                // current item of the played list is set to STOPPED.
                                activity.cacheService.setStatus(uriString, CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (currentPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uriString,
                                        CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(uriString,
                                        CacheState.PLAYING);
                                }
                                needRefresh = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uriString,
                                    CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left
                    // unchanged.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uriString = audioItem.uri;
                        if (activity.cacheService.isTracked(uriString)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);
                            if (cacheItem.cached) {
                                boolean isCached = false;
                                if (isWifi && (activity.cacheService != null)) {
                                    String filePathString = cacheItem.fileName;
                                    if (filePathString != null && filePathString.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(filePathString));
                                        isCached = file.exists();
                                    }
                                }
                                if (isCached == false) {
                                    needRefresh = true;
                                    activity.cacheService.setFlag(uriString, false);
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean isCached = false;
                                if (isWifi && (activity.cacheService != null)) {
                                    String filePathString = cacheItem.fileName;
                                    if (filePathString != null && filePathString.length() > 0) {
                                        File file = new File(activity.cacheService.getCachePath(filePathString));
                                        isCached = file.exists();
                                    }
                                }
                                if (isCached) {
                                    activity.cacheService.setFlag(uriString, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uriString, CacheState.NONE);
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService tempService = activity.cacheService;
            }

            return new Boolean(needRefresh);
        }

        /**
         * Runs on the UI thread. Rows are redrawn only when a record changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Replaces the refresh icon with the progress layout. If the menu item does not exist yet, the
     * flag is set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view brings the refresh icon back. The flag is cleared so a later menu
     * creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, the times, the title and the buttons from the service. When the
     * service plays this list, the seek range is the track duration, the position and times come
     * from the service, and progressUpdater is scheduled every second while playing. Otherwise
     * everything resets to the idle "no track" state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when no title view is cached, or the title is
                    // unset or is the placeholder, so a status text set by broadcasts is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration or position of -1 counts as unknown and shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only a user's drag seeks, and the service is asked to seek only while it plays
                // this list. Progress set by code passes fromUser false and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                        if (fromUser == true && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disabled when there is no service or it plays another list. Rows are redrawn so
                // no row keeps a playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file. maxAge is passed to the manager in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.action.LOAD", null,
            this, Audio372352_PlaylistManager.class);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME",
            "Audio372352_playlist.json");
        // Maximum age of the saved playlist in milliseconds.
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.gardedex.celinedionallsong.Audio372352.PlaylistManager.action.SAVE", null,
            this, Audio372352_PlaylistManager.class);
        intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME",
            "Audio372352_playlist.json");
        // The list is handed over through the static setter before the SAVE request goes out. The
        // PLAYLIST_SAVED reply needs no handling.
        Audio372352_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing and the service is
     * on this list. Example: the service plays another list, so play shows even with isPlaying
     * true.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other value reset the shuffle icon and tint it with the secondary color.
     * SHUFFLE keeps the current drawable and tints it with the primary color.
     */
    private void updateShuffleIndicator(PlaylistOrder playlistOrder) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistOrder) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                // This second setColorFilter replaces the filter set on the line above, so the
                // primary color is what shows.
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * One Toast is created and reused, and its text is replaced on each call. Null or empty text
     * shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The time views are found once and cached. While the view is missing, the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the placeholder
     * checks see the latest title.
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
     * Visibility is restored because the blink may have left the time text invisible. Nothing
     * happens while the time view has not been looked up.
     */
    private void stopBlink() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time text on each tick while playback is paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Example: with blinkVisible false, the text becomes invisible and the flag flips to
            // true, so the next tick shows it again.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the time, then reschedules itself every 1000 ms while the service
     * is playing. It stops on its own once playback stops or the service or seek bar reference is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        // A position of -1 is passed to setProgress, which clamps it into the
                        // bar's range of 0 up to the max. The time shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
