/*
 * Runs AssetInfoLoader on a file descriptor and checks the TrackInfo handed to its callback: the
 * tags answered by Robolectric's shadow metadata retriever, or the shared empty TrackInfo when the
 * descriptor is null.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetInfoLoaderTest
{
    private static TrackInfo load(final AssetFileDescriptor afd)
    {
        final AtomicReference<TrackInfo> result = new AtomicReference<>();
        // The executor runs the background step on the calling thread, and idling the main looper
        // runs any result posted there, so the reference is filled before load returns.
        new AssetInfoLoader(result::set).executeOnExecutor(Runnable::run, afd);
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    @Test
    public void deliversTheTagsWithTheAlbumArtistWhenNoArtistIsTagged() throws Exception
    {
        final File file = File.createTempFile("track", ".ogg");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // The 64 bytes match the descriptor length below; the shadow retriever answers from
            // registered metadata, not from this content.
            out.write(new byte[64]);
        }
        final AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The metadata is keyed by a data source built from the same descriptor, offset and length
        // the loader receives, so the retriever can find it.
        final DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "My Heart Will Go On");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Celine Dion");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Let's Talk About Love");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1997");

        final TrackInfo info = load(afd);

        assertEquals("My Heart Will Go On", info.title);
        // No artist tag is registered, so the expected artist comes from the album-artist tag; the
        // untagged genre is expected as an empty string.
        assertEquals("Celine Dion", info.artist);
        assertEquals("Let's Talk About Love", info.album);
        assertEquals("1997", info.year);
        assertEquals("", info.genre);
    }

    @Test
    public void aNullDescriptorGivesTheEmptyTrackInfo()
    {
        assertSame(TrackInfo.empty(), load(null));
    }
}
