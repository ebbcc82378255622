/*
 * Tests Playlist and its builder and file classes against the app's resources under Robolectric.
 * Playlists are built from a screen's four parallel arrays and from expanding an m3u entry. A save
 * and load through private storage must round-trip, and parse failures are checked. Navigation is
 * tested by repeat mode, trigger and shuffle. The static helpers fromArrays and expander build
 * playlists the way screens and managers do, and most tests start from expander's three-track
 * playlist.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * The folder is taken from the part before the slash, as the folder assertions show
     * ("Audio372346").
     */
    private static final String ID_346 = "Audio372346/playlist_840216_750743_372346";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Screen AudioNNNNNN's playlist, built from its arrays as the screens do. */
    static Playlist fromArrays(final Context c, final String screen)
    {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(c);
        builder.id = "Audio" + screen + "/playlist_840216_750743_" + screen;
        builder.activityClassName = "com.gardedex.celinedionallsong.Audio" + screen;
        // Ids are kept in the order files, titles, descriptions, types, the argument order that
        // fromResources expects.
        final int[] ids = new int[4];
        final String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++)
        {
            ids[i] = c.getResources().getIdentifier("Audio" + screen + "_track_" + names[i], "array", c.getPackageName());
        }
        return builder.fromResources(c, ids[0], ids[1], ids[2], ids[3]).build();
    }

    /** What a manager's EXPAND makes of screen 372346's arrays (three asset tracks). */
    static Playlist.PlaylistBuilder expander(final Context c)
    {
        // Title "Expanded" is checked to survive both build and a save/load round trip.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID_346, "Expanded");
        final Resources res = c.getResources();
        return builder.expand(res.getStringArray(R.array.Audio372346_track_files), res.getStringArray(R.array.Audio372346_track_titles),
                res.getStringArray(R.array.Audio372346_track_descriptions), res.getStringArray(R.array.Audio372346_track_types));
    }

    @Test
    public void aScreensArraysGiveItsTracksWithTheirTypes()
    {
        final Playlist playlist = fromArrays(context, "372343");

        assertEquals(3, playlist.size());
        assertEquals("Audio372343", playlist.folder);
        // A freshly built playlist has no current track (-1) until one is chosen.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals("track2.ogg", playlist.getUri(1));
        assertEquals("Track 2", playlist.getItem(1).title);
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(0).trackType);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, playlist.getItem(2).trackType);
        // Judged from each screen's types and files arrays: 372343 has no expandable entry, while
        // 372346 has one.
        assertFalse(Playlist.isExpandable(context, R.array.Audio372343_track_types, R.array.Audio372343_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio372346_track_types, R.array.Audio372346_track_files));
    }

    @Test
    public void expandReplacesThePlaylistEntryByTheTracksOfItsAssetM3u()
    {
        final Playlist playlist = expander(context).build();

        assertEquals(ID_346, playlist.id);
        assertEquals("Expanded", playlist.title);
        assertEquals(3, playlist.size());
        assertEquals("track1.ogg", playlist.getUri(0));
        assertEquals("track3.ogg", playlist.getUri(2));
        assertEquals("Track 3", playlist.getItem(2).title);
        assertEquals("Tracks of a playlist file", playlist.getItem(2).description);
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(1).trackType);
    }

    @Test
    public void aCancelledOrFailedExpandBuildsNothing()
    {
        // Cancelling before expand makes build return null. Likewise, an m3u that does not exist
        // in assets yields null, not an empty playlist.
        final Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder(ID_346, null);
        cancelled.cancel();
        final String[] one = {"more.m3u"};
        assertNull(cancelled.expand(one, one, one, new String[] {"playlist"}).build());

        final String[] missing = {"missing.m3u"};
        assertNull(new Playlist.PlaylistBuilder(ID_346, null).expand(missing, missing, missing, new String[] {"playlist"}).build());
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsFileDate() throws Exception
    {
        final Playlist saved = expander(context).build();
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistFile(saved).save(context, "Audio372346_playlist.json");

        // A fresh PlaylistFile is loaded, so nothing carries over from the one that saved. The
        // current index, repeat mode and file date must all come from disk.
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "Audio372346_playlist.json");
        final Playlist loaded = file.createPlaylist(context);

        assertTrue(loaded.isEqualTo(saved));
        assertEquals("Expanded", loaded.title);
        assertEquals("Audio372346", loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Track 3", loaded.getItem(2).title);
        // The loaded file's lastModified is the saved file's timestamp; managers compare this
        // against the max age.
        assertEquals(context.getFileStreamPath("Audio372346_playlist.json").lastModified(), file.lastModified);
    }

    @Test
    public void unparsableContentFailsAndAnAbsentFileIsNotFound() throws Exception
    {
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            out.write("{not json".getBytes("UTF-8"));
        }
        final Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        try
        {
            // A JSON parse error surfaces as an IOException whose cause is the JSONException. The
            // PlaylistFile then reports hasFailed, and createPlaylist gives null.
            bad.load(context, "bad.json");
            fail();
        }
        catch (IOException expected)
        {
            assertTrue(expected.getCause() instanceof JSONException);
        }
        assertTrue(bad.hasFailed());
        assertNull(bad.createPlaylist(context));

        try
        {
            // A file that was never written throws FileNotFoundException, which is distinct from
            // the parse failure above.
            new Playlist.PlaylistFile().load(context, "absent.json");
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndTrigger()
    {
        final Playlist p = expander(context).build();

        // Trace with the default repeat mode: a MANUAL next from the last track (2) wraps to 0,
        // previous at 0 stays 0, and an AUTOMATIC next from 2 stops at -1.
        p.setCurrentIndex(2);
        p.next(Playlist.PlaylistTrigger.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.PlaylistTrigger.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());

        // ONE_TRACK repeats only for AUTOMATIC: 1 stays 1, while a MANUAL next moves to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        p.next(Playlist.PlaylistTrigger.AUTOMATIC);
        assertEquals(1, p.getCurrentIndex());
        p.next(Playlist.PlaylistTrigger.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: AUTOMATIC from 2 gives 0, and previous from 0 gives 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.PlaylistTrigger.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndTheListOrder()
    {
        final Playlist p = expander(context).build();
        // Current index 1 is set before shuffling. After shuffle, getUri(0) is still "track1.ogg",
        // so the list order is untouched.
        p.setCurrentIndex(1);
        p.order = Playlist.PlaylistOrder.SHUFFLE;
        p.shuffle();

        assertEquals("track1.ogg", p.getUri(0));
        // Previous does not leave track 1, so the shuffled order starts at the current track. Two
        // MANUAL nexts visit 0 and 2 in some order, and a third returns to 1.
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        final Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < 2; i++)
        {
            p.next(Playlist.PlaylistTrigger.MANUAL);
            visited.add(p.getCurrentIndex());
        }
        assertEquals(Set.of(0, 2), visited);
        p.next(Playlist.PlaylistTrigger.MANUAL);
        assertEquals(1, p.getCurrentIndex());
    }
}
