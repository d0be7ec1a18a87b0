/*
 * Background file deletion with one pass-or-fail result: doInBackground tries each path in turn,
 * and onPostExecute hands the outcome to the callback if one was given.
 */
package com.ixlerel.dev470543.app722148;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the callback, on the main thread, whether
 * they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A path whose delete fails but which no longer exists, including one that never existed,
        // still counts as gone, and an empty path list gives true. One failure does not stop the
        // remaining paths from being tried.
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists())
                result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null)
            callback.onResult(result);
    }
}
