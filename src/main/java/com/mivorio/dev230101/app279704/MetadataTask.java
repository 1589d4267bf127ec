package com.mivorio.dev230101.app279704;

import android.os.AsyncTask;

/**
 * A background fetch of track metadata. The result, a {@link ShoutcastMetadata}, goes to the
 * callback on the main thread; a cancelled task reports onCancelled instead.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {

    private final CacheController.CacheControllerCallback callback;

    /**
     * callback may be null, and the result is then dropped.
     */
    MetadataTask(CacheController.CacheControllerCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata result) {
        if (callback != null) {
            callback.onPostExecute(result);
        }
    }

    @Override
    protected void onCancelled() {
        if (callback != null) {
            callback.onCancelled();
        }
    }
}
