/*
 * Names the states of three playlist operations, loading, expanding and saving, plus UNKNOWN;
 * saving has no cancelled state.
 */
package com.mivorio.dev455392.app938495;

/*
 * What a playlist manager is doing or last did. The managers store it by name in their
 * preferences, so the names must not change.
 */
public enum PlaylistStatus {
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
