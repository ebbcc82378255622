/*
 * Loads, saves and expands playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. The static currentPlaylist connects the actions: LOAD
 * and EXPAND replace it, SAVE writes it out, and EXPAND reads it, so a LOAD or setCurrentPlaylist
 * must come before EXPAND or SAVE. Each stage goes through setStatus, which writes a status name
 * to private shared preferences, so other components can poll it through the static is... helpers
 * without binding. CANCEL is caught in onStartCommand on the main thread, which flags the running
 * loader or builder while onHandleIntent is still busy.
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

import com.gardedex.celinedionallsong.Playlist.PlaylistBuilder;
import com.gardedex.celinedionallsong.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio372348_PlaylistManager extends IntentService
{
    /**
     * Static so it outlives each service instance, because an IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker. The same field holds the loader during LOAD and the writer during SAVE.
     */
    private volatile PlaylistFile playlistLoader = null;
    private volatile PlaylistBuilder playlistExpander = null;
    /**
     * Set only by CANCEL and never cleared here, so every later LOAD or EXPAND in the same
     * instance reports a cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the persisted status; broadcastError reads it for the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;
    
    
    static void setCurrentPlaylist(Playlist playlist)
    {
	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
	return currentPlaylist;
    }
    

    public Audio372348_PlaylistManager()
    {
	super("Audio372348_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
	// A PlaylistFile created for saving is left to finish, so a save in progress is not cut short
	// when the service is destroyed.
	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && 
		(playlistLoader.isRunning() || playlistLoader.isPending()))
	{
	    playlistLoader.state = PlaylistFile.LoadState.CANCELLED;   
	}
	
	if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
	{
	    playlistExpander.cancel();
	}
	
	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
	if (intent != null)
	{
	    final String action = intent.getAction();
	    // Handled here because onHandleIntent runs one intent at a time, so a queued CANCEL would
	    // only arrive after the running LOAD or EXPAND had finished.
	    if ("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.action.CANCEL".equals(action))
	    {
		cancelled = true;
		if (playlistLoader != null)
		{
		    playlistLoader.state = PlaylistFile.LoadState.CANCELLED;    
		}
		if (playlistExpander != null)
		{
		    playlistExpander.cancel();    
		}
		stopSelf();
	    }
	}
	
	// The superclass still queues the intent, CANCEL included, and onHandleIntent then ignores it.
	return super.onStartCommand(intent, flags, startId);
    }

    
    @Override
    protected void onHandleIntent(Intent intent)
    {
	if (intent != null)
	{
	    final String action = intent.getAction();
	    
	    if ("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.action.LOAD".equals(action))
	    {
		// Set before any work, so isLoadingOrExpanding reports true for the whole load.
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME");
		// defaults to one day
		final long maxAge = intent.getLongExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
			DateUtils.DAY_IN_MILLIS);
		// A null or empty filename is reported as ERROR_LOADING without touching storage.
		if ((filename == null) || filename.equals(""))
		{
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		}
		else
		{
		    // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING; null means
		    // anything but FRESH.
		    final Playlist playlist = loadPlaylist(filename, maxAge);
		    // Cancellation can come from the flag, the loader, or a builder left over from an
		    // earlier EXPAND in this instance.
		    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
			((playlistExpander == null) || !playlistExpander.isCancelled()))
		    {
			if (playlist == null)
			{
			    final Intent newIntent = new Intent();
			    newIntent.setAction("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    newIntent.addCategory(
				    android.content.Intent.CATEGORY_DEFAULT);
			    // The status tells receivers why, for example STALE when the file is older than
			    // maxAge.
			    newIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.STATUS",
				    status.name());
			    newIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", filename);
			    broadcastManager.sendBroadcast(newIntent);
			}
			else
			{
			    if (playlist != null)
			    { 
				final Intent newIntent = new Intent();
				newIntent.setAction("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.PLAYLIST_LOADED");
				newIntent.addCategory(
					android.content.Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast, so a receiver calling getCurrentPlaylist sees the
				// new playlist.
				currentPlaylist = playlist;
				newIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", filename);
				newIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
				broadcastManager.sendBroadcast(newIntent);
			    }
			}
		    }
		    else
		    {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    }
		}
	    }
	    else if ("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.action.SAVE".equals(action))
	    {
		setStatus(PlaylistStatus.SAVING);
		// A null current playlist or a null or empty filename makes savePlaylist report
		// ERROR_SAVING.
		savePlaylist(currentPlaylist, intent.getStringExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME"));
	    }
	    else if ("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.action.EXPAND".equals(action))
	    {
		setStatus(PlaylistStatus.EXPANDING);
		String playlistId = null;
		// A local snapshot, so a setCurrentPlaylist call during the expansion cannot swap the
		// playlist midway.
		final Playlist playlist = currentPlaylist;
		Playlist expandedPlaylist = null;
		if (playlist != null)
		{ 
		    playlistId = playlist.id;
		    final Resources resources = getResources();
		    // All four array ids must be supplied. The default 0 is not a valid resource id, and
		    // getStringArray throws Resources.NotFoundException for it.
		    final int filesArrayResId = intent.getIntExtra(
			    "com.gardedex.celinedionallsong.PlaylistManager.extra.FILES_RES_ID", 0);
		    final int titlesArrayResId = intent.getIntExtra(
			    "com.gardedex.celinedionallsong.PlaylistManager.extra.TITLES_RES_ID", 0);
		    final int descriptionsArrayResId = intent.getIntExtra(
			    "com.gardedex.celinedionallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    final int typesArrayResId = intent.getIntExtra(
			    "com.gardedex.celinedionallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    final String filename = intent.getStringExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME");
		    final boolean saveAfterExpanding;
		    {
			boolean save = false;
			// A null filename also passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!("".equals(filename)))
			{
			    save = intent.getBooleanExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			saveAfterExpanding = save;
		    }

		    // A cancel that arrived before work began stops here without building anything.
		    if (cancelled)
		    {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return;
		    }
		    else if (playlist != null)
		    {
			if (resources != null)
			{
			    // The builder takes only id and title, so the fields below are copied to keep
			    // source, order, repeat mode and activity class on the expanded playlist.
			    playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
			    if (playlistExpander != null)
			    {
				final String[] fileList = resources.getStringArray(filesArrayResId);
				final String[] titleList = resources.getStringArray(titlesArrayResId);
				final String[] descriptionList = resources.getStringArray(descriptionsArrayResId);
				final String[] typeList = resources.getStringArray(typesArrayResId);
				
				playlistExpander.source = playlist.source;
				playlistExpander.order = playlist.order;
				playlistExpander.repeatMode = playlist.repeatMode;
				playlistExpander.activityClassName = playlist.activityClassName;
				
				expandedPlaylist = playlistExpander.
					expand(fileList, titleList, descriptionList, typeList).
					build();
			    }
			}
		    }

		    // A cancelled builder takes precedence over any playlist it returned.
		    if (playlistExpander != null && playlistExpander.isCancelled())
		    {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		    }
		    else
		    { 
			if (expandedPlaylist != null)
			{
			    setStatus(PlaylistStatus.EXPANDED);
			    AudioService.onPlaylistExpanded(playlist);

			    if (expandedPlaylist != null)
			    {
				final Intent newIntent = new Intent();
				newIntent.setAction("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				newIntent.addCategory(
					android.content.Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				newIntent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.PLAYLIST_ID",
					expandedPlaylist.id);
				broadcastManager.sendBroadcast(newIntent);
			    }
	    
			    // Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
			    // SAVED or ERROR_SAVING.
			    if (saveAfterExpanding)
			    {
				savePlaylist(expandedPlaylist, filename);
			    }
			}
			else
			{
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, playlistId);
			}
		    }
		}
		else
		{
		    // Without a current playlist the error carries neither filename nor id.
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    }
	    else if ("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.action.CANCEL".equals(action))
	    {
		// cancelling is handled in onStartCommand
	    }
	}
    }
    
    
    /**
     * Returns a playlist only when the file loaded, was not cancelled and passed the age check;
     * otherwise null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
	playlistLoader = new PlaylistFile();
	Playlist playlist = null;

	if (playlistLoader != null)
	{
	    try
	    {
		// Read before the load, so the time the load itself takes does not count toward the file's
		// age.
		final long now = System.currentTimeMillis();		
		playlistLoader.load(this, filename);

		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
		{
		    // a max age of 0 or less disables the staleness check
		    final long fileAge = now - playlistLoader.lastModified;
		    // With maxAge of one day (86,400,000 ms), a file last modified two days ago gives
		    // fileAge 172,800,000 and is STALE. A negative age, meaning a modification time in the
		    // future, is STALE too.
		    if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge)))
		    {
			setStatus(PlaylistStatus.STALE);
		    }
		    else
		    {
			playlist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		    } 
		}
	    }
	    catch (FileNotFoundException fnf)
	    {
		// Caught before IOException because FileNotFoundException is a subclass of it.
		setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException ioe)
	    {
		ioe.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	
	return playlist;
    }

    
    /**
     * Writes the playlist through a PlaylistFile and broadcasts PLAYLIST_SAVED. Any failure,
     * whether a bad argument or an IOException, ends in the single ERROR_SAVING path below.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
	boolean ok = false;
	
	if ((playlist != null) && (filename != null) && !"".equals(filename))
	{
	    setStatus(PlaylistStatus.SAVING);
	    // Stored in playlistLoader so that onDestroy, seeing status SAVING, leaves this write
	    // alone.
	    playlistLoader = new PlaylistFile(playlist);
	    if (playlistLoader == null)
	    {
		return;
	    }
	    try
	    {
		playlistLoader.save(this, filename);
		setStatus(PlaylistStatus.SAVED);
		ok = true;
		Intent intent = new Intent();
		intent.setAction("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(
			android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	    }
	    catch (IOException ioe)
	    {
		ioe.printStackTrace();
	    }
	}

	if (!ok)
	{
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
    }


    /**
     * commit writes synchronously, so a getStatus call straight after sees the new value in any
     * component.
     */
    private void setStatus(PlaylistStatus status)
    {
	this.status = status;

	SharedPreferences prefs = getSharedPreferences(
		"com.gardedex.celinedionallsong.Audio372348.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs != null)
	{
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null)
	    {
		editor.putString("STATUS", status.name());
		editor.commit();
	    }
	}
    }
    
    /**
     * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	SharedPreferences prefs = context.getSharedPreferences(
		"com.gardedex.celinedionallsong.Audio372348.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs != null)
	{
	    if (prefs.contains("STATUS"))
	    {
		status = PlaylistStatus.valueOf(
			prefs.getString("STATUS", 
				PlaylistStatus.UNKNOWN.name()));
	    }
	}
	
	return status;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
	final PlaylistStatus status = getStatus(context);
	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
	final PlaylistStatus status = getStatus(context);
	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 turns the staleness check off, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
	Intent intent = new Intent("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.action.LOAD", null, 
		context, Audio372348_PlaylistManager.class);
	intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", filename);
	intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
		0L);
	return intent;
    }
    
    /**
     * Reads the status field, so callers set the status first, as each call site does.
     */
    private void broadcastError(String filename, String playlistId)
    {
	final Intent intent = new Intent();
	intent.setAction("com.gardedex.celinedionallsong.Audio372348.PlaylistManager.broadcast.ERROR");
	intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.STATUS", status.name());
	if (filename != null)
	{
	    intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.FILENAME", filename);
	}
	if (playlistId != null)
	{
	    intent.putExtra("com.gardedex.celinedionallsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}
	broadcastManager.sendBroadcast(intent);
    }
    
    
    /**
     * Shared by every action and broadcast string used above.
     */
    public static String getActionPrefix()
    {
	return "com.gardedex.celinedionallsong.Audio372348.PlaylistManager.";
    }
}
