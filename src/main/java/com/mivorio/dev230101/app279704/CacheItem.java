package com.mivorio.dev230101.app279704;

/**
 * One entry of an {@link AudioCacheMap}: the cached file's name, its status and whether the file
 * is kept (pinned) in the cache.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    String filename = "";
    CacheItemStatus status = CacheItemStatus.NONE;
    boolean pinned;
    int progress;

    /**
     * Every caller gets this same instance, so its fields must not be changed.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
