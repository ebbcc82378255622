/*
 * Runs each of the six playlist manager services through its worker method under Robolectric and
 * checks the broadcasts it sends, the status its static query reports and the playlist its static
 * accessors hold. Each test loops over MANAGERS and sets up state through two channels: the static
 * playlist set through the manager's accessor, and the JSON file in the app's private storage. The
 * run helpers turn every broadcast into "NAME" or "NAME:STATUS" so that the order of broadcasts
 * can be compared as a list. A receiver must be registered before the job runs and the main looper
 * idled afterwards, or the local broadcasts are lost.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The six playlist managers' jobs, each run over all six as their screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra keys share this one prefix across all managers, while actions and broadcasts use the
     * per-screen prefix().
     */
    private static final String EXTRA = "com.gardedex.celinedionallsong.PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000). It serves as the LOAD max age, and the stale
     * test backdates the file by two of these.
     */
    private static final long DAY = 86400000L;

    /** One manager: screen number, class, its static status query and playlist accessors, expandable data. */
    private record M(String n, Class<? extends IntentService> cls, Function<ContextWrapper, PlaylistStatus> status,
                     Supplier<Playlist> get, Consumer<Playlist> set, boolean expandable)
    {
        /**
         * Namespace for a manager's actions and broadcasts, e.g. n "372343" gives
         * "com.gardedex.celinedionallsong.Audio372343.PlaylistManager.".
         */
        String prefix()
        {
            return "com.gardedex.celinedionallsong.Audio" + n + ".PlaylistManager.";
        }

        /**
         * Name of the playlist file in the app's private files dir, e.g.
         * "Audio372343_playlist.json". SAVE writes it and LOAD reads it.
         */
        String file()
        {
            return "Audio" + n + "_playlist.json";
        }
    }

    /**
     * The status query and accessors are static method references, so state set here persists
     * across tests and managers. Expandable managers turn their arrays into the three m3u tracks
     * on EXPAND; the others keep the array's files as they are.
     */
    private static final M[] MANAGERS = {
        new M("372343", Audio372343_PlaylistManager.class, Audio372343_PlaylistManager::getStatus,
                Audio372343_PlaylistManager::getCurrentPlaylist, Audio372343_PlaylistManager::setCurrentPlaylist, false),
        new M("372346", Audio372346_PlaylistManager.class, Audio372346_PlaylistManager::readStatus,
                Audio372346_PlaylistManager::getCurrentPlaylist, Audio372346_PlaylistManager::setCurrentPlaylist, true),
        new M("372348", Audio372348_PlaylistManager.class, Audio372348_PlaylistManager::getStatus,
                Audio372348_PlaylistManager::getCurrentPlaylist, Audio372348_PlaylistManager::setCurrentPlaylist, false),
        new M("372349", Audio372349_PlaylistManager.class, Audio372349_PlaylistManager::readStatus,
                Audio372349_PlaylistManager::getPlaylist, Audio372349_PlaylistManager::setPlaylist, true),
        new M("372350", Audio372350_PlaylistManager.class, Audio372350_PlaylistManager::readStatus,
                Audio372350_PlaylistManager::getCurrentPlaylist, Audio372350_PlaylistManager::setCurrentPlaylist, false),
        new M("372352", Audio372352_PlaylistManager.class, Audio372352_PlaylistManager::getStatus,
                Audio372352_PlaylistManager::getCurrentPlaylist, Audio372352_PlaylistManager::setCurrentPlaylist, true),
    };

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Looks up the array named "AudioNNNNNN_track_" + kind, e.g. "Audio372346_track_files".
     * getIdentifier yields 0 when no such resource exists.
     */
    private int array(final M m, final String kind)
    {
        return app.getResources().getIdentifier("Audio" + m.n + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent intent(final M m, final String action)
    {
        // Explicit intent addressed to the manager class. Every request carries the file name, so
        // each manager works only on its own file.
        return new Intent(m.prefix() + "action." + action, null, app, m.cls).putExtra(EXTRA + "FILENAME", m.file());
    }

    private Intent load(final M m, final long maxAge)
    {
        // maxAge goes in as a long. A file older than this is reported STALE, and 0 turns the
        // check off.
        return intent(m, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND as the screens send it: the screen's arrays, its file, save after expanding. */
    private Intent expand(final M m)
    {
        return intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(m, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(m, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m, "types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The playlist a screen builds: empty before EXPAND, or from its arrays. */
    private Playlist screenPlaylist(final M m, final boolean fromArrays)
    {
        // The id keeps the "AudioNNNNNN/playlist_..." shape that the screens use. The expand test
        // checks that EXPAND preserves it.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio" + m.n + "/playlist_840216_750743_" + m.n;
        builder.activityClassName = "com.gardedex.celinedionallsong.Audio" + m.n;
        if (fromArrays)
        {
            builder.fromResources(app, array(m, "files"), array(m, "titles"), array(m, "descriptions"), array(m, "types"));
        }
        return builder.build();
    }

    /** Hands the intent to the service's worker method; returns the broadcasts as "NAME" or "NAME:STATUS". */
    private List<String> run(final M m, final IntentService service, final Intent intent)
    {
        final List<String> got = new ArrayList<>();
        final BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent broadcast)
            {
                final String status = broadcast.getStringExtra(EXTRA + "STATUS");
                // Strips the prefix and "broadcast.", so an action ending
                // ".broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
                // "PLAYLIST_NOT_LOADED:STALE".
                got.add(broadcast.getAction().substring(m.prefix().length() + "broadcast.".length())
                        + (status == null ? "" : ":" + status));
            }
        };
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(m.prefix() + "broadcast." + name);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only filters that list that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, filter);
        // onHandleIntent is protected, so it is called reflectively. It runs synchronously on the
        // test thread instead of on the service's worker thread, so the job has finished before
        // the looper is idled.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // LocalBroadcastManager delivers through a main-looper handler. Idling flushes the queued
        // broadcasts into the receiver before it is unregistered.
        shadowOf(Looper.getMainLooper()).idle();
        broadcasts.unregisterReceiver(receiver);
        return got;
    }

    private List<String> run(final M m, final Intent intent)
    {
        // Each request gets a freshly created service, which is destroyed after its single job.
        // The cancel test instead reuses one instance.
        final IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(m.cls, intent).create();
        final List<String> got = run(m, controller.get(), intent);
        controller.destroy();
        return got;
    }

    @Test
    public void savedPlaylistLoadsFreshAndIsHandedToTheScreen()
    {
        for (final M m : MANAGERS)
        {
            // Saving and then clearing the static playlist forces LOAD to rebuild it from the
            // file, not from memory.
            final Playlist saved = screenPlaylist(m, true);
            m.set.accept(saved);
            assertEquals(m.n, List.of("PLAYLIST_SAVED"), run(m, intent(m, "SAVE")));
            m.set.accept(null);

            assertEquals(m.n, List.of("PLAYLIST_LOADED"), run(m, load(m, DAY)));
            assertEquals(m.n, PlaylistStatus.FRESH, m.status.apply(app));
            assertTrue(m.n, saved.isEqualTo(m.get.get()));
        }
    }

    @Test
    public void stalePlaylistOrNoFileIsNotLoaded() throws Exception
    {
        for (final M m : MANAGERS)
        {
            new Playlist.PlaylistFile(screenPlaylist(m, true)).save(app, m.file());
            final File file = app.getFileStreamPath(m.file());
            // Backdating by 2 * DAY makes the file older than the DAY max age used next, which
            // yields STALE.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
            assertEquals(m.n, List.of("PLAYLIST_NOT_LOADED:STALE"), run(m, load(m, DAY)));
            assertEquals(m.n, PlaylistStatus.STALE, m.status.apply(app));
            // max age 0 (the screens' choice while showing track info) skips the age check
            assertEquals(m.n, List.of("PLAYLIST_LOADED"), run(m, load(m, 0L)));

            // With the file gone, the same LOAD reports NOT_FOUND instead of STALE.
            assertTrue(file.delete());
            assertEquals(m.n, List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(m, load(m, DAY)));
            assertEquals(m.n, PlaylistStatus.NOT_FOUND, m.status.apply(app));
        }
    }

    @Test
    public void expandBuildsFromTheScreenArraysWithTheM3uTracksAndSaves()
    {
        for (final M m : MANAGERS)
        {
            final Playlist empty = screenPlaylist(m, false);
            m.set.accept(empty);
            // SAVE_AFTER_EXPANDING makes one EXPAND request send both broadcasts, EXPANDED first.
            // The status then ends as SAVED.
            assertEquals(m.n, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m, expand(m)));
            assertEquals(m.n, PlaylistStatus.SAVED, m.status.apply(app));

            final Playlist expanded = m.get.get();
            assertEquals(m.n, empty.id, expanded.id);
            final List<String> uris = new ArrayList<>();
            for (int i = 0; i < expanded.size(); i++)
            {
                uris.add(expanded.getUri(i));
            }
            // Expandable screens replace their playlist entry with track1..track3. The others list
            // exactly their files array.
            assertEquals(m.n, m.expandable ? List.of("track1.ogg", "track2.ogg", "track3.ogg")
                    : Arrays.asList(app.getResources().getStringArray(array(m, "files"))), uris);
            if (m.expandable)
            {
                assertEquals(m.n, "Track 3", expanded.getItem(2).title);
            }
            assertTrue(m.n, app.getFileStreamPath(m.file()).exists());
        }
    }

    @Test
    public void aCorruptSavedPlaylistEndsInErrorLoadingAndTheReopenedScreenListsAgain() throws Exception
    {
        for (final M m : MANAGERS)
        {
            // Writes a truncated JSON object, which makes LOAD fail while parsing. The file is
            // present and fresh, so neither NOT_FOUND nor STALE applies.
            try (FileOutputStream out = app.openFileOutput(m.file(), Context.MODE_PRIVATE))
            {
                out.write("{\"id\": \"Audio".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(m.n, List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(m, load(m, DAY)));
            assertEquals(m.n, PlaylistStatus.ERROR_LOADING, m.status.apply(app));
        }
        // Audio372349 has no refresh item: re-opened, it loads again and expands its list
        final RecyclerView list = new PlayerHost().start(Audio372349.class, new Intent(app, Audio372349.class))
                .findViewById(R.id.recycler);
        // Three rows appear even though every manager's file was left corrupt by the loop above.
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void cancelStopsTheNextJobWithOneError()
    {
        for (final M m : MANAGERS)
        {
            // One service instance serves the whole sequence, so what CANCEL sets still applies to
            // the EXPAND and LOAD that follow.
            final IntentServiceController<? extends IntentService> controller =
                    Robolectric.buildIntentService(m.cls, intent(m, "CANCEL")).create();
            final IntentService service = controller.get();
            // CANCEL arrives through onStartCommand (flags 0, startId 1), the way a started
            // service receives it, and not through the run helper. Both following jobs then end in
            // ERROR with their own cancelled status.
            service.onStartCommand(intent(m, "CANCEL"), 0, 1);

            m.set.accept(screenPlaylist(m, false));
            assertEquals(m.n, List.of("ERROR:CANCELLED_EXPANDING"), run(m, service, expand(m)));
            assertEquals(m.n, PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
            assertEquals(m.n, List.of("ERROR:CANCELLED_LOADING"), run(m, service, load(m, DAY)));
            assertEquals(m.n, PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
            controller.destroy();
        }
    }
} // class PlaylistManagerTest
