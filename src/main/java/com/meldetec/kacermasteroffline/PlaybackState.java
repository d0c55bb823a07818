/*
 * Lists player states whose constant names double as broadcast strings.
 */
package com.meldetec.kacermasteroffline;

/**
 * Player state; the names are the STATE strings the audio service broadcasts
 */
enum PlaybackState
{
	Preparing, Playing, Paused, Stopped
}
