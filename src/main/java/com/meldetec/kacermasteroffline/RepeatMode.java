package com.meldetec.kacermasteroffline;

/**
 * Repeat mode of a playlist
 */
enum RepeatMode
{
	OFF, ONE_TRACK, ALL_TRACKS
}
