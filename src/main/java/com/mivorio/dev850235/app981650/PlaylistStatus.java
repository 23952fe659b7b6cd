/*
 * Names each stage of a playlist manager's load, expand and save, so the screens can tell whether
 * a step is under way, done, failed or cancelled.
 */
package com.mivorio.dev850235.app981650;

/**
 * Where a playlist manager's last load, expand or save stands. Managers persist it by name and
 * broadcast it as a string, so the names must not change.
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
