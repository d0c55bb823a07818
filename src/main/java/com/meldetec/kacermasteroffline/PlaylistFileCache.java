/*
 * Saves a Playlist as one JSON object in the app's files directory and loads it back, with the
 * write time as its timestamp. Each instance is one job that goes PENDING, RUNNING, then DONE or
 * FAILED. Another thread may set CANCELLED; read() checks for it before and after reading the file
 * and keeps it at the end. After read() returns, the loaded playlist is taken with toPlaylist().
 */
package com.meldetec.kacermasteroffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a playlist as JSON in the app's files directory. A file that cannot be parsed
 * leaves the job FAILED without an exception.
 */
final class PlaylistFileCache
{

	/** Set to CANCELLED by the playlist manager from another thread */
	volatile JobState state = JobState.PENDING;

	/** Write time of the file, epoch ms */
	long timestamp;

	/**
	 * Set by the writing constructor, or by a read() that parses successfully.
	 */
	private Playlist playlist;

	/** For reading */
	PlaylistFileCache()
	{
	}

	/** For writing */
	PlaylistFileCache(Playlist playlist)
	{
		this.playlist = playlist;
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

	boolean isFailed()
	{
		return state == JobState.FAILED;
	}

	/** Reads the file; a missing file throws FileNotFoundException */
	void read(Context context, String fileName) throws IOException
	{
		// A job cancelled before it starts returns without touching the file or the state.
		if (isCancelled()) {
			return;
		}
		state = JobState.RUNNING;
		File file = new File(context.getFilesDir(), fileName);
		// The buffer is sized from the file length before the file is opened. For a missing file
		// the length is 0 and the open then throws FileNotFoundException, which leaves the job
		// FAILED.
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(bytes);
		} catch (IOException e) {
			state = JobState.FAILED;
			throw e;
		}
		// A cancel during the file read returns with the state CANCELLED and no playlist set.
		if (isCancelled()) {
			return;
		}
		try {
			// The bytes must form one JSON object. id, name, playOrder, repeatMode, currentIndex,
			// timestamp, items and each item's type are required; the other item fields fall back
			// to null.
			JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
			List<AudioItem> items = new ArrayList<AudioItem>();
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				items.add(new AudioItem(o.optString("uri", null), o.optString("title", null),
						o.optString("description", null), SourceType.valueOf(o.getString("type")),
						o.optString("artist", null), o.optString("album", null), o.optString("year", null),
						o.optString("showName", null), o.optString("episodeName", null),
						o.optString("episodeNumber", null)));
			}
			// The Playlist constructor reshuffles when playOrder is SHUFFLE, so only the order
			// mode and current index come back, not the stored sequence.
			playlist = new Playlist(json.getString("id"), json.getString("name"), items,
					PlayOrder.valueOf(json.getString("playOrder")), RepeatMode.valueOf(json.getString("repeatMode")),
					json.getInt("currentIndex"));
			timestamp = json.getLong("timestamp");
		} catch (JSONException | IllegalArgumentException e) {
			// IllegalArgumentException covers unknown enum names in type, playOrder or repeatMode.
			state = JobState.FAILED;
			return;
		}
		// A cancel during parsing keeps CANCELLED, even though the playlist and timestamp are
		// already set.
		if (state == JobState.RUNNING) {
			state = JobState.DONE;
		}
	}

	/** The playlist read by read() */
	Playlist toPlaylist(Context context)
	{
		// Null until a read() on the reading constructor has parsed the file; a failed parse
		// leaves the value unchanged.
		return playlist;
	}

	/** Writes the playlist with the current time as its timestamp */
	void write(Context context, String fileName) throws IOException
	{
		// write() does not check for a cancel.
		state = JobState.RUNNING;
		// Taken before the write, so the stored timestamp and this field hold the same value.
		timestamp = System.currentTimeMillis();
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.getTracks()) {
				// org.json drops a key whose value is null, so absent fields come back as null
				// through optString in read().
				items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
						.put("description", item.getDescription()).put("type", item.getSourceType().name())
						.put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear())
						.put("showName", item.getShowName()).put("episodeName", item.getEpisodeName())
						.put("episodeNumber", item.getEpisodeNumber()));
			}
			JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId())
					.put("name", playlist.getName()).put("playOrder", playlist.getPlayOrder().name())
					.put("repeatMode", playlist.getRepeatMode().name()).put("currentIndex", playlist.getCurrentIndex())
					.put("items", items);
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			// JSON errors are wrapped so callers deal with IOException alone.
			state = JobState.FAILED;
			throw new IOException(e);
		} catch (IOException e) {
			state = JobState.FAILED;
			throw e;
		}
		// Reached only after the whole file was written and closed.
		state = JobState.DONE;
	}
}
