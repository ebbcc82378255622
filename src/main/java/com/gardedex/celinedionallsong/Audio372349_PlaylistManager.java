/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent picks a branch by
 * action: loadPlaylist, the inline expand step, or savePlaylist. Each step records a
 * PlaylistStatus through setStatus, which also writes it to private SharedPreferences so the
 * static readStatus helpers can query it from any context. A loaded or expanded playlist is kept
 * in the static playlist field, which EXPAND and SAVE read as their input, so they need a prior
 * LOAD, EXPAND or setPlaylist. CANCEL is handled on the main thread in onStartCommand, which flags
 * the current file or builder so the worker's checks see it.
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

public class Audio372349_PlaylistManager extends IntentService {

	public Audio372349_PlaylistManager() {
		super("Audio372349_PlaylistManager");
	}

	@Override
	public void onCreate () { 
		super.onCreate();
		// Obtained once per service instance; every broadcast helper sends through it, so they
		// only work after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {  
		// While a save is running the playlist file is left alone; only a load that is running or
		// pending gets marked cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( playlistFile != null ) {
				if ( playlistFile.isRunning() || playlistFile.isPending() ) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if ( builder != null ) {
			if ( builder.isPending() || builder.isRunning() ) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ( Actions.CANCEL.equals(action) ) {
				// Nothing in this class clears this flag once it is set.
				cancelled = true;
				
				if ( playlistFile != null ) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				if ( builder != null ) {
					builder.cancel();
				}

				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			String action = intent.getAction();

			if ( Actions.LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(ExtraData.FILENAME);
				// Defaults to one day when the caller gives no max age; createLoadIntent passes 0,
				// which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(ExtraData.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (( filename != null ) && ( ! "".equals(filename) )) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loading returns; any of the three signals
					// (the flag, a cancelled file, a cancelled builder) reports CANCELLED_LOADING
					// instead of a result.
					if ( ( ! cancelled ) && ( ! ( ( playlistFile != null ) && ( playlistFile.isCancelled() ) ) && ! ( ( builder != null ) && ( builder.isCancelled() ) ) ) ) {
						if ( loadedPlaylist != null ) {
							broadcastPlaylistLoaded(loadedPlaylist, filename);
						} else {
							// A null result here means loadPlaylist set NOT_FOUND, STALE or
							// ERROR_LOADING, and that status travels in the broadcast.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ( Actions.EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist is currently stored in the static field.
				final Playlist sourcePlaylist = Audio372349_PlaylistManager.playlist;
				if ( sourcePlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sourcePlaylistId = (sourcePlaylist == null) ? null : sourcePlaylist.id;
				final int filesResourceId = intent.getIntExtra(ExtraData.FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(ExtraData.TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(ExtraData.DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(ExtraData.TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(ExtraData.FILENAME);
				// An empty filename turns saving off; a null filename still reads the flag, and
				// savePlaylist then rejects it and broadcasts ERROR_SAVING.
				final boolean save = (("".equals(filename)) ? false : intent.getBooleanExtra(ExtraData.SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					if ( sourcePlaylist != null ) {
						final Resources resources = getResources();
						if ( resources != null ) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs.
							builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if ( builder != null ) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// The expanded playlist keeps the source's id, title, source,
								// order, repeat mode and activity class, and takes its tracks from
								// the four resource arrays.
								builder.source = sourcePlaylist.source;
								builder.order = sourcePlaylist.order;
								builder.repeatMode = sourcePlaylist.repeatMode;
								builder.activityClassName = sourcePlaylist.activityClassName;
								expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				if (( builder != null ) && ( builder.isCancelled() )) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				if ( expandedPlaylist != null ) {
					// Status is set before broadcasting, and the broadcast helper replaces the
					// static playlist, so receivers that query the status or getPlaylist see the
					// expanded result.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if ( save ) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}

			} else if ( Actions.SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes the current static playlist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = Audio372349_PlaylistManager.playlist;
				final String filename = intent.getStringExtra(ExtraData.FILENAME);
				savePlaylist(playlist, filename);

			} else if ( Actions.CANCEL.equals(action) ) {
				// no-op here; handled within onStartCommand()

			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// Kept in the field rather than a local so a cancel request can reach it during load().
		playlistFile = new Playlist.PlaylistFile();
		if ( playlistFile != null ) {
			try {
				// Taken before load() so the age is measured from when the request started.
				final long currentTimeMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if ( ( ! playlistFile.isCancelled() ) && ( ! playlistFile.hasFailed() ) ) {
					final long ageMillisecs = currentTimeMillisecs - playlistFile.lastModified;
					// Example with the one-day default of 86,400,000 ms: a file modified two days
					// ago has age 172,800,000, which is larger, so the status is STALE and null is
					// returned; a modification time in the future gives a negative age and is also
					// treated as stale.
					if (( maxAgeMillisecs > 0 ) && (( ageMillisecs < 0 ) || ( ageMillisecs > maxAgeMillisecs ))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e) { // file doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist sourcePlaylist, String filename) {
		// Null playlist, null filename or empty filename skip straight to the ERROR_SAVING report
		// at the end.
		if (( sourcePlaylist != null ) && ( filename != null ) && ( ! "".equals(filename) )) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(sourcePlaylist);
			if ( playlistFile == null ) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here is what keeps a successful save from reaching the error report
				// below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private LocalBroadcastManager broadcastManager;

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		if ( loadedPlaylist != null ) {
			final Intent intent = new Intent();
			intent.setAction(Broadcasts.PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so receivers that call getPlaylist already see the new
			// playlist.
			Audio372349_PlaylistManager.playlist = loadedPlaylist;
			intent.putExtra(ExtraData.FILENAME, filename);
			intent.putExtra(ExtraData.PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set by loadPlaylist so receivers can tell NOT_FOUND, STALE and
		// ERROR_LOADING apart.
		intent.putExtra(ExtraData.STATUS, status.name());
		intent.putExtra(ExtraData.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if ( expandedPlaylist != null ) {
			final Intent intent = new Intent();
			intent.setAction(Broadcasts.PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio372349_PlaylistManager.playlist = expandedPlaylist;
			intent.putExtra(ExtraData.PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ExtraData.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field must already hold the failure reason, which is why every caller sets it
		// first; filename and playlist id are added only when non-null.
		intent.putExtra(ExtraData.STATUS, status.name());
		if ( filename != null ) {
			intent.putExtra(ExtraData.FILENAME, filename);
		}
		if ( playlistId != null ) {
			intent.putExtra(ExtraData.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	// Fields 
	// ------------------------------------------------------------------------
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static, so it outlives each service instance and is shared with package code through
	 * setPlaylist and getPlaylist.
	 */
	private static Playlist playlist;


	// Getters and setters
	// ------------------------------------------------------------------------
	public static String getActionPrefix() {
		return "com.gardedex.celinedionallsong.Audio372349.PlaylistManager.";
	}
	
	static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}


	// Methods
	// ------------------------------------------------------------------------
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		final SharedPreferences prefs = getSharedPreferences("com.gardedex.celinedionallsong.Audio372349.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.gardedex.celinedionallsong.Audio372349.PlaylistManager", Context.MODE_PRIVATE);
		if (( prefs != null ) && ( prefs.contains("STATUS") )) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;	
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return ( readStatus(contextWrapper) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading as well as LOADING.
		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}
	
	static boolean isBusy(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// SAVING and EXPANDING count as busy; LOADING does not.
		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Actions.LOAD, null, context, Audio372349_PlaylistManager.class);
		intent.putExtra(ExtraData.FILENAME, filename);
		// A max age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so the file is
		// accepted however old it is.
		intent.putExtra(ExtraData.MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	// Constants
	// ------------------------------------------------------------------------
	public static final class ExtraData {
		/**
		 * Extra keys use their own prefix, separate from the one shared by actions and broadcasts.
		 */
		public static final String PREFIX = "com.gardedex.celinedionallsong.PlaylistManager.extra.";

		public static final String PLAYLIST_ID =			PREFIX + "PLAYLIST_ID";

		public static final String FILENAME =				PREFIX + "FILENAME";

		public static final String STATUS =					PREFIX + "STATUS";
		public static final String FILES_RES_ID =			PREFIX + "FILES_RES_ID";
		public static final String TITLES_RES_ID =			PREFIX + "TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID =	PREFIX + "DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID =		PREFIX + "TRACK_TYPES_RES_ID";

		public static final String SAVE_AFTER_EXPANDING =	PREFIX + "SAVE_AFTER_EXPANDING";
		public static final String MAX_AGE_MILLISECS =		PREFIX + "MAX_AGE_MILLISECS";

	}

	public static final class Actions {
		/**
		 * Actions and Broadcasts share one prefix and differ by their "action." and "broadcast."
		 * segments.
		 */
		public static final String PREFIX = 				getActionPrefix();

		public static final String LOAD = 					PREFIX + "action.LOAD";
		public static final String SAVE = 					PREFIX + "action.SAVE";
		public static final String EXPAND = 				PREFIX + "action.EXPAND";
		public static final String CANCEL = 				PREFIX + "action.CANCEL";
	}

	public static final class Broadcasts {
		public static final String PREFIX = 				getActionPrefix();

		public static final String PLAYLIST_LOADED = 		PREFIX + "broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_SAVED = 		PREFIX + "broadcast.PLAYLIST_SAVED";
		public static final String PLAYLIST_NOT_LOADED = 	PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = 		PREFIX + "broadcast.PLAYLIST_EXPANDED";
		public static final String ERROR =					PREFIX + "broadcast.ERROR";
	}
	
}
