/*
 * Lists the lifecycle states shared by the playlist file cache and expander jobs.
 */
package com.meldetec.kacermasteroffline;

/**
 * State of a file cache or expansion job
 */
enum JobState
{
	PENDING, RUNNING, DONE, FAILED, CANCELLED
}
