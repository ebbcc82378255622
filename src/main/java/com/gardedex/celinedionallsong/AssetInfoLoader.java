/*
 * Reads tag metadata from an asset file descriptor on a background thread and hands the resulting
 * TrackInfo to a callback on the UI thread. doInBackground delegates to extractMetadata, which
 * uses only the first descriptor; a null descriptor or any runtime failure yields
 * TrackInfo.empty() instead of null. onPostExecute skips delivery once the task is cancelled, and
 * onCancelled clears the listener so it is not called afterwards.
 */
package com.gardedex.celinedionallsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class AssetInfoLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
    implements MetadataTask
{
    private TrackInfoCallback listener;

    @Override
    protected final TrackInfo doInBackground(final AssetFileDescriptor... fds)
    {
        return extractMetadata(fds);
    }

    @Override
    protected final void onPostExecute(final TrackInfo trackInfo)
    {
        // Guard so that a task cancelled after its work finished does not deliver a result to a
        // listener that was detached.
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
        this.listener = null;
    }

    public AssetInfoLoader(final TrackInfoCallback listener)
    {
        this.listener = listener;
    }

    private static TrackInfo extractMetadata(AssetFileDescriptor... fds)
    {
        if (fds[0] == null)
        {
            return TrackInfo.empty();
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            final AssetFileDescriptor afd = fds[0];
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            //extract track metadata
            String artistName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Falls back to the album artist tag when the track carries no artist tag, so the
            // artist field is filled from whichever tag exists.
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
        catch (final IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
        catch (final RuntimeException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Runs in finally so the retriever is released whether building the TrackInfo
            // succeeded or threw.
            try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
        }
        // Reached only after one of the exceptions was caught, because the try block returns on
        // success.
        return TrackInfo.empty();
    }
}
