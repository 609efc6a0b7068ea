package com.mivorio.dev27966.app207444;

/**
 * What the cache service is to the screens that hold it.
 */
public interface CacheServiceHandle {
    /**
     * Told of every change of an entry's state in a cache map.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheItemState status);
    }
}
