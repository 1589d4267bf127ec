/*
 * Runs on the IntentService worker thread, one intent at a time. It takes the map registered for
 * the cache file, or else reads the file, or else starts an empty map, updates the key's entry and
 * writes the map back through AudioCacheSaver.write. Each handled SET_DOWNLOADED intent ends in
 * one local broadcast carrying the key: SAVED with the request's extras on success, ERROR
 * otherwise. It shows the same foreground notification as AudioCacheSaver.
 */
package com.mivorio.dev230101.app279704;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the url's entry gets
 * the downloaded file's name and is marked cached and DOWNLOADED. Started with
 * startForegroundService, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7e0002;

    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app279704.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app279704.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev230101.app279704.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev230101.app279704.extra.PATH";

    static final String BROADCAST_SAVED = "com.mivorio.dev230101.app279704.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev230101.app279704.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called from onCreate because a service started with startForegroundService must enter
        // the foreground promptly.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without sending a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent reply = new Intent(BROADCAST_ERROR);
        // A missing filename, or a missing or empty key or path, skips straight to the ERROR
        // reply.
        if (filename != null && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                // A registered map is updated in place, so a later save of it keeps this record.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // A corrupt file makes read throw before anything is written, so the reply is
                    // ERROR and the file stays as it was.
                    map = file.isFile() ? AudioCacheLoader.read(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                // Only the name is kept: "/x/cache/audio/1a2b3c4d.mp3" stores "1a2b3c4d.mp3", and
                // getPath later joins it with AudioCacheMap's own directory.
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                // Set last, so a status listener on a registered map already sees the new filename
                // and pinned flag.
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                AudioCacheSaver.write(map, file);
                reply = new Intent(BROADCAST_SAVED);
                reply.putExtras(intent);
                reply.putExtra(EXTRA_PATH, path);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
