/*
 * Feeds a list view from a Playlist, ignoring the shuffled play order. setPlaylist swaps the
 * source and makes the view rebuild its rows from it.
 */
package com.meldetec.kacermasteroffline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per playlist item, at the item's index: title, description and a marker on the current
 * item. The playlist may be null (no rows).
 */
final class PlaylistAdapter extends BaseAdapter
{

	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/** Replaces the playlist and redraws the list */
	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	/** Null for an invalid position */
	@Override
	public AudioItem getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are positions, so they do not stay stable across a setPlaylist with different
		// items.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as it is, and every view in it is set below, so nothing from
		// its previous item remains.
		View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
		AudioItem item = getItem(position);
		((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.description)).setText(item.getDescription());
		// INVISIBLE keeps the marker's space, so rows line up whether or not they are current.
		row.findViewById(R.id.now_playing_marker)
				.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
