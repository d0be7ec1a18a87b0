/*
 * Reads a bundled track's tags in the background with MediaMetadataRetriever and builds a
 * TrackInfo from them; the callback is passed on to BaseInfoTask.
 */
package com.ixlerel.dev470543.app722148;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, opened as an AssetFileDescriptor (the one parameter, closed when
 * done), into a TrackInfo; null when it cannot be read.
 */
public class AssetInfoTask extends BaseInfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(TaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // The start offset and length select the track's slice, since an asset descriptor
                // can point into a larger file.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                return new TrackInfo(retriever);
            } finally {
                retriever.release();
                descriptor.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
