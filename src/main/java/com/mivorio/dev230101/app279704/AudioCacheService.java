/*
 * Keeps the current audio cache map and runs the loader, saver, updater and downloader services
 * through started intents, listening for their results on local broadcasts. Maps are shared
 * through a static registry keyed by cache filename, because those services get only a name. A
 * download runs through startDownload, which queues the item, raises the foreground count and
 * marks the URL pending, and FileDownloaderReceiver, which updates the item and counts the
 * download off. When the count reaches zero the service saves if dirty and leaves the foreground.
 * Dirtiness compares the last activity time with the start time of the last save that succeeded.
 */
package com.mivorio.dev230101.app279704;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    /**
     * Set only when the saver reports SAVED for savingFilename, and compared in isDirty.
     */
    private long lastSavedTime;
    /**
     * Time at which startSaver launched the current save. It becomes lastSavedTime only once that
     * save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Raised on every item status change and on each finished load, so any of these makes isDirty
     * true until a later save succeeds.
     */
    private long lastActivityTime;
    /**
     * Name the saver is writing, or empty when idle. startSaver refuses a second save of this
     * name, and saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name the loader is reading, or empty when idle. loadCache skips a repeat request for it, and
     * CANCELLED, FILE_NOT_FOUND and ERROR replies are matched against it.
     */
    private String loadingFilename;
    /**
     * Name under which the current map is registered, or empty when no file is open. Downloads
     * carry it in their intent so completions can be matched back through isCurrentList.
     */
    String currentFilename = "";
    /**
     * Cleared when a load of that name starts. Saver receivers load it once the pending save
     * finishes.
     */
    private String queuedFilename = "";
    /**
     * The four receivers are created and registered once in onCreate and unregistered in
     * onDestroy. Null means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Capacity of a newly created cache map
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * Exposes the capacity so other classes can create maps of the same size.
     */
    static int getDefaultCapacity() { return DEFAULT_CAPACITY; }

    // One cache for each file/stream/page
    private static Map<String, AudioCacheMap> caches;

    /**
     * Null or empty keys are ignored. A null map removes the entry, because ConcurrentHashMap
     * rejects null values.
     */
    public static void putCache(String cacheKey, AudioCacheMap cache) {
        if (cacheKey == null || cacheKey.length() <= 0) return;
        // Created on first use, so getCache returns null until some map has been registered.
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches != null) {
            if (cache != null) {
                caches.put(cacheKey, cache);
            }
            else {
                caches.remove(cacheKey);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map is registered, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String cacheKey) {
        if (cacheKey != null && cacheKey.length() > 0 && caches != null) return caches.get(cacheKey);
        return null;
    }

    /**
     * Reads the flag set by markNotFound from the private "AudioCacheService" preferences. For
     * example, key "a.cache" is stored as "notfound_a.cache". An empty key gives false.
     */
    static boolean isNotFound(Context context, String cacheKey) {
        if (cacheKey.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return false;
        return prefs.getBoolean("notfound_" + cacheKey, false);
    }

    /**
     * Writes the flag with apply(), which stores the change in memory at once and writes it to
     * disk in the background.
     */
    private static void markNotFound(Context context, String cacheKey) {
        if (cacheKey == null || cacheKey.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) return;
        ed.putBoolean("notfound_" + cacheKey, true);
        ed.apply();
    }

    /**
     * Turns FileDownloader broadcasts into item status changes and AudioCache broadcasts. Item
     * updates happen only when the download was tagged with currentFilename or its URL is in the
     * current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.AUDIO_CACHE_FILENAME");
            // False when the download intent carried no cache filename, or one that differs from
            // currentFilename.
            boolean isCurrentList = (filename != null && filename.equals(currentFilename));
            // Marks the item DOWNLOADING and records it as pending. The foreground count is not
            // touched here, because only startForegroundNotification raises it.
            if ("com.mivorio.dev230101.app279704.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentList || cache.hasItem(url)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);
                        addPendingUrl(url);
                        broadcastDownloading(url, toPath);
                    }
                }
            }
            // Completion: the item is pinned and marked DOWNLOADED, autoplay fires, the URL leaves
            // the pending set, and the download is counted off if it belonged here.
            if ("com.mivorio.dev230101.app279704.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentList || cache.hasItem(url)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.TO_PATH");
                        // The cached flag is set before the status change, so anything reacting to
                        // DOWNLOADED can already find the item cached.
                        cache.setCached(url, true);
                        cache.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev230101.app279704.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279704.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // do nothing but know we tried
                                }
                            }
                        }
                        // Computed before the URL is removed below, because isPending would return
                        // false afterwards.
                        boolean decrement = (isCurrentList || isPending(url));
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            // An empty set is dropped to null. isPending then returns false at
                            // once, and addPendingUrl creates a fresh set.
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(url, toPath);
                        if (decrement) {
                            activeDownloads--;
                            // Clamped at zero so a stray extra completion cannot push the count
                            // negative. Reaching zero saves the cache if dirty and removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is passed to AudioCacheUpdater so
                    // that file records the path. This happens even if the current map also held
                    // the URL. The updater's reply comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrentList) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                url != null && !url.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev230101.app279704.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied first, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, then the three keys the updater needs are set
                                // over them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev230101.app279704.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev230101.app279704.extra.KEY", url);
                            updaterIntent.putExtra("com.mivorio.dev230101.app279704.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService below.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // DOWNLOADED ends the handling here. The checks below test other actions and could
                // not match anyway.
                return;
            }
            // Progress updates only the notification. Items are not changed and nothing is
            // broadcast.
            if ("com.mivorio.dev230101.app279704.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentList || cache.hasItem(url)) {
                        long bytesSoFar = intent.getLongExtra("com.mivorio.dev230101.app279704.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app279704.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.TO_PATH");
                        // Shows just the file name. For example, "/data/cache/abc.mp3" becomes
                        // "abc.mp3". A backslash is tried only when the path has no '/'.
                        String fname = "";
                        if (toPath != null) {
                            fname = toPath;
                            int pos = fname.lastIndexOf('/');
                            if (pos < 0) pos = fname.lastIndexOf('\\');
                            if (pos >= 0) fname = fname.substring(pos+1);
                        }
                        // Both byte counts are cast to int. When TOTAL_BYTES is missing, the max
                        // is 0 and the notification shows no progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fname)
                                .setProgress((int)totalBytes, (int)bytesSoFar, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev230101.app279704.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentList || cache.hasItem(url)) {
                        cache.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                    }
                    // Unlike DOWNLOADED, pendingUrls is cleaned here only when the download is
                    // counted off. A download started under another cache file is counted off too.
                    boolean decrement = (isCurrentList || isPending(url));
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
            // The item is marked ERROR. The downloader's message is forwarded in the FILE extra,
            // and when there is no message broadcastError sends an empty FILE.
            if ("com.mivorio.dev230101.app279704.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentList || cache.hasItem(url)) {
                        cache.setStatus(url, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev230101.app279704.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev230101.app279704.extra.FILE", errorMessage);
                            localBroadcast.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    // A non-pending URL from the current list is still counted off here,
                    // because isCurrentList alone sets the flag. A download started under another
                    // cache file is counted off too.
                    boolean decrement = (isCurrentList || isPending(url));
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's reply for savingFilename. Each outcome clears savingFilename so a later
     * save of the same name can start. Replies for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only SAVED updates lastSavedTime and broadcasts SAVED. CANCELLED and ERROR broadcast
            // their own outcome and leave the cache dirty.
            if ("com.mivorio.dev230101.app279704.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // This timestamp is what isDirty compares against. Updating it only on SAVED
                    // means a cancelled or failed save leaves the cache dirty. It is the save's
                    // start, so changes made while the save ran stay dirty.
                    lastSavedTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Once the save is over, any load held in queuedFilename is started and the
                    // name cleared.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev230101.app279704.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev230101.app279704.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. A reply with MERGE_AND_DELETE means another file's map was
     * loaded to be folded into the current one. Without that flag, it is the load of
     * currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app279704.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app279704.extra.MERGE_AND_DELETE", false);
                    // Merge mode needs a file other than the current one and a map registered
                    // under its name. Otherwise nothing happens, not even a LOADED broadcast.
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                AudioCacheMap oldCache = cache;
                                // The loaded map takes over both listeners, so its changes are
                                // broadcast like the current map's.
                                newCache.evictionListener = cacheListener;
                                newCache.statusListener = statusListener;
                                if (newCache != oldCache) {
                                    // The old current map's items are merged into the loaded map,
                                    // which then becomes current.
                                    if (oldCache != null) newCache.mergeFrom(oldCache);
                                }
                                cache = newCache;
                                // Registers the merged map under the current name. With an empty
                                // currentFilename, putCache does nothing.
                                putCache(currentFilename, cache);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The source file is deleted in the background, and its result
                                    // is ignored.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flags the merged file as not found and drops its registry entry,
                                // so the merged map stays registered only under currentFilename.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) caches.remove(filename);
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                return;
                            }
                        }
                    }
                    else {
                        // A plain load counts only if it is still the current file. openCache then
                        // takes the map the loader registered under this name and merges the
                        // current map's items into it. If no map is registered, openCache creates
                        // an empty one and starts another load.
                        if (filename.equals(currentFilename)) {
                            openCache(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            // Only a cancel for the load in progress is broadcast.
            if ("com.mivorio.dev230101.app279704.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // In merge mode a missing file is only flagged through markNotFound. A plain load for
            // loadingFilename reports an error instead.
            if ("com.mivorio.dev230101.app279704.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app279704.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            // Loader errors in merge mode are dropped without any broadcast.
            if ("com.mivorio.dev230101.app279704.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app279704.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater started by FileDownloaderReceiver. Only URLs still
     * pending are counted off here, so each download is counted at most once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev230101.app279704.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.KEY");
                String path = null;
                // Stays true unless the pending branch below runs. Either way, exactly one
                // DOWNLOADED broadcast goes out for a valid key.
                boolean alreadyInCache = true;
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev230101.app279704.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279704.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // do nothing but know we tried
                            }
                        }
                    }
                    // Example: a URL queued under file A finishes after the current file became B,
                    // and B's map lacks it. FileDownloaderReceiver does not count it off. This
                    // branch finds it pending and does.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        alreadyInCache = false;
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                    if (alreadyInCache) broadcastDownloaded(key, path);
                }
            }
            // CANCELLED and ERROR from the updater only count pending URLs off. Item status is not
            // changed and nothing is broadcast.
            if ("com.mivorio.dev230101.app279704.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev230101.app279704.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Saves the current map under currentFilename only when isDirty. With an empty
     * currentFilename, startSaver returns without doing anything.
     */
    private void saveIfNeeded() {
        if (isDirty()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Rejects a null map, an empty name, or a name already being saved. The map is registered
     * before the saver starts, because the intent carries only the filename.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (cache == null || filename == null || filename.length() <= 0 || filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.FILENAME", filename);
        savingFilename = filename;
        // Recorded before the service starts, so changes made during the save are newer than this
        // time and stay dirty.
        saveStartTime = System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * A repeat request for the name already loading is ignored. The loader is started as a plain
     * service, unlike the saver.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) queuedFilename = "";
    }

    /**
     * Makes the map registered under filename current. When no map exists, an empty one is
     * registered at once and a load is started. The LOADED reply then calls back here to merge the
     * placeholder's items into the loaded map.
     */
    final void openCache(String filename, boolean writeToCurrent) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            loadCache(filename);
        }
        else {
            newCache.evictionListener = cacheListener;
            newCache.statusListener = statusListener;
            // Merging happens only when asked and the maps differ, so reopening the current map
            // does not merge it into itself.
            if (writeToCurrent && cache != null && newCache != cache) newCache.mergeFrom(cache);
            cache = newCache;
        }
        // Set after the load is started. The LOADED reply is acted on only while this still equals
        // the file's name.
        currentFilename = filename;
    }

    /**
     * Stops using the file's map as the current cache. The map stays in the registry, because a
     * saver started just before reads it from there.
     */
    final void unloadCache(String filename) {
        AudioCacheMap map = getCache(filename);
        if (map != null) {
            map.statusListener = null;
            map.evictionListener = null;
        }
        if (filename != null && filename.equals(currentFilename)) currentFilename = "";
    }

    // Number of downloads in progress; the service leaves the foreground when it drops to zero
    private int activeDownloads;
    /**
     * URLs handed to FileDownloader or reported DOWNLOADING and not yet counted off. Null when
     * empty.
     */
    private Set<String> pendingUrls;

    /**
     * ArraySet ignores duplicates, so a DOWNLOADING report for a URL added by startDownload leaves
     * one entry.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) pendingUrls = new android.support.v4.util.ArraySet<String>();
        pendingUrls.add(url);
    }

    /**
     * Null-safe: false for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        if (pendingUrls != null) if (url != null) return pendingUrls.contains(url);
        return false;
    }

    /**
     * Starts downloading the item unless a download for it is already pending or,
     * when force is false, the file is already in the cache.
     *
     * @return true if the item is pending, already cached or has been queued; false otherwise
     */
    public final boolean startDownload(String url, boolean force, boolean autoPlay, PendingIntent autoPlayIntent) {
        // The foreground count is raised only for a download handed to FileDownloader, since only
        // its completion broadcast decrements it.
        if (isPending(url)) return true;
        // The builder is shared, so this clears any file name a PROGRESS update left in the
        // content text.
        NotificationCompat.Builder notificationBuilder =
                getNotificationBuilder()
                        .setContentText("");
        // Fails without changing anything when there is no map or no URL.
        if (cache == null || url == null || url.length() <= 0) return false;
        String filename;
        if (!force) {
            // Without force, a pinned item whose file still exists is reported READY and
            // ALREADY_IN_CACHE with no network use. A pinned item whose file is gone falls through
            // and is downloaded again.
            if (cache.isCached(url)) {
                filename = cache.getPath(url);
                File file = new File(filename);
                if (file.exists()) {
                    cache.setStatus(url, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(url, filename);
                    // Download and play plays a file already in the cache at once.
                    if (autoPlay && autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // do nothing but know we tried
                        }
                    }
                    return true;
                }
            }
        }

        // With no network, the item keeps its current status and false is returned.
        if (!NetworkChecker.isAvailable()) return false;

        {
            // The item is marked QUEUED before its file name is generated and stored, so getPath
            // below returns the new target path.
            cache.setStatus(url, CacheItem.CacheItemStatus.QUEUED);
            File cacheDir = new File(cache.getDirectory());
            // Creates the cache directory if missing. The boolean result is not checked.
            cacheDir.mkdirs();
            filename = cache.generateFilename(url);
            cache.setFilename(url, filename);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev230101.app279704.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev230101.app279704.extra.TO_PATH", cache.getPath(url));
            intent.putExtra("com.mivorio.dev230101.app279704.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev230101.app279704.extra.AUTOPLAY", autoPlay);
            // Tags the download with the current file, so FileDownloaderReceiver can tell later
            // whether it still belongs to the current list.
            intent.putExtra("com.mivorio.dev230101.app279704.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.mivorio.dev230101.app279704.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) intent.putExtra("com.mivorio.dev230101.app279704.extra.AUTOPLAY_INTENT", autoPlayIntent);
            intent.putExtra("com.mivorio.dev230101.app279704.extra.OVERWRITE", false);
            // Lists text/html as unacceptable for the downloader.
            ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
            unacceptableMIMETypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev230101.app279704.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
            // Raises the foreground count and shows the notification before the downloader starts.
            // The URL is marked pending only after startService returns.
            startForegroundNotification(notificationBuilder.build());
            startService(intent);
            addPendingUrl(url);
            return true;
        }
    }

    /**
     * Plain queueing: a cached item is reused, and nothing plays.
     */
    public final boolean queueDownload(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns false when there is no map or URL, when NetworkChecker reports no network, or when
     * the item is not pinned. Otherwise it returns true, even if the stored path is empty and
     * nothing changes.
     */
    public final boolean deleteCached(final String url) {
        if (cache == null || url == null || url.length() <= 0) return false;
        if (!NetworkChecker.isAvailable()) return false;
        if (!cache.isCached(url)) return false;
        final String path = cache.getPath(url);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // Deletion runs in the background. On success the item is unpinned, set READY and
                // DELETED is broadcast. On failure an error with the path is broadcast.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            cache.setCached(url, false);
                            cache.setStatus(url, CacheItem.CacheItemStatus.READY);
                            broadcastDeleted(url, path);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                // A file already gone is unpinned and set READY at once, without a DELETED
                // broadcast.
                cache.setCached(url, false);
                cache.setStatus(url, CacheItem.CacheItemStatus.READY);
            }
        }
        return true;
    }

    /**
     * The setters below do nothing once cache is null, which happens after onDestroy.
     */
    public final void setItemStatus(String url, CacheItem.CacheItemStatus status) {
        if (cache != null) cache.setStatus(url, status);
    }

    public final void setItemStatusWithProgress(String url, int progress, CacheItem.CacheItemStatus status) {
        if (cache != null) cache.setProgressAndStatus(url, progress, status);
    }

    public final void setItemProgress(String url, int progress) {
        if (cache != null) cache.setProgress(url, progress);
    }

    public final void setItemPinned(String url, boolean value) {
        if (cache != null) cache.setCached(url, value);
    }

    /**
     * The getters below return neutral values when there is no map: an empty item, false, or an
     * empty string.
     */
    public final CacheItem getItem(String url) {
        if (cache != null) return cache.getItem(url);
        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if (cache != null) return cache.hasItem(url);
        return false;
    }

    public final boolean isCached(String url) {
        if (cache != null) return cache.isCached(url);
        return false;
    }

    public final String getCachedPath(String url) {
        if (cache != null) return cache.getPath(url);
        return "";
    }

    public final String getCacheKey(String url) {
        if (cache != null) return cache.getKey(url);
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) return cache.getDirectory();
        return "";
    }

    /**
     * Optional extra listener, told of each status change after it has been broadcast.
     */
    private CacheController.CacheStatusListener listener;

    /**
     * Called by the map when it evicts an item. Success is broadcast as DELETED, and failure as an
     * error naming the path.
     */
    private AudioCacheMap.CacheEvictionListener cacheListener
            = new AudioCacheMap.CacheEvictionListener() {
        @Override
        public void onEvicted(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
                return;
            }
            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Every status change counts as activity, which makes the cache dirty, and is re-broadcast as
     * STATUS_CHANGE with the status name and URL.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheItemStatus status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app279704.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev230101.app279704.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev230101.app279704.extra.FILE", url);
            localBroadcast.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(url, status);
        }
    };

    /**
     * The current map. openCache and merge loads replace it, and onDestroy sets it to null. This
     * initial map has no status listener until onCreate attaches one.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheListener);

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands callers this service through a ServiceBinder so they can use it as a
        // CacheController.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true; // keep receiving the onRebind() call
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused. Because it is shared, content text set by one caller remains until
     * another changes it. It posts to the "audio_cache" channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call raises activeDownloads by one, and each completion, cancel or error counted off
     * lowers it. Calling startForeground again with the same id only replaces the notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast sent, since all of them
        // go through it.
        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared EMPTY map, or a missing one, with a fresh map before the status
        // listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered only if not already present, and the matching filename
        // tracker is reset when it is.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279704.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev230101.app279704.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app279704.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app279704.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app279704.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) localBroadcast.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279704.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app279704.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app279704.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279704.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev230101.app279704.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev230101.app279704.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app279704.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279704.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app279704.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app279704.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. SET_ITEM and START are accepted and do nothing.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev230101.app279704.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev230101.app279704.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FILENAME");
            // A save without a filename uses currentFilename. If both are empty, startSaver
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev230101.app279704.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when isDirty.
            if (!onlyIfChanged || isDirty()) saveCache(filename);
        }
        else if (action.equals("com.mivorio.dev230101.app279704.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev230101.app279704.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.mivorio.dev230101.app279704.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app279704.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app279704.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279704.extra.AUTOPLAY_INTENT");
            // The OVERWRITE extra becomes startDownload's force flag, which skips the
            // already-cached check.
            startDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev230101.app279704.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.FROM_URI");
            deleteCached(url);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver this command.
        return START_NOT_STICKY;
    }

    /**
     * Created in onCreate. Every broadcast here stays inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcast;

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279704.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279704.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no URL or message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279704.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries the message in ERROR_MESSAGE and the affected URL in FILE.
     */
    final void broadcastErrorMessage(String url, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279704.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.FILE", url);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279704.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279704.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279704.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279704.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279704.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev230101.app279704.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Example: activity at 1000 and last save at 900 gives dirty. A save started at 1200 that
     * reports SAVED sets lastSavedTime to 1200. A change at 1100 during a save started at 1050
     * keeps the cache dirty.
     */
    private boolean isDirty() {
        if (lastActivityTime > lastSavedTime) return true;
        return false;
    }

    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcast.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Any final save reads the map from the registry, where startSaver registers it. Nulling
        // cache afterwards does not affect the saver.
        saveIfNeeded();
        // Listeners are detached so the map, which can stay in the registry, no longer calls back
        // into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }
}
