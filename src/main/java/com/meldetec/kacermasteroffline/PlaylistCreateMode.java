/*
 * Lists playlist creation modes, which PlaylistExpander accepts and ignores.
 */
package com.meldetec.kacermasteroffline;

/**
 * How a playlist was created
 */
enum PlaylistCreateMode
{
	AUTOMATIC
}
