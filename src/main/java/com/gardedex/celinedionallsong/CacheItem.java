package com.gardedex.celinedionallsong;

/**
 * One entry of an AudioCacheMap: the cache file of a track, whether it is kept, its state and
 * the saved playback position.
 */
public class CacheItem {

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }
} // class CacheItem
