package com.mivorio.dev230101.app279704;

/**
 * Metadata of a remote file. A file has no stream figures, so the result is always empty; the
 * task keeps the callback on the same asynchronous path as the other item types.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    RemoteMetadataTask(CacheController.CacheControllerCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        // The empty result still reaches the callback's onPostExecute on the main thread.
        return ShoutcastMetadata.empty();
    }
}
