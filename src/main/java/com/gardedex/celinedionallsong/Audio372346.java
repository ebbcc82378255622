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
import android.graphics.Color;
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

import com.gardedex.celinedionallsong.AudioService.PlaybackState;
import com.gardedex.celinedionallsong.CacheItem.CacheState;
import com.gardedex.celinedionallsong.Playlist.PlaylistTrigger;
import com.gardedex.celinedionallsong.Playlist.PlaylistBuilder;
import com.gardedex.celinedionallsong.Playlist.PlaylistOrder;
import com.gardedex.celinedionallsong.Playlist.PlaylistSource;
import com.gardedex.celinedionallsong.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as the PlaylistAdapter's row-tap and
 * row-context-menu listener, so the adapter created in refreshPlaylistView reports straight back
 * to this activity.
 */
public class Audio372346 
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean debugEnabled = true;

	/**
	 * Helper object for checking parent availability
	 */
	private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * Toolbar color received in onToolbarSwatchReady
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared with the
	 * no_track string to decide whether the title should be refreshed from the service.
	 */
	private String statusText;

	// Audio-service properties
	private AudioService audioService;

	/**
	 * Registered in onStart and unregistered and set to null in onStop, so a non-null value means
	 * the receiver is currently registered.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * True between onServiceConnected of the cache connection and its disconnection or onStop.
	 */
	private boolean cacheServiceBound;

	/**
	 * Taken from the binder's serviceReference when the cache service connects; null before that
	 * and after onStop, so cache actions either call it directly or fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	
	/**
	 * Follows the same register-in-onStart, unregister-in-onStop pairing as audioReceiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Obtained in onCreate, before onStart registers any receiver with it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track-info dialog; saved in the bundle, reapplied after the
	 * description is set, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * The track-info strings are filled by setTrackInfo, survive recreation through the saved
	 * bundle and are shown by onPrepareDialog; a null or empty value hides that section's heading,
	 * ruler and text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	/**
	 * Holds the multi-line stream status block built by setTrackInfo, or an empty string when no
	 * stream result was loaded.
	 */
	String trackInfoShoutcast;

	String trackInfoDescription;
	
	/**
	 * AudioItem for which we are getting track information
	 */
	AudioItem pendingItem;

	/**
	 * Asynchronous task used to get track information
	 */
	MetadataTask infoTask;
	
	/**
	 * Last HTML that returned a bad result
	 */
	volatile String lastBadStreamUri;

	/**
	 * True when Playlist.isExpandable says the resource track list has to be expanded by the
	 * playlist manager instead of being built in place; it decides whether onRestart reloads and
	 * onStop saves the playlist file.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, track 0 is played as soon as both a playlist and the service are available; it is
	 * cleared in onCreate and after the playback it triggers.
	 */
	private boolean startPlaybackPending;

	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, kept only while needRefresh is true; the refresh animation swaps its
	 * action view in and out.
	 */
	private MenuItem refreshItem;

	/**
	 * Remembers a refresh animation requested before the options menu existed, so
	 * onCreateOptionsMenu can start it once refreshItem is found; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefresh;

	/**
	 * True while the track-info dialog is meant to be showing; closing the dialog clears it, and
	 * onCreate uses it to force a reload of the playlist file.
	 */
	boolean trackInfoShowing;

	/**
	 * Playlist shown in the list; it may be replaced by the service's own instance on connection
	 * or by the manager's loaded one, and stays null until an expandable playlist finishes
	 * loading.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi cacheSession;

	// UI
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppTitles, and it supplies the fallback
	 * title for share text.
	 */
	int defaultTitleRes = -1;

	/**
	 * Sound request code and track index waiting for a permission or write-settings result; -1 in
	 * both means nothing is pending.
	 */
	private int pendingRequestType = -1, pendingRequestTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast object reused by showToast, created on first use with an empty text and then given
	 * each new message.
	 */
	private Toast toast = null;

	/**
	 * Placeholder colors until applyToolbarColors resolves them from the toolbar theme;
	 * primaryTextColor tints active controls and inactiveColor tints the shuffle and repeat
	 * indicators when they are off.
	 */
	private int primaryTextColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

	private boolean serviceBound = false;

	/**
	 * Set before bindService so onStart does not bind a second time while a connection is still
	 * pending; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindPending = false;

	/**
	 * These flags gate both the creation of the context-menu entries and the handling of their
	 * selections; shareActionEnabled also pins the share item to the action bar.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	/**
	 * Current visibility phase of the blinking time display
	 */
	private boolean timeBlinkOn = false;

	/**
	 * Created while the activity object is constructed, so it posts to the main thread; the
	 * track-info loaders' results are shown through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Rotation of the default display recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra, played once both the playlist and the
	 * service are ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Request codes passed to the runtime permission request and echoed back to
	 * onRequestPermissionsResult; each maps to one RingtoneManager sound type.
	 */
	private static final int REQ_WRITE_FOR_RINGTONE = 1;
	private static final int REQ_WRITE_FOR_NOTIFY_SND = 2;
	private static final int REQ_WRITE_FOR_ALARM_SND = 3;

	/**
	 * Ids for the activity-managed dialogs: the finished track-info dialog and the progress dialog
	 * shown while info loads.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * SharedPreferences keys that store the enum names of the repeat and shuffle modes in the file
	 * returned by getAppPrefs.
	 */
	private static String PREF_REPEAT_MODE_KEY = "REPEAT_MODE";
	
	private static String PREF_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * On connection the activity takes the service, refreshes its controls and then reconciles
	 * playlists: if the service already holds a non-empty playlist with the same identity, the
	 * activity adopts the service's instance so both share one object; otherwise the service is
	 * handed the activity's playlist. A pending autoplay runs last, because playTrack needs
	 * audioService to be set.
	 */
	private ServiceConnection playerConnection =
		new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName component,
											     IBinder binder) {
				audioService =
					(AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;

				updateControls();
				isDebugLogging();

				// A paused service that still holds this playlist makes the elapsed time start
				// blinking right away.
				if (audioService != null
						&& isCurrentPlaylistPlaying()
						&& audioService.getState() == PlaybackState.Paused) {
					startTimeBlink();
				}

				if (playlist != null && audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null && svcPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(svcPlaylist)) {
							playlist = svcPlaylist;
							audioService.startPosition = 0;
							// isCacheSyncEnabled returns false, so the service is told not to
							// start playing as soon as the playlist loads.
							audioService.setPlayOnLoad(isCacheSyncEnabled());
							isCacheSyncEnabled();

							// The adapter is switched to the service's instance too, so list rows
							// and the service read the same current index.
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(svcPlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setPlayOnLoad(isCacheSyncEnabled());
					}
					isCacheSyncEnabled();

					// An explicit AutoPlayTrack index wins over the generic start-from-first
					// request; both are cleared so a later reconnect does not start playback
					// again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						startPlaybackPending = false;
					}
					else if (startPlaybackPending) {
						playTrack(0);
						startPlaybackPending = false;
					}
				}

				updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName component) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy
				// sets it to null.
				serviceBound = false;
			}
		};

	/**
	 * changeFile selects the shared cache file before loadAndMerge merges in this activity's own
	 * cache file, so the order of these two calls decides which file the merged entries end up in.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName component,
											     IBinder binder) {
				cacheService =
					(AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheServiceBound = true;
				cacheService.changeFile("audio_cache.dat");
				cacheService.loadAndMerge("Audio372346_cache.dat");
				isCacheSyncEnabled();
			}

			@Override
			public final void onServiceDisconnected(ComponentName component) {
				cacheServiceBound = false;
				cacheSession = null;
				isCacheSyncEnabled();
			}
		};

	// Toggles the current-time display on and off while paused
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the position is unknown; the bar clamps it to its minimum and the
					// label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio372346.this.progressUpdater, 1000L);
					}
					return;
				}
				isDebugLogging();
			}
		}
	};

	/**
	 * Delegates to the shared static ParentChecker with this activity and the fixed key
	 * "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return andromoHelper.isReachable(this, "material");
	}

	/**
	 * Parent activity class names come from a string-array resource rather than from code.
	 */
	@Override
	public String[] getParentClassNamesArray() {

		return getResources().
								  getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio372346_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Empty body: the superclass version is not called.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Returns "audio_event", built by lower-casing the activity type name.
	 */
	static private String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate(savedInstanceState);

		// The local broadcast manager has to exist before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Audio372346_activity_title);        

	    // Initialize music controls
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub's place; NO_ID leaves the inflated root
        // with the id from its own layout, and the stub is hidden if inflation yields nothing.
        if (controls != null) {
        	controls.setLayoutResource(R.layout.music_controls);
        	controls.setInflatedId(ViewStub.NO_ID);
        	View controlsLayout = controls.inflate();
        	if (controlsLayout == null) {
        		controls.setVisibility(View.GONE);
        	}
        }
        
        // Set up controls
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }
        
        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on adapter contents, which lets RecyclerView skip a full
        // relayout on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (defaultTitleRes == -1) {
        	defaultTitleRes = AppTitles.getDefaultTitleRes(this);
        }
        
        // Becomes true when the saved state shows that a track-info dialog was open or still
        // loading; it forces the playlist file to be reloaded regardless of its age.
        boolean trackInfoPending;
        
        // Restore from saved instance, if any
		if (savedInstanceState != null) {
			// These bundle keys must match the ones written in onSaveInstanceState;
			// "LastBad7Html", for example, carries lastBadStreamUri.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoPending;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text as it was before recreation, before any service connection
			// can change it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		
        // The intent may have an automatic track selection to begin playback
        Intent intent = getIntent();
        
        if (intent != null) {
        	// -1 means no automatic track was requested.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        
		// When the playlist manager is not already busy, either start loading a saved expanded
		// playlist or build a static playlist from the four parallel resource arrays of files,
		// titles, descriptions and types.
		if (Audio372346_PlaylistManager.isLoading(this) == false) {
	        // Check for static playlist
	        playlistExpandable = Playlist.
	        						isExpandable(this, 
	        						  R.array.Audio372346_track_types, 
	        						  R.array.Audio372346_track_files);
	        
	        if (playlistExpandable) {
	        	// Keeps the refresh item in the menu so the user can force expansion of the
	        	// resource list.
	        	needRefresh = true; // allows us to start expanding the file
	        	
	        	long maxAge;
	
		        // A saved file up to 24 hours old is requested normally, but when track info was
		        // showing or loading a maximum age of 0 is passed, asking the manager to reload
		        // the file.
		        if (!trackInfoShowing && !trackInfoPending) {
		        	maxAge = DateUtils.DAY_IN_MILLIS; // 24 hrs
		        }
		        else {
		        	maxAge = 0; // reload the file
		        }
		        
	        	loadPlaylistWithMaxAge(maxAge);
	        }
	        else {
		        // Create static playlist
		        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
		        
		        // expandPlaylist uses the same id, so the static and the expanded playlist carry
		        // one identity for isSamePlaylist checks.
		        playlistBuilder.id = "Audio372346/playlist_840216_750743_372346";
		        
		        // fromResources returns the builder whose fields are set next; shuffle and repeat
		        // come from stored preferences, so a rebuilt playlist keeps the user's last
		        // choice.
		        PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, 
		        						   R.array.Audio372346_track_files, 
				                           R.array.Audio372346_track_titles, 
				                           R.array.Audio372346_track_descriptions, 
				                           R.array.Audio372346_track_types);
	        
		        trackBuilder.source = PlaylistSource.AUTOMATIC;
		        trackBuilder.order = this.getShuffleMode();
		        trackBuilder.repeatMode = this.getRepeatMode();
		        trackBuilder.activityClassName = this.getClass().getName();
		        
	            playlist = trackBuilder.build();
	            // Creates the adapter now that a playlist exists and restores the saved scroll
	            // position.
	            this.refreshPlaylistView();
	        }
		}
		else { // Already loading, e.g. after an orientation change
			// After recreation while the manager is still working, the expandable flag is
			// recomputed only when there is no bundle, since the bundle has already restored it;
			// the spinner resumes if expansion is still in progress.
			if (savedInstanceState == null) {
	        	needRefresh = playlistExpandable = 
	        			Playlist.isExpandable(this, 
	        						   R.array.Audio372346_track_types, 
	        						   R.array.Audio372346_track_files);
			}
			if (Audio372346_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Volume keys adjust media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
    	AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	    // Records the current display rotation at creation.
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	displayRotation = display.getRotation();
	    }
    
	    // Passing white selects the theme-based colors; onToolbarSwatchReady may later supply real
	    // ones.
	    applyToolbarColors(Color.WHITE);
	}
    
	/**
	 * Color.WHITE is treated as a request to use the theme: primaryTextColor then comes from the
	 * toolbar theme's control color, or keeps its previous value if the attribute does not
	 * resolve, while any other value is taken as it is. inactiveColor defaults to the primary
	 * color and is replaced by the theme's secondary control color when a toolbar theme is set.
	 * Transport buttons, title and times use the primary color; the shuffle and repeat indicators
	 * start inactive until updateModeIndicators sets them.
	 */
	private void applyToolbarColors(int toolbarTextColor)
	{
	    if (toolbarTextColor == Color.WHITE)
	    {
		    // The following sets primaryTextColor
		    int resAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		    if (resAttr != 0) {
			    primaryTextColor = ThemeAttrs.getControlColor(ThemeAttrs.createThemedContext(this, resAttr));
		    }
	    }
	    else {
	    	primaryTextColor = toolbarTextColor;
	    }
	    
	    // Set inactiveColor
	    inactiveColor = primaryTextColor;

	    int resAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
	    if (resAttr != 0) {
		    inactiveColor = ThemeAttrs.getSecondaryControlColor(ThemeAttrs.createThemedContext(this, resAttr), primaryTextColor);
	    }
	    
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }
        
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(primaryTextColor);
        }
        
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
        	textView.setTextColor(primaryTextColor);
        }
	}
	
	/**
	 * rgbColor -1 means no swatch color was found; the controls background only changes for a real
	 * color, while text colors are reapplied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgbColor, int toolbarTextColor)
	{
		if (rgbColor != -1) {
			toolbarColor = rgbColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(toolbarTextColor);
	}
	
	/**
	 * The player service is bound once per start cycle, guarded by serviceBound and bindPending;
	 * the cache service binding is made on every start and undone unconditionally in onStop. Each
	 * receiver is registered only when its field is null, which pairs with onStop unregistering
	 * and clearing it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ( serviceBound == false && bindPending == false ) {
			bindPending = true;
			Intent intent =
				new Intent("com.gardedex.celinedionallsong.audio.action.START",
									null,
									this,
									AudioService.class);
			// Player type 0 also goes with the play button and the download-then-play intents.
			intent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (audioReceiver == null) {
	        IntentFilter filter;
	        // Service broadcasts handled by AudioServiceReceiver: state, now-playing text, seek
	        // position, track change and error.
	        filter = new IntentFilter("com.gardedex.celinedionallsong.broadcast.STATE_CHANGED");
	        filter.addAction("com.gardedex.celinedionallsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.gardedex.celinedionallsong.broadcast.POSITION_CHANGED");
	        filter.addAction("com.gardedex.celinedionallsong.broadcast.TRACK_CHANGED");
	        filter.addAction("com.gardedex.celinedionallsong.broadcast.ERROR");
	        filter.addCategory("android.intent.category.DEFAULT");
	        
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
	        IntentFilter filter;
	        filter = new IntentFilter("com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.gardedex.celinedionallsong.SetRingtoneService.ERROR");
	        filter.addCategory("android.intent.category.DEFAULT");
	        
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
	        IntentFilter filter;
	        // Playlist manager results handled by PlaylistManagerReceiver: loaded, not loaded,
	        // saved, expanded and error.
	        filter = new IntentFilter("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.ERROR");
	        filter.addCategory("android.intent.category.DEFAULT");
	        
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Runs before the service connects as well, which leaves the controls in their idle state
		// until onServiceConnected calls it again.
		updateControls();
	}

	/**
	 * When coming back from the background with an expandable playlist, an EXPANDED status starts
	 * a new expansion and a SAVED status loads the file again with the 24-hour limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio372346_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
	        	loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS); // 24 hrs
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

        // Stores the list scroll position and the playlist's state so refreshPlaylistView can
        // restore them.
        savePlaylistPosition();
        
        configChanging = false;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

    	AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels cache syncing, then
	 * releases every binding and receiver made in onStart. Clearing titleView and seekBar makes
	 * setTrackTitle and updateControls look them up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && Audio372346_PlaylistManager.isSaving(this) == false) {
	        savePlaylistToFile();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
	    // unbindService throws IllegalArgumentException for a connection that is not bound, hence
	    // the flag check.
	    if (serviceBound || bindPending) {
	        unbindService(playerConnection);
	        serviceBound = false;
	        bindPending = false;
	    }
	    unbindService(cacheConnection);
	    cacheServiceBound = false;
	    cacheService = null;
	    
	    if (audioReceiver != null) {
	    	broadcastManager.unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
	    }
	    
	    if (ringtoneReceiver != null) {
	    	broadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }
	    
	    if (playlistReceiver != null) {
	    	broadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }

		titleView = null;
	    seekBar = null;
	    
	    stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels an info loader still running so its callback cannot show a dialog for a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		this.audioService = null;

		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The framework calls this only when the activity is recreated for a configuration change.
		configChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the dialog's live scroll offset is captured only while
	 * the info dialog is showing, and otherwise TrackInfoScrollY is not written at all.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadStreamUri);
		
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null ) {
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
		
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the manager an empty playlist carrying this activity's id, stored modes and class
	 * name, then starts the EXPAND action with the four resource array ids and asks for the result
	 * to be saved to the JSON file. The refresh spinner keeps running until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent =
				new Intent("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.action.EXPAND",
									null,
									this.getApplicationContext(),
									Audio372346_PlaylistManager.class);

		PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
		playlistBuilder.id = "Audio372346/playlist_840216_750743_372346";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.order = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
        
        // The playlist is passed through a static slot on the manager, set before the service is
        // started.
        Audio372346_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        
		intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio372346_track_files);
		intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio372346_track_titles);
		intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio372346_track_descriptions);
		intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio372346_track_types);
		intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME",
				"Audio372346_playlist.json");
		intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		
		startService(intent);
		
		startRefreshAnimation();
	}

	/**
	 * Publishes the current playlist through the manager's static slot and starts the SAVE action
	 * for the JSON file.
	 */
	private void savePlaylistToFile()
	{
		Intent intent =
				new Intent("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.action.SAVE",
									null,
									this,
									Audio372346_PlaylistManager.class);
		intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", 
					"Audio372346_playlist.json");
		Audio372346_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	/**
	 * Starts the LOAD action; the outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which makes the receiver start an expansion.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliSecs)
	{
		Intent intent =
				new Intent("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.action.LOAD",
									null,
									this,
									Audio372346_PlaylistManager.class);

		intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", 
				"Audio372346_playlist.json");
		
		intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		
		this.startService(intent);
	}
	
	/**
	 * Creates the adapter on first use, otherwise gives it the current playlist, then scrolls to
	 * the row saved by savePlaylistPosition. A pending start plays its track only when the service
	 * is stopped, or paused on a different playlist; a service already playing or paused on this
	 * playlist is left alone.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
            						this,
            						this,
            						playlist,
            						R.layout.audio_list_row_audio372346));
		}
		else {
			PlaylistAdapter adapter;
			
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
        	// Row 0 when nothing was saved.
        	int i = prefs.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(i);
        	}
        }
        
		if (this.playlist != null && this.audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = 
						this.playlist.isSamePlaylist(this.audioService.getPlaylist()); 
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Reset whether or not it played, so an autoplay request fires at most once.
				autoPlayTrack = -1;
			}
			else if (startPlaybackPending) {
				boolean samePlaylist = 
					this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Nothing pending, so the method returns before clearing startPlaybackPending.
				return;
			}
			startPlaybackPending = false;
		}
	}
	
	@Override
	public final void onTrackSelected(int pos)
	{
		// Negative positions are ignored.
		if (pos < 0) {
			return;
		}
		
		playTrack(pos);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks the index current in the activity's playlist, then, if the adapter has an item there
	 * and the service is present, gives the service this playlist and starts its play action with
	 * the index. If the binding has been lost, the same intent is used to bind again and
	 * updateControls is left for onServiceConnected.
	 */
	private void playTrack(int trackIndex)
	{
		if (this.playlist != null) {
			// The local index moves even when nothing ends up being played.
			this.playlist.setCurrentIndex(trackIndex);
		}
		
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0; 
			audioService.setPlayOnLoad(false);

			Intent intent =
				new Intent(audioService.getPlayAction(),
									null,
									this,
									audioService.getClass());
			intent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			titleView = null; // in case the controls have changed

			if (serviceBound == false) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
            updateControls();
        }
	}
	
	/**
	 * A named preferences file, unlike getPreferences in savePlaylistPosition, which is private to
	 * this activity class.
	 */
	private SharedPreferences getAppPrefs()
	{
		return this.getSharedPreferences("com.gardedex.celinedionallsong.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and stores the
	 * enum name with a synchronous commit, so getRepeatMode reads it back immediately; a non-empty
	 * message is shown as a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
			
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Sets the order on both playlists. On SHUFFLE the local playlist is reshuffled, and the
	 * service's playlist is reshuffled only when it is not identical to the local one, so a
	 * playlist shared by both is not shuffled twice.
	 */
	private void setShuffleMode(PlaylistOrder order, String message)
	{
		if (playlist != null) {
			playlist.order = order;
			if (order == PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		
		if (svcPlaylist != null) {
			svcPlaylist.order = order;
	        if (order == PlaylistOrder.SHUFFLE) {
	        	if (playlist == null
	        			|| svcPlaylist.isIdenticalTo(playlist) == false) {
	        		svcPlaylist.shuffle();
	        	}
	        }
		}
		
		updateShuffleIndicator(order);
		
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE_KEY, order.name());
				editor.commit();
			}
		}
			
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Reads the stored enum name, defaulting to OFF; valueOf does not return null, so the
	 * fallbacks below apply only when getAppPrefs returns null, and a stored name that is not a
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			mode = RepeatMode.
					valueOf(prefs.getString(PREF_REPEAT_MODE_KEY, 
											RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private PlaylistOrder getShuffleMode()
	{
		PlaylistOrder mode = null;
		
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			mode = PlaylistOrder.
					valueOf(prefs.getString(PREF_PLAYLIST_MODE_KEY, 
											PlaylistOrder.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.order;
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistOrder();
			}
			else {
				mode = PlaylistOrder.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state and current index, in this activity's private preferences;
	 * refreshPlaylistView reads listIndex back.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			
	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
        		SharedPreferences.Editor editor = prefs.edit();
        		if (editor != null) {
        			editor.putInt("listIndex", firstVisible);
        			
            		if (playlist != null) {
            			editor.putString("playerState", playlist.playbackState.name());
	            		editor.putInt("currentTrack", playlist.getCurrentIndex());
            		}
            		
            		editor.commit();
        		}
	        }
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
    	// Share is either pinned to the action bar with its icon or removed from the menu.
    	if (shareActionEnabled) {
            MenuItem itemAction = menu.findItem(R.id.share);
            if (itemAction != null) {
				itemAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (itemAction != null) {
            		itemAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemAction.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
    	}
    	else {
            menu.removeItem(R.id.share);
    	}
        
        // The refresh item is kept only for expandable playlists, and picks up a spinner requested
        // before the menu existed.
        if (needRefresh) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady) {
	            startRefreshAnimation();
	        }
        }
        else {
        	refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
		return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }
    
    /**
     * Radio items are set from the stored modes each time the menu opens: any order other than
     * SEQUENTIAL checks shuffle on, and any repeat other than ALL_TRACKS or ONE_TRACK checks
     * repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Check the submenu radio item that corresponds to the saved shuffle mode
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null)
    	{
    		SubMenu submenu = shuffleItem.getSubMenu();
    		if (submenu != null) {
    	    	MenuItem checkedItem = 
    	    			submenu.findItem((getShuffleMode() == PlaylistOrder.SEQUENTIAL) 
    	    							? R.id.shuffle_mode_off 
    	    							: R.id.shuffle_mode_on);
    	    	if (checkedItem != null) {
    	    		checkedItem.setChecked(true);
    	    	}
    		}
    	}
    	
    	// Check the submenu radio item that corresponds to the saved repeat mode
    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null)
    	{
    		SubMenu submenu = repeatItem.getSubMenu();
    		if (submenu != null) {

    	    	MenuItem checkedItem = null;
    	    	switch (getRepeatMode()) {
	    	    	case ALL_TRACKS :
	    	    		checkedItem = submenu.findItem(R.id.repeat_mode_all);
	    	    		break;
	    	    	case ONE_TRACK :
	    	    		checkedItem = submenu.findItem(R.id.repeat_mode_single);
	    	    		break;
	    	    	default :
	    	    		checkedItem = submenu.findItem(R.id.repeat_mode_off);
	    	    		break;
    	    	}
    	    	
    	    	if (checkedItem != null) {
    	    		checkedItem.setChecked(true);
    	    	}
    		}
    	}
    	
    	return (super.onPrepareOptionsMenu(menu));
    }

	/**
	 * Shuffle items leave handled false, so after the mode changes they are also passed to the
	 * superclass; repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	boolean handled = false;
    	
		switch (item.getItemId())
        {
			// Always reports that there is no current track.
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.refresh :
			{
				// The scroll position is saved first so the rebuilt list can return to it.
				savePlaylistPosition();
				
				this.expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off :
				setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on :
				setShuffleMode(PlaylistOrder.SHUFFLE, null);
				break;
				
			case R.id.repeat_mode_off :
				if (this.playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;
			
			case R.id.repeat_mode_single :
				if (this.playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;
				
			case R.id.repeat_mode_all :
				if (this.playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;

			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the item URI when the item allows sharing it; without a service track it
			// builds text from the playlist's current item, and with nothing at all it falls back
			// to the app title. Example: now-playing "Song" with a shareable URI u gives
			// listening_to("Song") followed by a space and u.
			case R.id.share :
			{
				String shareText = "";
				
				if (audioService != null && audioService.hasCurrentTrack()) {
				    String liveStreamText = audioService.getNowPlayingText();
				    if (liveStreamText != null
				    		&& liveStreamText.length() > 0
				    		&& liveStreamText.equals(getString(R.string.no_track)) == false) {
				        shareText = getString(R.string.listening_to, liveStreamText);
				    }
				    
	                // If the item has a URL, append it to the text
	                AudioItem audioItem = audioService.getCurrentItem();
	                if (audioItem != null && audioItem.shouldShareUri()) {
	                	if (shareText.length() > 0) {
	                		shareText += " ";
	                	}
	                	
	                	shareText += audioItem.uri;
	                }
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildListeningText(audioItem);
				}
				
                if (shareText.length() == 0) {
                	shareText = getString(R.string.listening_to, AppTitles.getTitle(this, defaultTitleRes));
                }
                
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				        
				startActivity(shareIntent);
				
				handled = true;
				break;
			}
			// Stop is sent only when the service is bound, but the item counts as handled either
			// way.
			case R.id.stop :
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				handled = true;
                break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

        return handled;
	}
    
    /**
     * True whenever the service holds a playlist with the same identity, whether it is playing,
     * paused or stopped; AudioServiceReceiver and the control updates are gated on it so
     * broadcasts about another playlist are ignored.
     */
    private boolean isCurrentPlaylistPlaying()
    {
    	boolean playing = false;
    	
    	if (audioService != null
    			&& this.playlist != null
    			&& this.playlist.isSamePlaylist(audioService.getPlaylist())) {
    		playing = true;
    	}
    	
    	return playing;
    }
	
    // Context menu for items in the playlist
	@Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
	        if (item != null) {
	        	menu.setHeaderTitle(item.title);
	        	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        }
	        else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        
	        // The ringtone entry appears only when hasTelephony reports a phone radio.
	        if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        }
	        
	        if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        
	        if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        
	        if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
		}
    }
	
	/**
	 * An item id of -1 is not a track position and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info only sets pendingItem and shows the progress dialog; onPrepareDialog for that
		// dialog starts the actual load.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
			    	pendingItem = audioItem;
			    	showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		boolean handled = false;

		switch (groupId)
		{
			// When system settings are already writable, the flow goes on to the storage
			// permission step; otherwise write-settings is asked for first, and onActivityResult
			// retries with the stored request.
			case 1 :
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(REQ_WRITE_FOR_RINGTONE, position);
					}
					else {
						requestWriteSettings(REQ_WRITE_FOR_RINGTONE, position);
					}
				}
				break;

			case 2 :
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(REQ_WRITE_FOR_NOTIFY_SND, position);
					}
					else {
						requestWriteSettings(REQ_WRITE_FOR_NOTIFY_SND, position);
					}
				}
				break;
				
			case 3 :
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(REQ_WRITE_FOR_ALARM_SND, position);
					}
					else {
						requestWriteSettings(REQ_WRITE_FOR_ALARM_SND, position);
					}
				}
				break;
				
			// Builds share text from the selected row rather than the current track, falling back
			// to the app title when the item yields no text.
			case 4 :
			{
				if (shareMenuEnabled) {
					String shareText = null;
					
					Intent shareIntent = null;
					AudioItem audioItem;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							shareText = buildListeningText(audioItem);
			                if (shareText.length() == 0) {
			                	shareText = getString(R.string.listening_to, AppTitles.getTitle(this, defaultTitleRes));
			                }
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else {
				            Toast.makeText(this, 
				            		R.string.error_could_not_get_selected_item, 
				            		Toast.LENGTH_LONG).show();
						}
					}
					else {
			            Toast.makeText(this, 
			            		R.string.error_no_playlist, 
			            		Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			// Queues a download of a cacheable, non-stream track together with a PendingIntent
			// that plays it afterwards. The play intent carries the playlist id, the manager's
			// action prefix, the title and a PendingIntent for the manager's load intent for the
			// saved file; each PendingIntent gets its own request code from RequestCodes.next.
			case 11 :
			{
				// Download the track, then play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && audioItem.trackType.isLiveStream() == false) {
						int requestCode = RequestCodes.next();
						
						Playlist pl = playlist;
						String titleText = audioItem.title;
						
						Intent intent =
							new Intent("com.gardedex.celinedionallsong.audio.action.PLAY",
									null,
									this,
									AudioService.class);
						intent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX", position);
						intent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							intent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_ID",
									pl.id);
						}
						intent.putExtra("com.gardedex.celinedionallsong.extra.PLAYLIST_MANAGER_PREFIX",
								Audio372346_PlaylistManager.getActionPrefix());

						if (titleText != null && titleText.isEmpty() == false) {
							intent.putExtra("com.gardedex.celinedionallsong.extra.TITLE",
											titleText);
						}

						Intent loadIntent = 
								Audio372346_PlaylistManager
										.createLoadIntent(this,
														  "Audio372346_playlist.json");
						intent.putExtra(
							"com.gardedex.celinedionallsong.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), 
									  				 loadIntent, 0));
						
						PendingIntent playIntent =
								PendingIntent.getService(this, requestCode, intent, 0);
						// The bound cache service is called directly; otherwise the same request
						// is sent to AudioCacheService as a DOWNLOAD intent.
						if (playIntent != null) {
							if (cacheService != null) {
								cacheService
									.enqueueDownload(audioItem.uri, false, true /* playAfter */, playIntent);
							}
							else {
								Intent cacheIntent = 
									new Intent("com.gardedex.celinedionallsong.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
								
								cacheIntent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY", true);
								cacheIntent.
									putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY_INTENT", playIntent);
								
								startService(cacheIntent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast t = Toast.makeText(this, R.string.error_unable_to_start_audio_service,
															Toast.LENGTH_LONG);
							t.show();
						}
					}
				}
				break;
			}

			// Downloads a cacheable, non-stream track without playing it, directly or through a
			// DOWNLOAD intent.
			case 12 :
			{
				// Download and pin the track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && audioItem.trackType.isLiveStream() == false) {
						Intent intent;
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						}
						else {
							intent =
								new Intent("com.gardedex.celinedionallsong.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
							intent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.gardedex.celinedionallsong.extra.AUTOPLAY", false);
							
							startService(intent);
						}
					}
				}
				
				break;
			}

			// Cancelling needs the bound cache service; without it the selection does nothing.
			case 13 :
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
				    	// Cancel download of selected audio item, if it is being downloaded.
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both ids simply play the selected track.
			case 14 :
			case 15 :
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			// Pause and stop act only when the selected row is the current track of the playlist
			// the service holds; otherwise the selection does nothing.
			case 16 :
				// Pause at selected song
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setPlayOnLoad(false);
					this.startService(
							new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()));
				}
				break;
				
			case 17 :
				// Stop at selected song
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setPlayOnLoad(false);
					this.startService(
							new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
				}
				break;
				
			// For the service's current track this seeks to 0 and resets its cached progress; for
			// any other row it only resets the cached progress, and only when the cache service is
			// bound. The list is redrawn when either branch ran.
			case 18 :
				// Start over at selected song
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						
						handled = true;
					}
					else if (cacheService != null) { // Not playing this playlist
						cacheService.setProgress(playlist.getUri(position), 0);
						
						handled = true;
					}
					
					if (handled) {
						RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
				
			// Deletes the cached file, directly or through a DELETE intent.
			case 19 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						}
						else {
							Intent intent =
								new Intent("com.gardedex.celinedionallsong.AudioCache.action.DELETE",
													null,
													getApplicationContext(),
													AudioCacheService.class);
							intent.putExtra("com.gardedex.celinedionallsong.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				
				break;
				
			default :
				return super.onContextItemSelected(item);
		}
		
		// Every handled group reaches this point and reports the item as consumed.
		return true;
	}
	
	/**
	 * Stores the request and track first, because the dialog callbacks and the permission result
	 * read them back from the fields. Without storage permission it either explains first, when
	 * the system says a rationale should be shown, or requests directly with the sound request
	 * code; with permission it sets the sound at once and clears the pending state.
	 */
	private void requestWritePermission(int req, int track)
	{
		pendingRequestType = req;
		pendingRequestTrack = track;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
	        // Should we show an explanation?
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
            		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			showPermissionDialog(getString(R.string.file_save_permission_request),
    								 new DialogInterface.OnClickListener() {
    										@Override public void onClick(final DialogInterface dialog, final int which)
    										{
    											switch (which) { 
    												// Uses the stored request code, since this listener
    												// runs after the method has returned.
    												case DialogInterface.BUTTON_POSITIVE :
    												{
														ActivityCompat.
															requestPermissions(Audio372346.this,
														                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														                       pendingRequestType);
    													break;
    												}
    												
    												// Negative button and any other button both cancel
    												// the pending request.
    												case DialogInterface.BUTTON_NEGATIVE :
    												default :
    												{
										    			// Operation cancelled -- reset pending-request variables
								    			    	pendingRequestType = -1;
								    			    	pendingRequestTrack = -1;
    												}
    											}
    										}
    								 }, new DialogInterface.OnCancelListener() {
    										@Override public void onCancel(final DialogInterface dialog)
    										{
    							    			// Operation cancelled -- reset pending-request variables
							    			    	pendingRequestType = -1;
							    			    	pendingRequestTrack = -1;
    									   }
    								 });
    			return;
	        }

			ActivityCompat.
			   requestPermissions(this, 
						          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						          req);
			return;
		}

		// Permission already granted
    	switch (req) {
			case REQ_WRITE_FOR_RINGTONE :
			{
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQ_WRITE_FOR_NOTIFY_SND :
			{
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQ_WRITE_FOR_ALARM_SND :
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
    	}
    	
    	pendingRequestType = -1;
    	pendingRequestTrack = -1;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, 
									  android.content.DialogInterface.OnClickListener listener, 
									  android.content.DialogInterface.OnCancelListener cancelListener)
	{
	    new android.support.v7.app.AlertDialog.Builder(this)
				    .setMessage(message)
				    .setPositiveButton(android.R.string.ok, listener)
				    .setNegativeButton(android.R.string.cancel, listener)
				    .setOnCancelListener(cancelListener)
				    .create()
				    .show();
	}
	
	/**
	 * An empty grant array means the request was interrupted; only a granted first result sets the
	 * sound for the stored track. Pending state is cleared afterwards for every request code,
	 * including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
			                               String permissions[], int[] grantResults)
	{
	    switch (requestCode) {
			case REQ_WRITE_FOR_RINGTONE :
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQ_WRITE_FOR_NOTIFY_SND :
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQ_WRITE_FOR_ALARM_SND :
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
    	
    	pendingRequestType = -1;
    	pendingRequestTrack = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50, which onActivityResult checks for.
	 */
	private void requestWriteSettings(int req, int track)
	{
		pendingRequestType = req;
		pendingRequestTrack = track;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
							 new DialogInterface.OnClickListener() {
									@Override public void onClick(final DialogInterface dialog, final int which)
									{
										switch (which) { 
											case DialogInterface.BUTTON_POSITIVE :
											{
												Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
												intent.setData(Uri.parse("package:com.gardedex.celinedionallsong"));
												startActivityForResult(intent, 50);
												break;
											}
											
											case DialogInterface.BUTTON_NEGATIVE :
											default :
											{
								    			// Operation cancelled -- reset pending-request variables
						    			    	pendingRequestType = -1;
						    			    	pendingRequestTrack = -1;
											}
										}
									}
						 }, new DialogInterface.OnCancelListener() {
								@Override public void onCancel(final DialogInterface dialog)
								{
					    			// Operation cancelled -- reset pending-request variables
			    			    	pendingRequestType = -1;
			    			    	pendingRequestTrack = -1;
							   }
						 });
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean allowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		else {
			allowed = true;
		}
		
		return allowed;
	}

	/**
	 * Called with a loaded result; it clears the task state at once and posts the dialog switch to
	 * the main-thread handler. The posted step removes the progress dialog, fills the info fields,
	 * resets the scroll offset and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
	            	removeDialog(DIALOG_GETTING_TRACK_INFO);
	            	setTrackInfo(item, result);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
		            showDialog(DIALOG_TRACK_INFO);
	            
		            isNewStreamUri(item.uri);
				}
			});
		}
	}
	
	/**
	 * True when uri is non-null and differs from lastBadStreamUri; a live stream whose URI equals
	 * the last bad one skips the network load in onPrepareDialog and shows empty info.
	 */
	private boolean isNewStreamUri(String uri)
	{
		boolean isNew = false;
		if (uri != null
				&& uri.equals(lastBadStreamUri) == false) {
			isNew = true;
		}
		
		return isNew;
	}
	
	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach it; closing the dialog with OK or by cancelling clears trackInfoShowing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;

	    switch(id) {
	        
	        case DIALOG_TRACK_INFO :
	        {
	        	LayoutInflater inflater = LayoutInflater.from(this);
	        	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

	        	dialog = new android.support.v7.app.AlertDialog.Builder(this).
	        	    setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
															@Override public void onClick(final DialogInterface dialogInterface, final int whichButton)
															{
																trackInfoShowing = false;
															}
					}).
	        	    setOnCancelListener(new DialogInterface.OnCancelListener() {
															@Override public void onCancel(final DialogInterface dialogInterface)
															{
																trackInfoShowing = false;
															}
	        	    	         }).
	        	    create();
	            return dialog;
	        }

	        case DIALOG_GETTING_TRACK_INFO :
	        {
	        	ProgressDialog progDlg = new ProgressDialog(this);
	        	dialog = progDlg;
	        	
	        	progDlg.setMessage(getString(R.string.getting_track_info));
	        	progDlg.setIndeterminate(true);
	        			
	        	// Cancelling the progress dialog cancels the running loader and drops the pending
	        	// item; with no task running yet nothing happens.
	        	progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override public void onCancel(final DialogInterface dialogInterface)
												{
													if (infoTask != null) {
														infoTask.cancel(true);
														infoTask = null;
								            			pendingItem = null;
														removeDialog(DIALOG_GETTING_TRACK_INFO);
													}
												}
	        	});
	        	
	            return dialog;        
	        }
	    }
	    
	    dialog = super.onCreateDialog(id);
	    
	    return dialog;
	}

	/**
	 * For the info dialog, each optional section is hidden together with its heading and ruler
	 * when its text is null or empty. For the progress dialog this is where loading starts: live
	 * streams use StreamInfoLoader unless their URI is the last bad one, assets are opened from
	 * the playlist folder for AssetInfoLoader, and anything else goes through UrlInfoLoader.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	    super.onPrepareDialog(id, dialog);

	    if (id == DIALOG_TRACK_INFO) {
			if (trackInfoShowing && trackInfoView != null)
			{
				// Set title
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing title is shown as the track_has_no_title string rather than
					// hidden.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						textView.setText(getString(R.string.track_has_no_title));
					}
					else {
						textView.setText(trackInfoTitle);
					}
				}

				// Set artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View ruler = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				// Set album
				heading = trackInfoView.findViewById(R.id.album_heading);
				ruler = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				// Set year
				heading = trackInfoView.findViewById(R.id.year_heading);
				ruler = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				// Set Shoutcast data, if any
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				ruler = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				// Set description -- if invalid or empty, remove the description area
				heading = trackInfoView.findViewById(R.id.description_heading);
				ruler = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = 
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, once the scroll view
							// knows its content height.
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				}
				return;
			}
	    }
	    else if (id == DIALOG_GETTING_TRACK_INFO)
	    {
	    	// A null pendingItem, for example after a cancel, ends in the failure runnable.
	    	AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isNewStreamUri(item.uri)) {
						pendingItem = item;
						Audio372346StreamInfoCallback callbacks = new Audio372346StreamInfoCallback(this, item);
						StreamInfoLoader loader = new StreamInfoLoader(callbacks);
						infoTask = loader;
						loader.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, LoadResult.empty());
					return;
				}

				pendingItem = item;
				Audio372346TrackInfoCallback callbacks = new Audio372346TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoLoader loader = new AssetInfoLoader(callbacks);

					infoTask = loader;
					try {
						String itemUrl = item.uri;
						String audioAssetFolder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder uses the uri on its own.
						String assetPath = audioAssetFolder != null && !"".equals(audioAssetFolder)
								? audioAssetFolder + "/" + itemUrl
								: itemUrl;
						loader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
						
						infoTask = null;
		            	pendingItem = null;
		            	
						if (handler != null) {
							handler.post(new Audio372346TrackInfoFallback(this, item));
						}
						return;
					}
				}

				UrlInfoLoader loader = new UrlInfoLoader(callbacks);
				infoTask = loader;
				loader.execute(new String[] { item.uri });
				return;
			}

			if (handler != null) {
                handler.post(new Audio372346TrackInfoFailure(this));
			}
	    }
	}
	
	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettings; if the grant now
	 * holds and a request is pending, the storage permission step resumes with it, otherwise the
	 * pending state is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			boolean allowed = canWriteSettings();
			if (allowed) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					// Permission granted -- retry the request automatically
					requestWritePermission(pendingRequestType, pendingRequestTrack);
				}
			}
			else {
		    	pendingRequestType = -1;
		    	pendingRequestTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a device reporting
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony =
				(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones, that a phone radio exists; each failure shows
	 * a toast. On success SetRingtoneService is started with the item, the playlist folder and the
	 * sound type.
	 */
	private void setRingtone(final int itemIndex, final int ringtoneType) {
        final String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState) == false) {
	        Toast.makeText(this, 
	        		getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),  
	        		Toast.LENGTH_LONG).show();
		}
		else if (playlist != null) {
	        AudioItem item = 
        		(playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null; 
			if (item != null) {
				// A live stream cannot be set as a ringtone
				if (item.trackType.isLiveStream()) {
					String typeName = getRingtoneTypeName(ringtoneType);
					Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, typeName),
							Toast.LENGTH_LONG).show();
				}
				else {
					if (hasTelephony() == false
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
				        Intent intent = 
				        	new Intent(
				        			this, 
				        			SetRingtoneService.class);

				        intent.putExtra("com.gardedex.celinedionallsong.SetRingtoneService.AUDIO_ITEM",
				        				item);
				        intent.putExtra("com.gardedex.celinedionallsong.SetRingtoneService.AUDIO_FOLDER",
				        				playlist.folder);
				        intent.putExtra("com.gardedex.celinedionallsong.SetRingtoneService.RINGTONE_TYPE",
				        				ringtoneType);
				        
				        this.startService(intent);
					}
				}
			}
			else {
	            Toast.makeText(this, 
	            		R.string.error_could_not_get_selected_item, 
	            		Toast.LENGTH_LONG).show();
			}
        }
        else {
            Toast.makeText(this, 
            		R.string.error_no_playlist, 
            		Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Unknown types throw IllegalArgumentException; the callers pass only the three
	 * RingtoneManager constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName;
        
        switch (type) {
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
            	throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return typeName;
	}
	
	/**
	 * Build the text after the listening-to prompt in an Intent EXTRA_TEXT value. 
	 * 
	 * @param item 
	 * @return Text to be displayed after the listening-to prompt.
	 */
	private String buildListeningText(AudioItem item)
	{
        String itemText = "";
        if (item != null) {
			itemText = item.title;
			if (itemText != null && itemText.length() > 0) {
				
				String album, artist, year;
				boolean haveAlbum, haveArtist, haveYear;
				
				album = item.album; 
				artist = item.artist; 
				year = item.year;
				
				haveAlbum = album != null && album.length() > 0;
				haveArtist = artist != null && artist.length() > 0;
				haveYear = year != null && year.length() > 0;
				
				// Details go in parentheses in the order album, artist, year, separated by commas.
				// Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)"; only artist
				// "R" gives "T (R)".
				if ( haveAlbum || haveArtist || haveYear ) {
						
					itemText += " (";
					if (haveAlbum) {
						itemText += album;
						if (haveArtist) {
							itemText += ", " + artist;
						}
						if (haveYear) {
							itemText += ", " + year;
						}
					}
					else if (haveArtist) {
						itemText += artist;
						if (haveYear) {
							itemText += ", " + year;
						}
					}
					else if (haveYear) {
						itemText += year;
					}
					itemText += ")";
				}
				
				// If the item has a URL, append it to the text
				if (item.shouldShareUri()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					
					itemText += item.uri;
				}
			}
			else {
				// A null or empty title falls back to the bare URI, or to an empty string.
				itemText = item.uri;
				if (itemText == null) {
					itemText = "";
				}
			}
		}
        
        // An empty result is returned without the listening_to wrapper, so callers can detect it
        // and use the app title instead.
        return itemText.length() == 0 ? itemText : getString(R.string.listening_to, itemText);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play gives the service the activity's playlist and plays its current index, or 0 without
		// a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.gardedex.celinedionallsong.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go through the service only when it holds this playlist; otherwise
			// they only move the local playlist's current index and redraw the list, without
			// playing anything.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(PlaylistTrigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
			if (getShuffleMode() == PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Without a menu item yet, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on every call because onStop clears it. When the service holds this
	 * playlist and has a track, the bar's maximum is the duration and position and times come from
	 * the service, with -1 shown as 0:00; the title is taken from the service only if unset or
	 * showing the no_track placeholder. Otherwise the controls reset to idle.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.hasCurrentTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormat.format(duration));
				}
				else {
					setTotalTimeText("0:00");
				}

				// Starts the once-a-second progress loop while the service is playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// A new listener is installed on each call; only user drags seek, and only while the
			// service holds this playlist, but the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(formatTime(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {}
			});

			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTimeBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Exactly one of play and pause is shown: pause only when playing is requested and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isCurrentPlaylistPlaying();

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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE only retints the current image with the primary color; any other order restores the
	 * shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(PlaylistOrder order)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (order) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					button.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
	 * differ in tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up on first use and then reused.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The text is recorded in statusText even when no title view exists, so it is still saved and
	 * restored.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Leaves the time visible after stopping, because the blink may have ended on its invisible
	 * phase.
	 */
	private void stopTimeBlink()
	{
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resolves the cache file name to a path through the bound cache service and checks that the
	 * file exists; false without a service or a name.
	 */
	private boolean isCacheFilePresent(String cachePath)
	{
		return cacheService != null
				&& cachePath != null
				&& cachePath.length() > 0
				&& new File(cacheService.getCachePath(cachePath)).exists();
	}

	/**
	 * A stream result other than LoadResult.empty(), which is compared by reference, puts the
	 * current song title under the item title after a blank line and builds a five-line status
	 * block: online or offline, current and unique listeners, peak, maximum and bitrate. Without a
	 * result only the item title is used. Artist, album and year are cleared, so those sections
	 * stay hidden, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, LoadResult result)
	{
		if (result != null && result != LoadResult.empty()) {
			String lineSep = System.getProperty("line.separator");
			
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			
			trackInfoShoutcast = new StringBuilder()
				.append(getString(result.streamStatus != 0
						? R.string.metadata_status_online
						: R.string.metadata_status_offline))
				.append(lineSep)
				.append(getString(R.string.metadata_current_listeners,
						Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
				.append(lineSep)
				.append(getString(R.string.metadata_peak_listeners,
						Integer.valueOf(result.peakListeners)))
				.append(lineSep)
				.append(getString(R.string.metadata_max_listeners,
						Integer.valueOf(result.maxListeners)))
				.append(lineSep)
				.append(getString(R.string.metadata_bitrate,
						Integer.valueOf(result.bitrate)))
				.toString();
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
	 * Thin wrapper over TimeFormat.format for millisecond positions.
	 */
	private static String formatTime(int millis)
	{
		return TimeFormat.format(millis);
	}

	/**
	 * Used when playback stops, so the bar and label go back to the start.
	 */
	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startTimeBlink()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist targetPlaylist)
	{
		// When the service's playlist differs in content from this.playlist, the target's current
		// index is pointed at the service's playing item: first the service playlist's own current
		// index if it still holds that item, otherwise the item's position in the target, by item
		// and then by URI. Example: service index 3 still holding its current item sets the target
		// to 3; if not, and the target has the item at 5, it gets 5.
		if (this.audioService != null && targetPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before the comparisons below.
				Playlist.prepareComparison();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
						// A playlist with a different identity in the service is left untouched,
						// and the target is not handed over.
						return;
					}
					int playIndex = servicePlaylist.getCurrentIndex();
					if (playIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(playIndex),
									this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							playIndex = targetPlaylist.indexOf(currentItem);
							if (playIndex == -1) {
								playIndex = targetPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							playIndex = -1;
						}
					}

					if (targetPlaylist.isValidIndex(playIndex)) {
						targetPlaylist.setCurrentIndex(playIndex);
					}
				}
				// The service's playback state is copied onto the target before it is handed over.
				targetPlaylist.playbackState = this.audioService.getState();
			}
			// Also reached when the service had no playlist at all.
			this.audioService.setPlaylist(targetPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Indicators are driven from stored preferences, not from the playlist fields.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Fixed answers: refreshing controls and updating now-playing text return true, debug logging
	 * and cache syncing return false.
	 */
	private static boolean shouldRefreshControls()
	{
		return true;
	}

	private static boolean isDebugLogging()
	{
		return false;
	}

	private static boolean shouldUpdateNowPlaying()
	{
		return true;
	}

	private static boolean isCacheSyncEnabled()
	{
		return false;
	}

	/**
	 * Matches the two ringtone-service actions registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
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
	 * LOADED and EXPANDED both adopt the manager's playlist, reapply the stored shuffle and repeat
	 * modes, sync the service and refresh the list; LOADED also writes the file back and refreshes
	 * the controls, while EXPANDED stops the spinner. NOT_LOADED is followed by an expansion.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: false without a
				// service, and true when the service has no playlist.
				boolean isSamePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isSamePlaylist = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				PlaylistOrder shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio372346_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylistToFile();
					// isSamePlaylist true implies audioService is non-null here.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					shouldRefreshControls();
					updateControls();
					isDebugLogging();
					
					if (audioService != null
							&& isCurrentPlaylistPlaying()
							&& audioService.getState() == PlaybackState.Paused) {
						startTimeBlink();
			        }
					isCacheSyncEnabled();
				}
				return;
			}

			if ("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isSamePlaylist = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				PlaylistOrder shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio372346_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheSyncEnabled();
				}
				
				stopRefreshAnimation();
				return;
			}

			// Only ERROR reaches the status switch, and only ERROR_EXPANDING acts, by stopping the
			// spinner; the STATUS extra must hold a PlaylistStatus name or valueOf throws.
			if (!"com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.gardedex.celinedionallsong.Audio372346.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_SAVING :
							return;
							
						case ERROR_LOADING :
							return;
							
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;

						default :
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}

	/**
	 * Broadcasts are dropped while the service holds another playlist, so these controls follow
	 * only this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isCurrentPlaylistPlaying() == false) {
				return;
			}

			// The STATE extra must be a PlaybackState name. Preparing shows pause and resets the
			// time; Stopped resets and blanks the title unless it is the placeholder; Playing
			// refreshes every control through updateControls; Paused shows play and blinks the
			// time. The list is redrawn after any state change.
			if ("com.gardedex.celinedionallsong.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateCode = intent.getStringExtra("com.gardedex.celinedionallsong.extra.STATE");
				intent.getIntExtra("com.gardedex.celinedionallsong.extra.PLAYER_TYPE", 0);
	        	
				switch (PlaybackState.valueOf(stateCode)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						
						if (statusText != null 
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					case Playing:
						shouldRefreshControls();
						updateControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}

	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
					adapter.notifyDataSetChanged();
	            }
	            return;
			}

			// Without a seek bar the position is dropped.
			if ("com.gardedex.celinedionallsong.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = 
						intent.getIntExtra("com.gardedex.celinedionallsong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
					return;
				}
				isDebugLogging();
				return;
			}

			// An empty text becomes the placeholder; a non-empty text arriving while the service
			// is stopped blanks the title unless the title currently shows the placeholder.
			if ("com.gardedex.celinedionallsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				shouldUpdateNowPlaying();
				String liveStreamText = 
						intent.getStringExtra(
								"com.gardedex.celinedionallsong.extra.NOW_PLAYING_TEXT");
				if (liveStreamText == null || liveStreamText.length() == 0) {
					liveStreamText = getString(R.string.no_track);
				}
				else {
					if (audioService != null
							&& audioService.getState() == PlaybackState.Stopped
							&& statusText != null
							&& statusText.equals(getString(R.string.no_track)) == false) {
						liveStreamText = "";
					}
				}
				
				setTrackTitle(liveStreamText);
				return;
			}

			// Only ERROR shows its message as the title; TRACK_CHANGED is not acted on here.
			if (!"com.gardedex.celinedionallsong.broadcast.TRACK_CHANGED".equals(action)
					&& "com.gardedex.celinedionallsong.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.gardedex.celinedionallsong.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}
	
	/**
	 * Walks the playlist in the background and reconciles each tracked cache entry with its file
	 * on disk and with the service's state, returning whether any entry changed so onPostExecute
	 * can redraw the list. activity must be set before execute, since doInBackground reads it
	 * straight away.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, String, Boolean>
	{
		Audio372346 activity;

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// A cancelled task or an unchanged result leaves the list alone.
			if (isCancelled() == false
					&& changed
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist localPlaylist = activity.playlist;
			boolean changed = false;
			
			if (localPlaylist != null && activity.cacheService != null) {
				// Connectivity is sampled once per run.
				boolean wifiConnected = ConnectivityUtil.isWifiConnected();
				boolean online = ConnectivityUtil.isNetworkAvailable();
				if (activity.audioService != null) {
					boolean samePlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					
					// With another playlist in the service, each item is compared against
					// AudioItem.empty(), so no row counts as playing.
					AudioItem playingItem = 
							(samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && isCancelled() == false; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;

						boolean sameAsPlayingItem = item.matches(playingItem);

						// Only check items the cache already tracks
						if (activity.cacheService.isTracked(url)) {
							CacheItem cached = activity.cacheService.getCacheItem(url);
							if (cached.cached) {
								if (!(wifiConnected && activity.isCacheFilePresent(cached.fileName))) {
									activity.cacheService.setFlag(url, false);
									changed = true;
								}
							}
							else if (cached.state == CacheState.DOWNLOADED) {
								if (wifiConnected && activity.isCacheFilePresent(cached.fileName)) {
									activity.cacheService.setFlag(url, true);
								}
								else {
									activity.cacheService.setStatus(url, CacheState.NONE);
								}
							
								changed = true;
							}
							
							CacheState state = cached.state;
							// Queued entries start downloading when online; entries marked PLAYING
							// or STREAMING that are no longer the service's current item become
							// STOPPED.
							if (online
									&& state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.trackType.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							}
							else if ((state == CacheState.PLAYING
										|| state == CacheState.STREAMING)
									&& (!samePlaylist || !sameAsPlayingItem)) {
								activity.cacheService.setStatus(url, CacheState.STOPPED);
								changed = true;
							}
						}
						
						// Reflect the service's state on the playing item
						if (samePlaylist && sameAsPlayingItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(url, CacheState.STREAMING);
								}
								else {
									activity.cacheService.setStatus(url, CacheState.PLAYING);
								}
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.cacheService.setStatus(url, CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else {
					// Without a service only the cached flag and the DOWNLOADED status are
					// reconciled.
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && isCancelled() == false; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						
						if (activity.cacheService.isTracked(url)) {
							CacheItem cached = 
									activity.cacheService.getCacheItem(url);
							
							if (cached.cached) {
								if (wifiConnected && activity.isCacheFilePresent(cached.fileName)) {
									continue;
								}
								activity.cacheService.setFlag(url, false);
							}
							else {
								if (cached.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (wifiConnected && activity.isCacheFilePresent(cached.fileName)) {
									activity.cacheService.setFlag(url, true);
								}
								else {
									activity.cacheService.setStatus(url, CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
	
			// Boxed for the AsyncTask result type.
			return new Boolean(changed);
		}

		@Override protected final void onCancelled() {
		}
	}
}
