/*
 * Drives the Audio372349 screen through a PlayerHost: launching it from the Dashboard list,
 * letting its playlist manager expand and save the playlist, tapping a row to play, and opening
 * track info from a row's context menu. The open helper handles every playlist manager intent the
 * screen starts, delivering after each, until none remain, so rows exist before any assertion. Row
 * and text read views back, with hidden fields counted as empty.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Audio372349, the minimal screen of an expandable playlist, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio372349Test
{
    /**
     * Supplies the application, the list of started intents that open drains, the deliver step and
     * the audio player reference the tests check.
     */
    private final PlayerHost host = new PlayerHost();

    /** Starts the screen and runs the playlist manager jobs it starts, until it starts no more. */
    private Audio372349 open(final Intent intent)
    {
        final Audio372349 screen = host.start(Audio372349.class, intent);
        // Delivering one job can start another, so the list is rechecked on every pass rather than
        // handled as a fixed count.
        while (!host.started.isEmpty())
        {
            // Each intent goes to a freshly built manager service whose onHandleIntent runs
            // directly on the test thread.
            Robolectric.buildIntentService(Audio372349_PlaylistManager.class).create().get().onHandleIntent(host.started.remove(0));
            host.deliver();
        }
        return screen;
    }

    private Audio372349 open()
    {
        return open(new Intent(host.app, Audio372349.class));
    }

    private static View row(final Audio372349 screen, final int index)
    {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static String text(final View root, final int id)
    {
        final TextView view = root.findViewById(id);
        // Hidden or gone fields read as empty strings, which is why the missing tags in the last
        // test compare equal to "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Long-presses a row and picks "Track info" from its context menu; returns title, artist, album, genre, description. */
    private static List<String> trackInfo(final Audio372349 screen, final int index)
    {
        row(screen, index).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Idling runs the main-thread work the menu click queued, so the info dialog exists before
        // it is read.
        PlayerHost.idle();
        final View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return List.of(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                text(info, R.id.genre_text), text(info, R.id.description_text));
    }

    @Test
    public void opensFromTheLauncherAndGoesUpBackToIt()
    {
        final Dashboard dashboard = host.start(Dashboard.class, new Intent(host.app, Dashboard.class));
        final ListView list = dashboard.findViewById(android.R.id.list);
        int position = 0;
        // Scans adapter items until one equals the screen's title string, so the test does not
        // rely on the entry's position.
        while (!list.getAdapter().getItem(position).equals(dashboard.getString(R.string.Audio372349_activity_title)))
        {
            position++;
        }
        shadowOf(list).performItemClick(position);
        // The intent the Dashboard started is passed to open, so the screen gets exactly what the
        // list click built.
        final Audio372349 screen = open(shadowOf(dashboard).getNextStartedActivity());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Going up is expected to start the Dashboard and finish this screen.
        assertEquals(Dashboard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listsItsPlaylistOnceTheManagerExpandedAndSavedIt()
    {
        final RecyclerView list = open().findViewById(R.id.recycler);

        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        assertEquals(List.of("Track 1", "Track 2", "Track 3"), titles);
        // The saved playlist is checked in the application's private files directory through
        // getFileStreamPath.
        assertTrue(host.app.getFileStreamPath("Audio372349_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlays()
    {
        row(open(), 1).performClick();
        // Delivering after the click lets the tap's playback request reach the player before its
        // state is checked.
        host.deliver();

        assertTrue(host.audio.get().isPlaying());
        assertEquals("Track 2", host.audio.get().getNowPlayingText());
    }

    @Test
    public void trackInfoShowsTheAssetTagsOrOnlyTheTitleWhenTheAssetCannotBeOpened() throws Exception
    {
        // Running AsyncTasks inline and mapping every file descriptor to the one "asset" source
        // makes any asset the screen opens report the three registered tags.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        final DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Celine Dion");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Falling into You");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        // a saved playlist (the manager loads it) whose second track is not among the assets
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("Audio372349/playlist_840216_750743_372349", null)
                .expand(new String[] {"track1.ogg", "gone.ogg"}, new String[] {"Track 1", "Gone"},
                        new String[] {"One", "Missing"}, new String[] {"asset", "asset"}).build())
                .save(host.app, "Audio372349_playlist.json");

        // Row 0 combines the asset's artist, album and genre with the playlist's title and
        // description; row 1, whose file is not among the assets, keeps only its playlist title
        // and description.
        assertEquals(List.of("Track 1", "Celine Dion", "Falling into You", "Pop", "One"), trackInfo(open(), 0));
        // a fresh screen: Robolectric prepares a dialog only when it creates it
        assertEquals(List.of("Gone", "", "", "", "Missing"), trackInfo(open(), 1));
    }
} // class Audio372349Test
