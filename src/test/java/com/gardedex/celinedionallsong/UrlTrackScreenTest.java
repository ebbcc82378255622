/*
 * Plays the URL track on every screen whose url index is set, then checks the title shown and the
 * track info rows built from the metadata registered for URL_URI. It also makes the last created
 * media player report an I/O error and checks that playback stops with the error text left in the
 * title.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The URL track, on each screen that has one.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UrlTrackScreenTest extends ScreenTestBase
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return screensWith(screen -> screen.url >= 0);
    }

    public UrlTrackScreenTest(final Screen screen)
    {
        super(screen);
    }

    @Test
    public void theUrlTrackStreamsAndShowsItsTags() throws Exception
    {
        row(screen.url).performClick();
        host.deliver();
        assertTrue(host.audio.get().isPlaying());
        assertEquals(screen.titles[screen.url], shown(R.id.track_title));

        // Tags are registered for the URL track's own data source. Artist comes from ALBUMARTIST,
        // SHOUTcast is expected hidden (null), and the description is whatever the row shows.
        final DataSource source = DataSource.toDataSource(URL_URI);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Celine Dion");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "D'eux");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1995");
        contextItem(screen.url, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList(screen.titles[screen.url], "Celine Dion", "D'eux", "1995", null,
                text(row(screen.url), R.id.row_description)), trackInfo());
    }

    @Test
    public void withTheServerDownTheUrlTrackStopsAndItsErrorStaysShown()
    {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded, so the last one is the player that the click
        // created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        row(screen.url).performClick();
        host.deliver();

        // what 1 (MEDIA_ERROR_UNKNOWN) and extra -1004 (MEDIA_ERROR_IO) appear as "MediaPlayer
        // error 1 (-1004)".
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.deliver();
        assertTrue(host.audio.get().isStopped());
        assertEquals("MediaPlayer error 1 (-1004)", shown(R.id.track_title));
    }
}
