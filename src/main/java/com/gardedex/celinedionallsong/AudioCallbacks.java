package com.gardedex.celinedionallsong;

/**
 * Callbacks of the audio loaders.
 */
public final class AudioCallbacks
{
    private AudioCallbacks()
    {
    }

    /**
     * Result of a stream's status request. Error codes: -1 the body is not a status line,
     * -2 an I/O failure, -3 an HTTP status other than 200.
     */
    public interface AudioLoadCallback
    {
        void onLoaded(LoadResult result);

        void onError(String source, int errorCode);
    }
} // class AudioCallbacks
