/*
 * Immutable holder for the seven values read from a station status page, with one shared instance
 * that stands for no data.
 */
package com.ixlerel.dev470543.app722148;

/**
 * A station's status as its Shoutcast 7.html reports it: on-air status, listener counts, bitrate and
 * the song playing. empty() is the one shared "no metadata" result; callers compare by identity.
 */
public class ResultData {

    /**
     * Only this instance counts as empty; a new ResultData holding the same zeros and blank title
     * fails an identity check.
     */
    private static final ResultData EMPTY = new ResultData(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    /** The values in the order 7.html lists them. */
    ResultData(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    public static ResultData empty() {
        return EMPTY;
    }

    /** The song playing; an empty string when the station names none. */
    public String getTitle() {
        // The constructor accepts a null title, and it reads as an empty string, so callers need
        // no null check.
        return title != null ? title : "";
    }
}
