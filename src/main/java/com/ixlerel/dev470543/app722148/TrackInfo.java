/*
 * Holds four text tags read once at construction from a MediaMetadataRetriever whose data source
 * the caller has already set.
 */
package com.ixlerel.dev470543.app722148;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track as read from its file: title, artist, album and year (null when not tagged).
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** The tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever is neither opened nor released here; it must still hold its data source
        // while these four reads run.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
