/*
 * Audio source kinds; STREAM is the only one.
 */
package com.ixlerel.dev470543.app722148;

/**
 * How the player gets its audio: STREAM plays web items from the network (or the download cache).
 */
public enum PlayerType {
    STREAM
}
