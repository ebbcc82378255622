/*
 * Immutable result of a stream status request: listener counts, stream status, bitrate and the
 * current song title.
 */
package com.gardedex.celinedionallsong;

/**
 * A SHOUTcast status line (the body of a stream's "7.html").
 */
public final class LoadResult
{
    /**
     * One instance serves every empty() call, which works because no field can change; every
     * number is 0 and the title is empty.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public LoadResult(final int currentListeners, final int streamStatus, final int peakListeners, final int maxListeners,
                      final int uniqueListeners, final int bitrate, final String songTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as empty, so getSongTitle never returns null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    public static LoadResult empty()
    {
        return EMPTY;
    }
} // class LoadResult
