package com.mivorio.dev27966.app207444;

/**
 * Status of the last playlist operation of a playlist manager. The managers persist the constant's
 * name in shared preferences and read it back with valueOf, so the names must stay as they are.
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
