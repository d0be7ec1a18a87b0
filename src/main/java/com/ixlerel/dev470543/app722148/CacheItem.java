/*
 * Cache entry record with a copy method and a JSON round trip: toJson writes every field plus the
 * map key, and fromJson reads them back with defaults for missing fields.
 */
package com.ixlerel.dev470543.app722148;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the audio cache map: where the uri's file is (relative to the cache directory),
 * whether it is kept (pinned), its size, whether its download finished (available), and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Empty string rather than null, so a new or defaulted entry never has a null path or temp
     * path.
     */
    public String path = "";
    public String tempPath = "";
    public int size;
    public boolean pinned;
    public boolean available;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A separate object with the same field values, so changing the copy leaves the original entry
     * alone.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.tempPath = tempPath;
        item.size = size;
        item.pinned = pinned;
        item.available = available;
        item.state = state;
        return item;
    }

    /**
     * The key is written so each saved entry names its map key; fromJson ignores it.
     */
    JSONObject toJson(String key) throws JSONException {
        return new JSONObject().put("key", key).put("path", path).put("tempPath", tempPath)
                .put("size", size).put("pinned", pinned).put("available", available).put("state", state.name());
    }

    /**
     * Missing fields fall back to "", 0 and false; a missing state gives NONE, and a name that is
     * not a CacheState constant makes valueOf throw, which is caught and also gives NONE.
     */
    static CacheItem fromJson(JSONObject json) {
        CacheItem item = new CacheItem();
        item.path = json.optString("path");
        item.tempPath = json.optString("tempPath");
        item.size = json.optInt("size");
        item.pinned = json.optBoolean("pinned");
        item.available = json.optBoolean("available");
        try {
            item.state = CacheState.valueOf(json.optString("state", "NONE"));
        } catch (IllegalArgumentException e) {
            item.state = CacheState.NONE;
        }
        return item;
    }
}
