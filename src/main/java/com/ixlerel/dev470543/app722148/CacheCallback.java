/*
 * Contract between the audio cache and its clients: entries are CacheItem objects looked up by
 * string, their state is a CacheItem.CacheState, and StatusListener is the hook for state changes.
 * The methods cover loading or switching the cache map file, starting or queuing downloads,
 * updating, pinning or removing entries, and asking where an entry's file or temporary file lives.
 */
package com.ixlerel.dev470543.app722148;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients (AudioCacheService implements it): choosing the cache
 * file, downloading into the cache and reading or changing its entries.
 */
public interface CacheCallback {

    /** Told of every change of an entry's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void loadCache(String filename);

    void switchCache(String filename);

    boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String from_uri);

    void setItemSize(String from_uri, int fileSize);

    void setItemState(String from_uri, int state, CacheItem.CacheState status);

    void setItemStatus(String from_uri, CacheItem.CacheState status);

    void setItemPinned(String from_uri, boolean enable);

    void cancelDownload(String from_uri);

    boolean deleteCached(String key);

    CacheItem getItem(String key);

    boolean isItemCached(String key);

    boolean hasFile(String from_uri);

    String getFilePath(String from_uri);

    String getTempPath(String from_uri);

    String getCacheDirectory();
}
