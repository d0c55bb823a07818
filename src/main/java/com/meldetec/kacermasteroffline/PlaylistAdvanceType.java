/*
 * Lists the two reasons a playlist can advance; moveToNext treats them differently.
 */
package com.meldetec.kacermasteroffline;

/**
 * Why a playlist moves on: a user action (MANUAL) or the end of a track (AUTOMATIC)
 */
enum PlaylistAdvanceType
{
	MANUAL, AUTOMATIC
}
