package com.mivorio.dev230101.app279704;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads a cache file into a new map, registers it with AudioCacheService and reports the outcome.
 * With MERGE_AND_DELETE the service merges the map into its current cache and deletes the file.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev230101.app279704.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev230101.app279704.extra.MERGE_AND_DELETE";

    static final String BROADCAST_LOADED = "com.mivorio.dev230101.app279704.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev230101.app279704.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev230101.app279704.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR when the filename extra is missing or the read throws.
        String result = BROADCAST_ERROR;
        if (filename != null) {
            try {
                File file = getFileStreamPath(filename);
                // A missing path and a directory both report FILE_NOT_FOUND, not ERROR.
                if (!file.isFile()) {
                    result = BROADCAST_FILE_NOT_FOUND;
                }
                else {
                    // Registered before the broadcast, because the receiver looks the map up.
                    AudioCacheService.putCache(filename, read(file));
                    result = BROADCAST_LOADED;
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is echoed back, so the receiver knows whether to merge the map and delete
        // the file.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Parses a cache file written by {@link AudioCacheSaver#write}: one JSON object keyed by url,
     * whose entries keep their saved order. An unknown status name fails with
     * IllegalArgumentException.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file is read at once, and the int cast limits it to sizes below 2 GB.
        // readFully throws EOFException if the file shrank after its length was taken.
        byte[] data = new byte[(int)file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONObject root = new JSONObject(new String(data, "UTF-8"));
        // With the default capacity, a file holding more entries loses its earliest ones while
        // loading. Pinned ones also lose their cached files, and no listener is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        for (Iterator<String> urls = root.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject item = root.getJSONObject(url);
            // Missing fields default to filename "", status NONE, pinned false and progress 0.
            map.setFilename(url, item.optString("filename", ""));
            map.setStatus(url, CacheItem.CacheItemStatus.valueOf(item.optString("status", "NONE")));
            map.setCached(url, item.optBoolean("pinned"));
            map.setProgress(url, item.optInt("progress"));
        }
        return map;
    }
}
