/*
 * Plays the tracks of one held Playlist with at most one MediaPlayer. onStartCommand dispatches
 * PLAY, PAUSE, STOP, PREVIOUS, NEXT and the conditional pause and resume actions. play(index)
 * releases the old player, chooses an asset, a cached file or the streamed uri as the source, and
 * prepares asynchronously; onPrepared starts playback in the foreground and onCompletion advances.
 * A PLAY for another playlist id is held pending until a manager calls onPlaylistLoaded on the
 * static instance. State, track, text, position and errors go out as local broadcasts.
 */
package com.gardedex.celinedionallsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The audio player service: plays the tracks of the playlist it holds with one MediaPlayer.
 * Screens bind it (action START) and drive it with started intents; it reports by local broadcasts.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        /**
         * Preparing lasts from prepareAsync until onPrepared. Stopped is the only state with no
         * loaded track.
         */
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.gardedex.celinedionallsong.audio.action.";
    private static final String EXTRA = "com.gardedex.celinedionallsong.extra.";
    private static final String BROADCAST = "com.gardedex.celinedionallsong.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The static handle through which playlist managers reach the running service. It is cleared
     * on destroy only if it still points to this instance.
     */
    private static AudioService instance;

    /**
     * Milliseconds to seek to once preparation finishes. onPrepared resets it to 0.
     */
    public int startPosition;

    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The item inside the player. play compares against it to resume rather than reload.
     */
    private AudioItem loadedItem;
    /**
     * True only when the uri itself was given to the player, not an asset or a cached file.
     */
    private boolean streaming;

    /**
     * The pending-play fields describe a PLAY waiting for its playlist to load.
     * setPlayOnLoad(false) clears the title and the error receiver.
     */
    private boolean playOnLoad;
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver loadErrorReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Drops any pending play and its receiver before releasing the player.
        setPlayOnLoad(false);
        releasePlayer();
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true asks the system to call onRebind on later binds.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent matches no action and does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            onPlay(intent);
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (playlist != null && getPreviousAction().equals(action))
        {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        else if (playlist != null && getNextAction().equals(action))
        {
            playlist.next(Playlist.PlaylistTrigger.MANUAL);
            play(playlist.getCurrentIndex());
        }
        else if ((ACTION + "PAUSE_IF_PLAYING").equals(action))
        {
            // Pauses only while playing, and broadcasts PAUSED with the current item.
            if (isPlaying())
            {
                pause();
                final Intent paused = broadcast("PAUSED");
                paused.putExtra(EXTRA + "AUDIO_ITEM", getCurrentItem());
                send(paused);
            }
        }
        else if ((ACTION + "PLAY_IF_PAUSED").equals(action))
        {
            final AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
            // Resumes only a paused player whose current item matches the one sent. It also clears
            // InterstitialHelperBase.adShowing, which AdManager.loadBanner checks before showing
            // an interstitial.
            if (isPaused() && getCurrentItem() != null && getCurrentItem().matches(item))
            {
                resume();
                InterstitialHelperBase.adShowing = false;
            }
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    private void onPlay(final Intent intent)
    {
        // Index choice: a requested index of 0 or more, else the playlist's current index, else 0.
        // For example, no extra with the current track at 3 plays 3, and no playlist plays 0.
        final int current = playlist != null ? playlist.getCurrentIndex() : -1;
        final int requested = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        final int index = requested >= 0 ? requested : current >= 0 ? current : 0;
        final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // With no id, or the held playlist's id, playback starts now. Any other id waits for that
        // playlist to load.
        if (playlistId == null || playlist != null && playlistId.equals(playlist.id))
        {
            play(index);
            return;
        }
        // Clears a previous pending play first, so at most one load-error receiver is registered.
        setPlayOnLoad(false);
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        playOnLoad = true;
        pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
        // Listeners now see pendingTitle as the now-playing text.
        sendNowPlayingText();
        final String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (prefix != null)
        {
            // A load error from the manager with this prefix cancels the pending play and restores
            // the normal text.
            loadErrorReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(final Context context, final Intent error)
                {
                    setPlayOnLoad(false);
                    sendNowPlayingText();
                }
            };
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(loadErrorReceiver, filter);
        }
        // The caller's intent that starts the playlist load. A cancelled intent is only logged.
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null)
        {
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                e.printStackTrace();
            }
        }
    }

    /** Plays track {@code index} of the held playlist, or resumes it when it is the paused track. */
    private void play(final int index)
    {
        // Without a playlist there is nothing to play.
        if (playlist == null)
        {
            return;
        }
        // The same item while paused just resumes from its position.
        if (isPaused() && AudioItem.areSame(loadedItem, playlist.getItem(index)))
        {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getCurrentItem();
        // An index with no item stops playback.
        if (item == null)
        {
            stop();
            return;
        }
        loadedItem = item;
        player = new MediaPlayer();
        // The player is created on the main thread, so these callbacks arrive there.
        player.setOnPreparedListener(mp -> onPrepared());
        player.setOnCompletionListener(mp -> onCompletion());
        player.setOnErrorListener((mp, what, extra) ->
        {
            onError("MediaPlayer error " + what + " (" + extra + ")");
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        });
        try
        {
            final AudioCacheMap cacheMap = AudioCacheService.findMap(CACHE_FILE);
            streaming = false;
            if (item.isAsset())
            {
                // An empty or missing folder means the uri is the asset path itself.
                final String path = playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                // The descriptor is closed after setDataSource returns, which MediaPlayer allows.
                try (AssetFileDescriptor afd = getAssets().openFd(path))
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            else if (item.trackType == AudioItem.TrackType.URL && cacheMap != null && cacheMap.isInCache(item.uri))
            {
                player.setDataSource(cacheMap.getPath(item.uri));
            }
            else
            {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // The state, the text and TRACK_CHANGED go out before prepareAsync, so listeners see
            // the new track before any player callback.
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            send(broadcast("TRACK_CHANGED"));
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            onError(e.getMessage());
        }
    }

    private void onPrepared()
    {
        // Applies a seek requested before or during preparation.
        if (startPosition > 0)
        {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        player.start();
        setState(PlaybackState.Playing);
        // Foreground starts only once audio is playing.
        startForeground(R.id.audio_player_notification, buildNotification());
    }

    private void onCompletion()
    {
        // The AUTOMATIC trigger lets the playlist apply its own repeat and order rules. A current
        // index of -1 afterwards means nothing follows, so playback stops.
        playlist.next(Playlist.PlaylistTrigger.AUTOMATIC);
        if (playlist.getCurrentIndex() == -1)
        {
            stop();
        }
        else
        {
            play(playlist.getCurrentIndex());
        }
    }

    private void onError(final String message)
    {
        // The ERROR intent is built first but sent after stop, so listeners get STATE_CHANGED to
        // Stopped before the error.
        final Intent error = broadcast("ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        stop();
        send(error);
    }

    private Notification buildNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null)
            {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(getNowPlayingText());
        // Tapping the notification opens the playlist's screen with a fromNotification extra.
        if (playlist != null && playlist.activityClassName != null)
        {
            final Intent screen = new Intent().setClassName(this, playlist.activityClassName);
            screen.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        return builder.build();
    }

    private void pause()
    {
        // Only a playing player is paused; other states are left as they are.
        if (isPlaying())
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume()
    {
        // Callers call this only in the Paused state, when a player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop()
    {
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    /**
     * The state is left unchanged; callers set it.
     */
    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        loadedItem = null;
        streaming = false;
    }

    private void setState(final PlaybackState newState)
    {
        // Every change is broadcast with its name and a fixed PLAYER_TYPE of 0.
        state = newState;
        final Intent changed = broadcast("STATE_CHANGED");
        changed.putExtra(EXTRA + "STATE", newState.name());
        changed.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(changed);
    }

    private void sendNowPlayingText()
    {
        final Intent changed = broadcast("NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(changed);
    }

    private static Intent broadcast(final String name)
    {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(final Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void setPlayOnLoad(final boolean on)
    {
        // Turning it on only sets the flag. Turning it off also drops the pending title and
        // unregisters the load-error receiver.
        playOnLoad = on;
        if (!on)
        {
            pendingTitle = null;
            if (loadErrorReceiver != null)
            {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(loadErrorReceiver);
                loadErrorReceiver = null;
            }
        }
    }

    /** A manager loaded {@code p} (any thread): plays the pending track, or holds it in place of an idle copy. */
    public static void onPlaylistLoaded(final Playlist p)
    {
        // Posted to the main thread so a manager can call this from its worker thread. The
        // instance is read when the post runs. A matching pending play adopts p and plays the
        // pending index. Otherwise p replaces an equal playlist only while no track is loaded, so
        // a playing copy is left alone.
        new Handler(Looper.getMainLooper()).post(() ->
        {
            final AudioService service = instance;
            if (service == null || p == null)
            {
                return;
            }
            if (service.playOnLoad && p.id.equals(service.pendingPlaylistId))
            {
                service.setPlaylist(p);
                service.setPlayOnLoad(false);
                service.play(service.pendingIndex);
            }
            else if (p.isSamePlaylist(service.playlist) && !service.hasCurrentTrack())
            {
                service.playlist = p;
            }
        });
    }

    /** A manager expanded {@code source}: a pending play on its old track list is dropped. */
    public static void onPlaylistExpanded(final Playlist source)
    {
        // Posted like onPlaylistLoaded. A pending play for this id is cancelled, because its index
        // referred to the track list before expansion.
        new Handler(Looper.getMainLooper()).post(() ->
        {
            final AudioService service = instance;
            if (service != null && service.playOnLoad && source.id.equals(service.pendingPlaylistId))
            {
                service.setPlayOnLoad(false);
            }
        });
    }

    public PlaybackState getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(final Playlist p)
    {
        playlist = p;
        // While a track is loaded, the new playlist's current index is pointed at that item, so
        // next and previous continue from it.
        if (p != null && hasCurrentTrack())
        {
            p.setCurrentIndex(p.indexOf(loadedItem));
        }
    }

    public int getCurrentPosition()
    {
        // The player is read only when playing or paused. Preparing and Stopped give -1.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming()
    {
        return hasCurrentTrack() && streaming;
    }

    public boolean hasCurrentTrack()
    {
        // Preparing counts as having a track.
        return state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem()
    {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText()
    {
        // While a load is pending, the caller's title wins. Otherwise the current item's title is
        // used, or "" if there is no item.
        if (playOnLoad && pendingTitle != null)
        {
            return pendingTitle;
        }
        final AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    /** Seeks the loaded track; while it is still preparing, the position is where it will start. */
    public void seekTo(final int ms)
    {
        // While playing or paused the player seeks at once. While preparing, the position is
        // stored in startPosition. When stopped, nothing happens and no POSITION_CHANGED is sent.
        if (isPlaying() || isPaused())
        {
            player.seekTo(ms);
        }
        else if (state == PlaybackState.Preparing)
        {
            startPosition = ms;
        }
        else
        {
            return;
        }
        final Intent changed = broadcast("POSITION_CHANGED");
        changed.putExtra(EXTRA + "SEEK_POSITION", ms);
        send(changed);
    }

    public void setRepeatMode(final Playlist.RepeatMode mode)
    {
        // Ignored while no playlist is held.
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist, OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistOrder getPlaylistOrder()
    {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }
} // class AudioService
