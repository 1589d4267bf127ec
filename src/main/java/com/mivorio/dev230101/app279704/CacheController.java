package com.mivorio.dev230101.app279704;

/**
 * What controls a cache, and the callbacks it reports to.
 */
public interface CacheController {

    interface CacheControllerCallback {
        /**
         * result is whatever the task produced; MetadataTask passes its ShoutcastMetadata here.
         */
        void onPostExecute(Object result);

        void onCancelled();
    }

    interface CacheStatusListener {
        void onStatusChanged(String url, CacheItem.CacheItemStatus status);
    }
}
