package com.mivorio.dev230101.app279704;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered for a cache file to that file. AudioCacheService starts it with
 * startForegroundService, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id, so the two notifications never replace each other.
     */
    private static final int NOTIFICATION_ID = 0x5a7e0001;

    static final String EXTRA_FILENAME = "com.mivorio.dev230101.app279704.extra.FILENAME";

    static final String BROADCAST_SAVED = "com.mivorio.dev230101.app279704.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev230101.app279704.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground promptly.
        // onCreate runs once per instance, before any intent is handled.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    public void onDestroy() {
        // Removes the notification when the queue is drained and the service stops.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = BROADCAST_ERROR;
        // With no map registered under the name, nothing is written and ERROR is broadcast.
        if (map != null) {
            try {
                write(map, getFileStreamPath(filename));
                result = BROADCAST_SAVED;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The notification the cache writers show in the foreground. Its channel "audio_cache" is
     * created by AudioCacheService, which starts them.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map as one JSON object keyed by url, in the map's order. The text goes to a
     * temporary file first and is renamed over the target, so a failed write leaves the old file
     * intact. Synchronized so the saver and the updater never write at the same time.
     */
    static synchronized void write(AudioCacheMap map, File file) throws IOException {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : map.snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                // JSONObject does not accept a null key, so such an entry is left out.
                if (entry.getKey() == null) continue;
                root.put(entry.getKey(), new JSONObject()
                        .put("filename", item.filename)
                        .put("status", item.status.name())
                        .put("pinned", item.pinned)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
        File temp = new File(file.getPath() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(root.toString().getBytes("UTF-8"));
                // Flushed to disk before the rename, so the renamed file is complete.
                out.getFD().sync();
            }
            // renameTo reports failure by returning false, not by throwing.
            if (!temp.renameTo(file)) throw new IOException("Unable to rename " + temp + " to " + file);
        } catch (IOException e) {
            // Any failure, including the rename, removes the leftover temporary file.
            temp.delete();
            throw e;
        }
    }
}
