/*
 * Collects a playlist's name, tracks, play order, repeat mode and start index through chained
 * setters, then build() turns them into a Playlist. A job state is kept beside them: the first
 * addTracks call marks it RUNNING and build() marks it DONE. A cancel() from another thread stops
 * addTracks between tracks.
 */
package com.meldetec.kacermasteroffline;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Playlist. The activities use it on the UI thread, the playlist managers on their worker
 * thread, from where it can be cancelled.
 */
final class PlaylistExpander
{

	private String id;
	private String name;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Passed to Playlist unchecked, so an out-of-range value leaves no current item.
	 */
	private int currentIndex = 0;

	/** Written by cancel() from the main thread */
	private volatile JobState state = JobState.PENDING;

	/** Activity form: the playlist takes its name as its id; tracks come through addTracks(Context, ...) */
	PlaylistExpander(Context context)
	{
	}

	/** Manager form: the built playlist keeps the given id */
	PlaylistExpander(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	PlaylistExpander setName(String name)
	{
		this.name = name;
		return this;
	}

	/** The create mode and the owner class leave the built playlist as it is */
	PlaylistExpander setCreateMode(PlaylistCreateMode createMode)
	{
		// Both this and setOwnerClass only return the expander, so chains keep working.
		return this;
	}

	PlaylistExpander setOwnerClass(String ownerClass)
	{
		return this;
	}

	PlaylistExpander setPlayOrder(PlayOrder playOrder)
	{
		this.playOrder = playOrder;
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistExpander withTracks(List<AudioItem> tracks)
	{
		// Appends without checking the job state, so it still adds tracks after a cancel.
		this.tracks.addAll(tracks);
		return this;
	}

	PlaylistExpander withCurrentPosition(int currentIndex)
	{
		this.currentIndex = currentIndex;
		return this;
	}

	/** Reads the four string arrays and adds their tracks */
	PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
	{
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
				resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
	}

	/** Adds one track per file; a track type is asset, url or stream. Stops when cancelled. */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
	{
		// Only the first call moves PENDING to RUNNING; a cancelled job keeps CANCELLED.
		if (state == JobState.PENDING) {
			state = JobState.RUNNING;
		}
		// A cancel is seen between tracks, so the track being added still completes, and the other
		// three arrays must be at least as long as files. Types are upper-cased with Locale.ROOT
		// so "url" maps to URL in every device language; an unknown type throws
		// IllegalArgumentException.
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
					SourceType.valueOf(trackTypes[i].toUpperCase(Locale.ROOT))));
		}
		return this;
	}

	/** The playlist; its id is the one given to the constructor, or else its name */
	Playlist build()
	{
		// A cancelled job still builds a playlist from the tracks added so far and stays
		// CANCELLED.
		if (!isCancelled()) {
			state = JobState.DONE;
		}
		// The Context constructor leaves id null, so setName("jazz/list") makes "jazz/list" both
		// the id and the name.
		return new Playlist(id != null ? id : name, name, tracks, playOrder, repeatMode, currentIndex);
	}

	boolean isPending()
	{
		return state == JobState.PENDING;
	}

	boolean isRunning()
	{
		return state == JobState.RUNNING;
	}

	boolean isCancelled()
	{
		return state == JobState.CANCELLED;
	}

	void cancel()
	{
		state = JobState.CANCELLED;
	}
}
