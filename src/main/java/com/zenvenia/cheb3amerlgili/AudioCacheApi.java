/*
 * Lets a bound client read and change the items of the service's current cache map by uri, and
 * start downloads or deletions. AudioCacheService implements it, and ServiceBinder hands the
 * service over.
 */
package com.zenvenia.cheb3amerlgili;

import android.app.PendingIntent;

/**
 * What a bound client gets from AudioCacheService through ServiceBinder.getService().
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of an item in the current map.
     */
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this after releasing the map's lock, and passes the status
         * it just set.
         */
        void setStatus(String itemKey, CacheItem.Status status);
    }

    void setFlagged(String uri, boolean isFlagged);

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.Status status);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isInCache(String uri);

    String getFilePath(String uri);

    boolean download(String uri);

    boolean delete(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
