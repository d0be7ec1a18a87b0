/*
 * Fixed cache switches: all three are compile-time constants set to true, so no runtime setting
 * changes them and every getter always returns true.
 */
package com.ixlerel.dev470543.app722148;

/**
 * The app's audio cache settings: downloading to the cache is allowed, downloaded files are kept
 * (pinned) and queued downloads are taken up again when the player syncs its list with the cache.
 */
public final class CachePrefs {
    private static final boolean DOWNLOAD_ALLOWED = true;
    private static final boolean KEEP_DOWNLOADS = true;
    private static final boolean QUEUE_DOWNLOAD = true;

    /**
     * Not instantiable; only the static getters are meant to be used.
     */
    private CachePrefs() {
    }

    public static boolean isDownloadAllowed() {
        return DOWNLOAD_ALLOWED;
    }

    public static boolean isKeepDownloadsEnabled() {
        return KEEP_DOWNLOADS;
    }

    public static boolean isQueueDownloadEnabled() {
        return QUEUE_DOWNLOAD;
    }
}
