/*
 * Enumerates job states in three groups, loading, expanding and saving, each with a running state,
 * outcomes and an error state; only loading and expanding have a cancelled state.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * State of a playlist manager's last job. The names are stored in shared preferences and sent as
 * broadcast extras, and read back with valueOf, so they must not change.
 */
public enum PlaylistStatus
{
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
