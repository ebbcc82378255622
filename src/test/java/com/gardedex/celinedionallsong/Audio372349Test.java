package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Audio372349, the minimal screen of an expandable playlist, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio372349Test
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;

    @Before
    public void setUp()
    {
        service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(new Intent()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the screen and runs the playlist manager jobs it starts, until it starts no more. */
    private Audio372349 open()
    {
        final ActivityController<Audio372349> controller = Robolectric.buildActivity(Audio372349.class).setup();
        for (Intent job; (job = shadowOf(app).getNextStartedService()) != null; )
        {
            Robolectric.buildIntentService(Audio372349_PlaylistManager.class).create().get().onHandleIntent(job);
            idle();
        }
        return controller.get();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(final Audio372349 screen)
    {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static View row(final Audio372349 screen, final int index)
    {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** Long-presses a row and picks "Track info" from its context menu; returns the dialog then shown. */
    private static Dialog trackInfo(final Audio372349 screen, final int index)
    {
        row(screen, index).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(final Dialog dialog, final int id)
    {
        final TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void theExpandablePlaylistIsListedAfterTheManagerExpandedAndSavedIt()
    {
        final Audio372349 screen = open();

        assertEquals(List.of("Track 1", "Track 2", "Track 3"), rows(screen));
        assertTrue(app.getFileStreamPath("Audio372349_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlays()
    {
        final Audio372349 screen = open();
        row(screen, 1).performClick();

        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle();
        assertTrue(service.get().isPlaying());
        assertEquals("Track 2", service.get().getNowPlayingText());
    }

    @Test
    public void trackInfoShowsTheAssetTagsOrOnlyTheTitleWhenTheAssetCannotBeOpened() throws Exception
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        final DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Celine Dion");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Falling into You");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        final Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder("Audio372349/playlist_840216_750743_372349", null)
                .expand(new String[] {"track1.ogg", "gone.ogg"}, new String[] {"Track 1", "Gone"},
                        new String[] {"One", "Missing"}, new String[] {"asset", "asset"});
        new Playlist.PlaylistFile(saved.build()).save(app, "Audio372349_playlist.json");
        final Audio372349 screen = open();

        Dialog info = trackInfo(screen, 0);
        assertEquals(List.of("Track 1", "Celine Dion", "Falling into You", "Pop", "One"), List.of(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.genre_text), text(info, R.id.description_text)));

        info = trackInfo(open(), 1); // a fresh screen: Robolectric prepares a dialog only when it creates it
        assertEquals(List.of("Gone", "", "", "", "Missing"), List.of(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.genre_text), text(info, R.id.description_text)));
    }
} // class Audio372349Test
