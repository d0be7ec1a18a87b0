/*
 * Reads tags off the main thread: doInBackground opens the first path with MediaMetadataRetriever
 * and builds a TrackInfo from it, and BaseInfoTask delivers the result.
 */
package com.ixlerel.dev470543.app722148;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of the track at a file path (the one parameter) into a TrackInfo; null when the file
 * cannot be read.
 */
public class FileInfoTask extends BaseInfoTask<String, TrackInfo> {

    public FileInfoTask(TaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // An IOException or any RuntimeException, such as setDataSource rejecting an unreadable
        // file or a call with no path, ends in null rather than failing the task.
        try {
            try {
                retriever.setDataSource(paths[0]);
                return new TrackInfo(retriever);
            } finally {
                // Releases the retriever whether or not reading succeeded, before any exception
                // reaches the catch below.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
