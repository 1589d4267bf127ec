/*
 * Each intent is handled on IntentService's worker thread in a fixed order: check the item, check
 * the type, derive a file name, copy the asset or download the url into the public folder, then
 * replace any MediaStore row for that path, insert a new one and make it the default. Each failing
 * step sends one error broadcast and returns, so only a run that passes every step sends the
 * success broadcast with the new content uri. Callers supply the item, an optional asset folder
 * and a RingtoneManager type as extras.
 */
package com.mivorio.dev230101.app279704;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the MediaStore
 * and makes it the default sound of that type. The result is sent as a local RINGTONE_SET or
 * ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Building every key from the class's full name keeps these extras and actions apart from
     * other components' keys.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app279704.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no type, so nothing is done and no broadcast is sent.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The default 0 matches none of the three types in the switch below, so a missing extra
        // ends in the bad-type error once the item checks pass.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        // The item is checked before the type, so a missing item reports the no-item error even
        // when the type is also bad.
        if (item == null || item.url == null || item.url.length() <= 0) {
            broadcastError(type, getString(R.string.error_ringtone_no_item));
            return;
        }
        // Live streams are refused with the copy-failed message naming the url, before any folder
        // is touched.
        if (item.trackType.isLiveStream()) {
            broadcastError(type, getString(R.string.error_ringtone_copy_failed, item.url));
            return;
        }
        final String directory;
        final String typeColumn;
        // The type picks both the public folder and the MediaStore flag column set to true on
        // insert; for example, TYPE_ALARM gives the Alarms folder and IS_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                broadcastError(type, getString(R.string.error_ringtone_bad_type, type));
                return;
        }

        // Asset names are plain paths; remote urls may carry a query, so Uri picks the path part.
        String name = item.isAsset() ? item.url.substring(item.url.lastIndexOf('/') + 1)
                : Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() <= 0) {
            broadcastError(type, getString(R.string.error_ringtone_copy_failed, item.url));
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The asset copy below truncates any existing file with this name in the folder.
        File file = new File(dir, name);
        try {
            // A folder that cannot be made goes through the same catch, so it gets the error
            // broadcast like any other copy failure.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            if (item.isAsset()) {
                // Asset urls are read relative to the optional folder; for example, folder
                // "sounds" and url "bell.wav" open "sounds/bell.wav".
                String assetPath = (folder == null || folder.length() <= 0) ? item.url : folder + "/" + item.url;
                // Try-with-resources closes both streams even when a read or a write throws.
                try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                }
            } else {
                // Any IOException from the download reaches the catch below, just as a failed
                // asset copy does.
                HttpDownloader.download(item.url, file, "audio/*", Collections.singletonList("text/html"), new HttpDownloader.Listener() {
                    @Override
                    public int getChunkSize() { return 256 * 1024; }

                    // Returning false never cancels the download.
                    @Override
                    public boolean reportProgress(long bytesRead) { return false; }

                    // The total size is not used, because no progress is shown for this copy.
                    @Override
                    public void setTotalBytes(long totalBytes) { }
                });
            }
        } catch (IOException e) {
            // A partly written file would otherwise be left in the public folder.
            file.delete();
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null into the format.
            broadcastError(type, getString(R.string.error_ringtone_copy_failed, String.valueOf(e.getMessage())));
            return;
        }

        String path = file.getAbsolutePath();
        int dot = name.lastIndexOf('.');
        String mimeType = (dot >= 0) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // The row's title is the item's title, or the file name when the item has none.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(typeColumn, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // An older row for the same file would make the insert fail or leave a duplicate.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        // insert returns null when the provider rejects the row; this is reported with the file
        // name, and the copied file stays in the folder.
        Uri newUri = resolver.insert(contentUri, values);
        if (newUri == null) {
            broadcastError(type, getString(R.string.error_ringtone_insert_failed, name));
            return;
        }
        try {
            // Changing the default writes system settings, which needs permission to do so.
            // Without it, the SecurityException becomes the set-failed error and the inserted row
            // is left in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        } catch (SecurityException e) {
            broadcastError(type, getString(R.string.error_ringtone_set_failed, String.valueOf(e.getMessage())));
            return;
        }

        // The success broadcast carries the type and the new content uri as a string.
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        // A filter matches only if it lists every category of the intent, so receivers must
        // include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        result.putExtra(EXTRA_RINGTONE_URI, newUri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The error broadcast echoes the requested type, so a listener can tell which request failed.
     */
    private void broadcastError(int type, String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
