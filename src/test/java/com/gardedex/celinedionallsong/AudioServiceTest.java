/*
 * Drives AudioService directly under Robolectric, sending it start intents and reading back the
 * local broadcasts it sends, to check playback, pause and resume, what happens at the end of a
 * track, a failing source, and a play that waits for its playlist to be loaded. setUp installs a
 * fake media player whose every source lasts 500 ms and prepares in 10 ms, registers one receiver
 * that records the status broadcasts, and creates the service. Each command helper starts the
 * service with a new start id and then lets 20 ms of main-looper time pass. reports() turns the
 * recorded broadcasts into short strings and clears them, so each assertion sees only what
 * happened since the previous call.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * The service's actions, extras and broadcasts are these prefixes followed by a name used in
     * the tests, such as PLAY, TRACK_INDEX or STATE_CHANGED.
     */
    private static final String ACTION = "com.gardedex.celinedionallsong.audio.action.";
    private static final String EXTRA = "com.gardedex.celinedionallsong.extra.";
    private static final String BROADCAST = "com.gardedex.celinedionallsong.broadcast.";
    /**
     * Prefix of a playlist manager's own actions and broadcasts; it is handed to the service in
     * the PLAYLIST_MANAGER_PREFIX extra, and the test builds the manager's LOAD action and ERROR
     * broadcast from it.
     */
    private static final String PREFIX = "com.gardedex.celinedionallsong.Audio372346.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Incremented before each start, so every command reaches the service with a new id, as the
     * platform would give.
     */
    private int startId;

    @Before
    public void setUp()
    {
        // MediaInfo takes the duration and the preparation delay in ms: each track lasts 500 ms
        // and becomes prepared 10 ms after it is asked to.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 10));
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR", "PAUSED"})
        {
            filter.addAction(BROADCAST + name);
        }
        // Every category an intent carries must be in the filter, so this lets broadcasts that
        // carry the default category still be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // Only created, not started: each test's first command is the service's first start.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    private void command(final Intent intent)
    {
        controller.withIntent(intent).startCommand(0, ++startId);
        // 20 ms outlasts the 10 ms preparation, so a PLAY has reached the Playing state when the
        // helper returns, while staying far short of the 500 ms end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void command(final String action)
    {
        command(new Intent(ACTION + action, null, app, AudioService.class));
    }

    private void play(final Playlist playlist, final int index)
    {
        service.setPlaylist(playlist);
        command(new Intent(ACTION + "PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
    }

    /** The broadcasts since the last call, as "NAME" or "NAME:value" of their main extra. */
    private List<String> reports()
    {
        final List<String> reports = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            final String name = intent.getAction().substring(BROADCAST.length());
            // PAUSED carries the paused item rather than a string, so its uri is reported; every
            // other name reads the extra that matches it, and TRACK_CHANGED falls through to
            // ERROR_MESSAGE, which it lacks, leaving a null value and just the name.
            final String value = name.equals("PAUSED") ? ((AudioItem) intent.getParcelableExtra(EXTRA + "AUDIO_ITEM")).uri
                    : intent.getStringExtra(EXTRA + (name.equals("STATE_CHANGED") ? "STATE"
                    : name.equals("NOW_PLAYING_TEXT_CHANGED") ? "NOW_PLAYING_TEXT" : "ERROR_MESSAGE"));
            reports.add(value == null ? name : name + ":" + value);
        }
        broadcasts.clear();
        return reports;
    }

    @Test
    public void playingAnAssetTrackPreparesItThenPlaysInTheForeground()
    {
        // Index 1 is the second row, so the text shown is "Track 2".
        play(PlaylistTest.fromArrays(app, "372343"), 1);

        assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Track 2", "TRACK_CHANGED",
                "STATE_CHANGED:Playing"), reports());
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getNowPlayingText());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 2", shadowOf(notification).getContentText());
        // The notification's tap opens the player screen of this playlist and marks the intent as
        // coming from the notification.
        final Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.gardedex.celinedionallsong.Audio372343", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausedTracksResumeByPlayAndAfterAnAd()
    {
        final Playlist playlist = PlaylistTest.fromArrays(app, "372343");
        play(playlist, 0);
        // Discards the broadcasts of starting playback, so the assertions below see only the pause
        // and resume.
        reports();

        command("PAUSE");
        // Playing the paused track again resumes it: only Paused then Playing, with no new
        // Preparing.
        play(playlist, 0);
        assertEquals(List.of("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), reports());

        command("PAUSE_IF_PLAYING");
        // Unlike PAUSE, PAUSE_IF_PLAYING also broadcasts PAUSED with the item, which the next
        // command hands back to resume it.
        assertEquals(List.of("STATE_CHANGED:Paused", "PAUSED:track1.ogg"), reports());
        command(new Intent(ACTION + "PLAY_IF_PAUSED", null, app, AudioService.class)
                .putExtra(EXTRA + "AUDIO_ITEM", playlist.getItem(0)));
        assertEquals(List.of("STATE_CHANGED:Playing"), reports());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode()
    {
        final Playlist playlist = PlaylistTest.expander(app).build();
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values())
        {
            playlist.repeatMode = mode;
            play(playlist, 2);
            reports();
            // 520 ms passes the 500 ms length of the track, so its completion is handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(520));
            // Starting on index 2, the test expects OFF to stop with no current index, ONE_TRACK
            // to replay index 2, and ALL_TRACKS to wrap to index 0.
            final int expected = mode == Playlist.RepeatMode.OFF ? -1 : mode == Playlist.RepeatMode.ONE_TRACK ? 2 : 0;
            assertEquals(mode.name(), expected, playlist.getCurrentIndex());
            assertEquals(mode.name(), expected == -1 ? "STATE_CHANGED:Stopped" : "STATE_CHANGED:Preparing", reports().get(0));
            // Stops before the next mode so each round starts from a stopped player.
            command("STOP");
        }
    }

    @Test
    public void aSourceThatFailsIsReportedAndStops()
    {
        final String uri = "http://localhost:8000/audio/track.ogg";
        // The fake player throws this exception when given that source; its message is the one
        // expected in the ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("unreachable"));

        play(PlaylistTest.fromArrays(app, "372348"), 2);

        // The service reports Stopped before the error.
        assertEquals(List.of("STATE_CHANGED:Stopped", "ERROR:unreachable"), reports());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayWaitingForItsPlaylistStartsWhenAManagerLoadsIt() throws Exception
    {
        final Playlist loaded = PlaylistTest.expander(app).build();
        // A play by playlist id rather than by playlist: it carries the title to show while
        // waiting and the pending intent that asks the manager to load the playlist.
        final Intent playOnLoad = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", loaded.id)
                .putExtra(EXTRA + "TITLE", "Track 2").putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", PREFIX)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, new Intent(PREFIX + "action.LOAD")
                        .setClassName(app, "com.gardedex.celinedionallsong.Audio372346_PlaylistManager"), 0));

        command(playOnLoad);
        // The service fires the load intent and meanwhile shows the title it was given.
        assertEquals(PREFIX + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Track 2", service.getNowPlayingText());
        // An ERROR from the manager drops the waiting play, so the later load leaves the service
        // without a playlist.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT));
        loadOnAWorkerThread(loaded);
        assertNull(service.getPlaylist());

        // With no error this time, the loaded playlist is taken and played from the requested
        // index 1.
        command(playOnLoad);
        reports();
        loadOnAWorkerThread(loaded);
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Track 2", "TRACK_CHANGED",
                "STATE_CHANGED:Playing"), reports());
    }

    private static void loadOnAWorkerThread(final Playlist loaded) throws InterruptedException
    {
        // onPlaylistLoaded is called from another thread; after join, idling the main looper runs
        // whatever it posted there.
        final Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
