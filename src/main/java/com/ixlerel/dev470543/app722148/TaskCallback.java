/*
 * Single-method callback; the result's type depends on the task, so receivers cast it.
 */
package com.ixlerel.dev470543.app722148;

/**
 * Receives the result of a background task, e.g. the ResultData of a UrlInfoTask or the TrackInfo of
 * a FileInfoTask / AssetInfoTask.
 */
public interface TaskCallback {
    void onTaskComplete(Object result);
}
