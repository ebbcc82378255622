/*
 * Opens a URL track with MediaMetadataRetriever on a background thread and copies its tags into a
 * TrackInfo. The TrackInfo goes to the listener on the main thread unless the task was cancelled.
 * Any runtime failure while reading gives TrackInfo.empty(), and the retriever is released on
 * every path.
 */
package com.gardedex.celinedionallsong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote (URL) track; an unreadable track gives the empty TrackInfo.
 */
public final class UrlInfoLoader extends AsyncTask<String, Void, TrackInfo>
    implements MetadataTask
{
    private TrackInfoCallback listener;

    public UrlInfoLoader(final TrackInfoCallback listener)
    {
        this.listener = listener;
    }

    @Override
    protected final TrackInfo doInBackground(final String... urls)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The URL is passed with an empty header map; a source that cannot be opened throws a
            // RuntimeException, which is caught below.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            String artistName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Falls back to the album artist when the track has no artist tag.
            if (artistName == null)
            {
                artistName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            return new TrackInfo.TrackMetadataBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                                             .setArtist(artistName)
                                             .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                                             .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                                             .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                                             .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                                             .build();
        }
        catch (final RuntimeException ex)
        {
            ex.printStackTrace();
            return TrackInfo.empty();
        }
        finally
        {
            // release() is declared to throw IOException here, so it is caught and only logged,
            // and the result chosen above is still returned.
            try
            {
                retriever.release();
            }
            catch (final java.io.IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected final void onPostExecute(final TrackInfo trackInfo)
    {
        if (this.isCancelled())
        {
            return;
        }

        if (this.listener != null)
        {
            this.listener.onTrackInfoLoaded(trackInfo);
        }
    }

    @Override
    protected final void onCancelled()
    {
        // With the listener cleared, a late onPostExecute has nothing to call, in addition to its
        // isCancelled check.
        this.listener = null;
    }
} // class UrlInfoLoader
