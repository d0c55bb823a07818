/*
 * Lists the manager's load, expand and save phases; because the names are stored, renaming a
 * constant makes earlier stored values unreadable by valueOf.
 */
package com.meldetec.kacermasteroffline;

/**
 * Status of the playlist manager; name() is stored and broadcast, valueOf reads it back
 */
enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
