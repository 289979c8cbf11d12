/*
 * A plain holder for one item's state. AudioCacheMap changes the package-private fields under its
 * lock and hands out copies, which the getters read.
 */
package com.zenvenia.cheb3amerlgili;

/**
 * One audio item of an AudioCacheMap: its cached file name, status, flag and progress. A flagged
 * item has its file in the cache.
 */
public class CacheItem {

    /**
     * The names are written to cache files and read back with valueOf, so renaming a constant
     * makes older files fail to load.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    Status status = Status.READY;
    boolean flagged;
    int progress;

    /**
     * Stands for "no such item".
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.status = status;
        item.flagged = flagged;
        item.progress = progress;
        return item;
    }

    public String getFileName() {
        return fileName;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
