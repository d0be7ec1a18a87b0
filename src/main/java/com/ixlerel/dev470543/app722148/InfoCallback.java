/*
 * Callback for the result of a track tag lookup.
 */
package com.ixlerel.dev470543.app722148;

/**
 * Receives the tags read from a track; null when none could be read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
