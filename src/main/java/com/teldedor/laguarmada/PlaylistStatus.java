package com.teldedor.laguarmada;

/**
 * The last step a PlaylistManager took, as it persists it for its static queries.
 */
public enum PlaylistStatus {
    /**
     * Grouped by step (loading, expanding, saving), each with its outcomes.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
