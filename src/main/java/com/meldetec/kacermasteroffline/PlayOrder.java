/*
 * Lists the two play orders that Playlist maps positions through.
 */
package com.meldetec.kacermasteroffline;

/**
 * Play order of a playlist
 */
enum PlayOrder
{
	SEQUENTIAL, SHUFFLE
}
