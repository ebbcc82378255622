/*
 * Handles playlist load, expand and save requests on the service's worker thread and reports each
 * outcome by a local broadcast. A load reads a file through Playlist.PlaylistFile and, if the file
 * is new enough and nothing was cancelled, stores the result in the static currentPlaylist. An
 * expand builds a new playlist from currentPlaylist and four string-array resources and replaces
 * it; a save writes currentPlaylist to a file. Each step records a PlaylistStatus in the volatile
 * status field and in shared preferences, where the static query methods read it.
 */
package com.gardedex.celinedionallsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// An IntentService handles one intent at a time, so cancelling and status checks
// go through intents and the shared preferences.
public class Audio372343_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.gardedex.celinedionallsong.Audio372343.PlaylistManager.";
	private static final String PREFS_NAME = "com.gardedex.celinedionallsong.Audio372343.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardedex.celinedionallsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.gardedex.celinedionallsong.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.gardedex.celinedionallsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.gardedex.celinedionallsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardedex.celinedionallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardedex.celinedionallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardedex.celinedionallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.gardedex.celinedionallsong.PlaylistManager.extra.STATUS";
	
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; loader also holds the file writer during a save.
	 */
	private volatile Playlist.PlaylistFile loader; 
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service, which stops when its queue is empty; other
	 * classes reach it through the accessors below.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Starts as UNKNOWN in each new instance, while the copy in shared preferences keeps the last
	 * value across instances.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio372343_PlaylistManager() {
		super("Audio372343_PlaylistManager");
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

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// only cancel loader & expander if they are loading/expanding or not loaded/expanded yet
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		// The expander is cancelled whenever it is running or pending, whatever the status.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches an intent that
		// is already being handled; the cancel intent is still queued by super, and onHandleIntent
		// ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing resets this flag, so every later load or expand handled by the same
				// instance is reported as cancelled.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
								
		        // stop the service
		        stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// A null or empty filename is an error. Otherwise a result is broadcast only if
				// neither the service, the loader nor the expander was cancelled.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The age limit defaults to one day when the extra is missing; createLoadIntent
				// always passes 0, which turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so receivers
							// can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reports hasFailed
							// without throwing.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot taken now, so replacing currentPlaylist later does not
				// change this run.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				
				boolean save = false;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
						
					// Every id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// check, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point ends the run without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								// Source, order, repeat mode and activity class are copied so the
								// expanded playlist keeps the loaded one's settings.
								builder.source = playlist.source;
								builder.order = playlist.order;
								builder.repeatMode = playlist.repeatMode;
								builder.activityClassName = playlist.activityClassName;
								expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// If the builder was cancelled from onStartCommand or onDestroy, the run
					// reports CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
				// broadcasts either PLAYLIST_SAVED or an error.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads with no cancellation or failure and is new
	 * enough. Every other outcome returns null and leaves a status for the caller to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
	    			long age = now - loader.lastModified;
	    			// A limit of 0 or less accepts any age. Otherwise the modification time may
	    			// not lie in the future and may be at most the limit old: with a one-day
	    			// limit, a file modified 30 hours earlier is STALE.
	    			if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
	    				playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(playlist);
	    			} else {
			    		setStatus(PlaylistStatus.STALE);
	    			}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status and prints no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING; on success the
	 * early return skips the error broadcast below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the writer in loader while status is SAVING tells onDestroy that a save is
			// under way, so it leaves the writer alone.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status name; filename and playlist id are added only when non-null, so
	 * receivers can tell which request failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Builds an explicit intent for this service; passing it to startService queues the load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio372343_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 -> never stale, always fresh
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// the status is also stored in the shared preferences so that other components can read it
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so getStatus elsewhere sees
				// the new value once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status, so it works when no service instance is running; it is UNKNOWN
	 * until a status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
