package com.gardedex.celinedionallsong;

/**
 * What the audio cache offers its listeners; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
} // interface AudioCacheApi
