/*
 * Delivers a background lookup's result to a TaskCallback: subclasses compute it in
 * doInBackground, and onPostExecute, which AsyncTask runs on the main thread, passes it on.
 */
package com.ixlerel.dev470543.app722148;

import android.os.AsyncTask;

/**
 * An info lookup run in the background that hands its result to a TaskCallback on the main thread.
 * A cancelled task hands over nothing.
 */
public abstract class BaseInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * May be null, in which case the result is computed and then dropped.
     */
    private final TaskCallback callback;

    protected BaseInfoTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (callback != null) {
            callback.onTaskComplete(result);
        }
    }
}
