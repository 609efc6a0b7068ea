package com.mivorio.dev27966.app207444;

/**
 * One entry of an AudioCacheMap: what the cache knows about one audio url.
 */
public class CacheItem {
    /**
     * What is happening with the url now. The name of the constant is what the cache service
     * broadcasts in STATUS_CHANGE and what the cache file stores.
     */
    public enum CacheItemState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheItemState state = CacheItemState.NONE;
    /**
     * Set while the downloaded copy is usable; AudioCacheMap.isInCache needs it.
     */
    public boolean pinned;
    /**
     * Name of the downloaded file inside the cache folder, "" when there is none.
     */
    public String fileName = "";
    /**
     * Resume position kept for the url.
     */
    public int progress;

    /**
     * A fresh item for a url the cache has no entry for.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A copy, so callers on other threads read a stable snapshot of the entry.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = this.state;
        item.pinned = this.pinned;
        item.fileName = this.fileName;
        item.progress = this.progress;
        return item;
    }
}
