package com.gardedex.celinedionallsong;

/**
 * Receives the tags that a track-info loader read.
 */
public interface TrackInfoCallback
{
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
