/*
 * Status values for a manager's requests: LOAD, EXPAND and SAVE each have an in-progress state and
 * outcome states.
 */
package com.ixlerel.dev470543.app722148;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE request stands; the managers store its name
 * in their preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
