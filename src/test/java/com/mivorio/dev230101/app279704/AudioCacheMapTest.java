/*
 * Robolectric tests for AudioCacheMap and AudioCacheService, each starting from reset process
 * statics so caches built by earlier tests don't carry over. A helper writes small cache files in
 * which every url is marked cached. The tests check three things: that the screen's own cache file
 * is merged into the shared one a single time and then deleted; that least-recently-used eviction
 * reports to its callback; and that a download started under one cache file is recorded in that
 * file after the service has switched to another.
 */
package com.mivorio.dev230101.app279704;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.util.*;

/** The cache's rules: merging the screen's cache file, eviction, where a download is recorded. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // This clears the static cache registry and the broadcast manager, as a new process would.
        DownloadTest.freshProcess();
    }

    /**
     * The map gets capacity 10, and every url points at the same file name and is marked cached.
     */
    void save(String cacheFile, String filename, String... urls) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String url : urls) {
            map.setFilename(url, filename);
            map.setCached(url, true);
        }
        AudioCacheSaver.write(map, app.getFileStreamPath(cacheFile));
    }

    @Test
    public void mergesTheScreensCacheFileOnce() throws Exception {
        // Both files name a.wav, but with different file names; the shared file's "shared.wav"
        // wins, while b.wav, found only in the screen's file, is added.
        save("audio_cache.dat", "shared.wav", "http://h/a.wav");
        save("Audio30770_cache.dat", "own.wav", "http://h/a.wav", "http://h/b.wav");
        Host host = new Host();
        DownloadTest.start(host);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("shared.wav", cache.getItem("http://h/a.wav").filename);
        assertTrue(cache.isCached("http://h/b.wav"));
        // The screen's file is deleted after the merge, but not at once, so the test polls for it.
        DownloadTest.await(() -> !app.getFileStreamPath("Audio30770_cache.dat").exists());

        // A new screen file written after the merge is not read by a fresh process, which shows
        // that the merge happens only once.
        save("Audio30770_cache.dat", "c.wav", "http://h/c.wav");
        DownloadTest.freshProcess();
        host = new Host();
        DownloadTest.start(host);
        assertFalse(host.service(AudioCacheService.class).hasItem("http://h/c.wav"));
    }

    @Test
    public void evictsTheEldestPastCapacity() throws Exception {
        List<String> evicted = new ArrayList<>();
        // Capacity 2; the listener records each evicted url together with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, deleted) -> evicted.add(url + " " + deleted));
        File a = new File(map.getDirectory(), "a.wav");
        a.getParentFile().mkdirs();
        a.createNewFile();
        map.setFilename("a", "a.wav");
        map.setCached("a", true);
        map.setStatus("b", CacheItem.CacheItemStatus.READY);
        map.getItem("a"); // a is used last, so b is the eldest
        // Adding c pushes out b, the eldest, while a keeps both its entry and its file.
        map.setStatus("c", CacheItem.CacheItemStatus.READY);
        assertTrue(map.hasItem("a") && !map.hasItem("b") && a.exists());
        // Adding d evicts a and deletes its file. b's earlier eviction does not appear in the
        // list, so only "a true" was reported.
        map.setStatus("d", CacheItem.CacheItemStatus.READY);
        assertFalse(map.hasItem("a") || a.exists());
        assertEquals("[a true]", evicted.toString());
    }

    @Test
    public void recordsADownloadInTheFileItStartedFor() throws Exception {
        String url = "http://h/d.wav";
        Host host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // other.dat is the current file at the moment the download request arrives.
        cache.openCache("other.dat", false);
        // a file already there stands in for the fetch: FileDownloader is told to keep it
        File target = new File(cache.getCacheDirectory(), cache.getCacheKey(url));
        target.getParentFile().mkdirs();
        target.createNewFile();
        cache.onStartCommand(new Intent("com.mivorio.dev230101.app279704.AudioCache.action.DOWNLOAD")
                .putExtra(FileDownloader.EXTRA_FROM_URI, url), 0, 1);
        DownloadTest.start(host); // the screen switches the cache to audio_cache.dat
        assertEquals("audio_cache.dat", cache.currentFilename);
        // The url is not in the new current file, but other.dat, read back from disk, holds it as
        // DOWNLOADED with the target's path.
        assertFalse(cache.hasItem(url));
        AudioCacheMap record = AudioCacheLoader.read(app.getFileStreamPath("other.dat"));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, record.getStatus(url));
        assertEquals(target.getPath(), record.getPath(url));
        assertTrue(record.isCached(url) && shadowOf(cache).isForegroundStopped());
    }
}
