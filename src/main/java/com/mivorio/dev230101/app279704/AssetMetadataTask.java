package com.mivorio.dev230101.app279704;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Metadata of an app asset. Assets carry no stream figures, so the result is always empty; the
 * task only closes the descriptors it was given, off the main thread.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(CacheController.CacheControllerCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... files) {
        for (AssetFileDescriptor file : files) {
            // Null entries in the array are skipped.
            if (file == null) continue;
            // A close failure is ignored, because the result is empty either way.
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
        return ShoutcastMetadata.empty();
    }
}
