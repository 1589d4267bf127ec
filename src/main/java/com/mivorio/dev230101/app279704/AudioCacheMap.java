/*
 * Keeps per-url cache entries in an access-ordered LinkedHashMap guarded by the map's own monitor.
 * Every setter goes through obtain, which creates a missing entry and then trims the map to its
 * capacity from the least recently used end, while lookups never create entries. Status changes
 * reach statusListener after the lock is released, but evictions reach evictionListener with the
 * lock still held. Writers and mergeFrom read through snapshot, so they iterate a copy.
 */
package com.mivorio.dev230101.app279704;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by url, least recently used first. Past its capacity
 * the eldest entry is dropped, and its cached file deleted.
 */
public class AudioCacheMap {

    public interface CacheEvictionListener {
        void onEvicted(String url, String path, boolean success);
    }

    /**
     * With capacity 0, the entry any setter creates is evicted as soon as it is added, so this map
     * stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * Access order true: each get or put moves the entry to the end, so iteration runs eldest
     * first, which evictEldest relies on.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    volatile CacheEvictionListener evictionListener;
    volatile CacheController.CacheStatusListener statusListener;

    public AudioCacheMap(int capacity, CacheEvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * Copied under the lock, so callers can iterate in eldest-first order without holding it.
     */
    synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<>(items);
    }

    final synchronized boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    final synchronized CacheItem getItem(String url) {
        CacheItem item = (url == null) ? null : items.get(url);
        // A missing url yields CacheItem.empty() and is not added, while a found one becomes the
        // most recently used.
        return (item == null) ? CacheItem.empty() : item;
    }

    final CacheItem.CacheItemStatus getStatus(String url) {
        return getItem(url).status;
    }

    final void setStatus(String url, CacheItem.CacheItemStatus status) {
        boolean changed;
        // Comparing and assigning under the lock means only a call that really changes the status
        // notifies, e.g. setting DOWNLOADED twice notifies once.
        synchronized (this) {
            CacheItem item = obtain(url);
            changed = item.status != status;
            item.status = status;
        }
        CacheController.CacheStatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(url, status);
    }

    final void setProgressAndStatus(String url, int progress, CacheItem.CacheItemStatus status) {
        // Progress is written first, so a status listener already sees the new progress.
        setProgress(url, progress);
        setStatus(url, status);
    }

    final synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    final boolean isCached(String url) {
        return getItem(url).pinned;
    }

    final synchronized void setCached(String url, boolean cached) {
        obtain(url).pinned = cached;
    }

    final synchronized void setFilename(String url, String filename) {
        obtain(url).filename = filename;
    }

    /**
     * The full path of the url's cached file, or "" when it has none.
     */
    final String getPath(String url) {
        return pathOf(getItem(url));
    }

    private String pathOf(CacheItem item) {
        // Example: filename "1a2b3c4d.mp3" gives getDirectory() + "/1a2b3c4d.mp3", and a null or
        // empty filename gives "".
        return (item.filename == null || item.filename.length() == 0) ? "" : new File(getDirectory(), item.filename).getAbsolutePath();
    }

    final String getKey(String url) {
        return generateFilename(url);
    }

    final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev230101.app279704/cache/audio").getAbsolutePath();
    }

    /**
     * A file name made from the url's hash, keeping its extension: "http://h/a.mp3" gives
     * "1a2b3c4d.mp3".
     */
    final String generateFilename(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // %08x prints the int as eight unsigned hex digits, so a negative hash such as -1 becomes
        // "ffffffff".
        String name = String.format("%08x", AudioItem.normalizeUrl(url).hashCode());
        return (extension == null || extension.length() == 0) ? name : name + "." + extension;
    }

    /**
     * Copies every entry of the other map into this one; the other map's entries win.
     */
    final void mergeFrom(AudioCacheMap other) {
        // Iterating a snapshot of other avoids holding both maps' monitors at once. Entries found
        // only in this map are kept, and obtain may evict entries as new ones are added.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            CacheItem source = entry.getValue();
            synchronized (this) {
                CacheItem item = obtain(entry.getKey());
                item.filename = source.filename;
                item.status = source.status;
                item.pinned = source.pinned;
                item.progress = source.progress;
            }
        }
    }

    /**
     * Callers must hold the monitor. The new entry sits at the end, so with a capacity of 1 or
     * more it survives its own eviction pass.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            evictEldest();
        }
        return item;
    }

    private void evictEldest() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example: capacity 2 with three entries removes just the first one. Only pinned entries
        // with a non-empty path and an existing file get the file deleted and the listener called;
        // the others are dropped silently.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            String path = pathOf(eldest.getValue());
            iterator.remove();
            File file = new File(path);
            if (eldest.getValue().pinned && path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                CacheEvictionListener listener = evictionListener;
                if (listener != null) listener.onEvicted(eldest.getKey(), path, deleted);
            }
        }
    }
}
