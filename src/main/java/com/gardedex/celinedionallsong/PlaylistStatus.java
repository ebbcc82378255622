package com.gardedex.celinedionallsong;

/**
 * State of a screen's playlist in its playlist manager, kept by name in the manager's preferences.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
