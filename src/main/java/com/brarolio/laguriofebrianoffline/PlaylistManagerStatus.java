package com.brarolio.laguriofebrianoffline;

/**
 * Where the playlist manager is with its last request; kept by name in its shared preferences.
 */
public enum PlaylistManagerStatus {
    /**
     * Stored by name, so renaming a constant loses a saved status.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
