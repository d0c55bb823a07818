/*
 * Keeps the tracks in stored order next to a separate play sequence of their indices. currentIndex
 * always names a stored index. moveToNext and moveToPrevious convert it to a position in the
 * sequence, step, and convert back. In SEQUENTIAL the position equals the index. In SHUFFLE the
 * sequence is looked up, so shuffle() changes which track comes next without changing the current
 * one.
 */
package com.meldetec.kacermasteroffline;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with its current index, play order, repeat mode and playback state. Built by
 * PlaylistExpander or read back by PlaylistFileCache.
 */
final class Playlist
{

	private final String id;
	private final String name;
	private final List<AudioItem> items;

	/** Play sequence: indices into items, in play order when shuffled; the indices themselves never move */
	private final List<Integer> order = new ArrayList<Integer>();

	/**
	 * Never checked against the size; an invalid value makes getCurrentItem return null.
	 */
	private int currentIndex;
	private PlayOrder playOrder;
	private RepeatMode repeatMode;
	private PlaybackState playbackState = PlaybackState.Stopped;

	Playlist(String id, String name, List<AudioItem> items, PlayOrder playOrder, RepeatMode repeatMode,
			int currentIndex)
	{
		this.id = id;
		this.name = name;
		// Copying keeps later changes to the caller's list out of the playlist, and getTracks
		// hands out this copy itself.
		this.items = new ArrayList<AudioItem>(items);
		this.playOrder = playOrder;
		this.repeatMode = repeatMode;
		this.currentIndex = currentIndex;
		// The sequence starts as 0..n-1, so an unshuffled sequence plays in stored order.
		for (int i = 0; i < this.items.size(); i++) {
			order.add(i);
		}
		if (playOrder == PlayOrder.SHUFFLE) {
			shuffle();
		}
	}

	/** True when any track is not an asset, so the list has to be expanded by the playlist manager */
	static boolean isExpandable(Context context, int typesId, int filesId)
	{
		// Returns at the first type other than "asset"; an empty array gives false.
		for (String type : context.getResources().getStringArray(typesId)) {
			if (!"asset".equals(type)) {
				return true;
			}
		}
		return false;
	}

	String getId()
	{
		return id;
	}

	String getName()
	{
		return name;
	}

	/** The part of the name before its last '/', the assets folder of the tracks */
	String getAudioFolder()
	{
		// "jazz/evening/list" gives "jazz/evening"; a name without '/' gives the empty string.
		int slash = name.lastIndexOf('/');
		return slash < 0 ? "" : name.substring(0, slash);
	}

	List<AudioItem> getTracks()
	{
		return items;
	}

	int size()
	{
		return items.size();
	}

	/** Null for an invalid index */
	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		// Null for an invalid index or for an item whose uri is null.
		return item == null ? null : item.getUri();
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** -1 when no item is current */
	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		// An invalid index leaves no current item, and moveToNext then starts from the first
		// position.
		currentIndex = index;
	}

	boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++) {
			// Returns the first item for which isSameItem holds, or -1 when none does.
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++) {
			// Objects.equals lets a null uri find the first item with a null uri.
			if (Objects.equals(items.get(i).getUri(), uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Same logical list (same id); false for null */
	boolean matches(Playlist other)
	{
		// Compares ids only, so a rebuilt or re-read list with the same id matches even though
		// isIdentical is false.
		return other != null && id.equals(other.id);
	}

	/** The very same instance */
	boolean isIdentical(Playlist other)
	{
		return this == other;
	}

	boolean hasSameOrder(Playlist other)
	{
		// Compares play sequences, so two shuffled copies of one list are equal only if they drew
		// the same order; other must not be null.
		return order.equals(other.order);
	}

	/** Makes a new random play sequence */
	void shuffle()
	{
		// Only the sequence moves, so currentIndex keeps the same track, which usually gets a new
		// position. setPlayOrder does not call this, so switching to SHUFFLE keeps the current
		// sequence until shuffle() runs.
		Collections.shuffle(order);
	}

	PlayOrder getPlayOrder()
	{
		return playOrder;
	}

	void setPlayOrder(PlayOrder playOrder)
	{
		this.playOrder = playOrder;
	}

	RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
	}

	/** Never null; Stopped until set */
	PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	void setPlaybackState(PlaybackState playbackState)
	{
		this.playbackState = playbackState;
	}

	/**
	 * Moves to the next item in play order. MANUAL wraps at the end. AUTOMATIC (a track ended)
	 * stays on the track with ONE_TRACK, wraps with ALL_TRACKS and returns false at the end with OFF.
	 */
	boolean moveToNext(PlaylistAdvanceType type)
	{
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only when a track is current; with -1 the list starts at its first
		// position.
		if (type == PlaylistAdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// With SHUFFLE and order [2, 0, 1], index 0 sits at position 1, so the next index is 1.
		// From index 1, at position 2, the step reaches 3, which is the end.
		int position = toPosition(currentIndex) + 1;
		if (position >= items.size()) {
			// Only an automatic advance with repeat OFF stops at the end and leaves currentIndex
			// unchanged; a manual next or ALL_TRACKS wraps to position 0.
			if (type == PlaylistAdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = toIndex(position);
		return true;
	}

	/** Moves to the previous item in play order, wrapping at the start */
	boolean moveToPrevious()
	{
		if (items.isEmpty()) {
			return false;
		}
		// From -1 or from the first position the step goes below zero and wraps to the last
		// position; the repeat mode is not consulted.
		int position = toPosition(currentIndex) - 1;
		currentIndex = toIndex(position < 0 ? items.size() - 1 : position);
		return true;
	}

	/** Position of an index in the play sequence (-1 for -1) */
	private int toPosition(int index)
	{
		// In SHUFFLE, indexOf gives -1 for -1 or for any index not in the sequence, which
		// moveToNext turns into position 0.
		return playOrder == PlayOrder.SHUFFLE ? order.indexOf(index) : index;
	}

	private int toIndex(int position)
	{
		// The position must be in range; both callers keep it between 0 and size-1.
		return playOrder == PlayOrder.SHUFFLE ? order.get(position) : position;
	}
}
