/*
 * Keeps the per-URI cache entries in a HashMap and implements AudioCacheStore on it, with every
 * access to the map going through a synchronized method. Setters reach entries through entry,
 * which creates missing ones, while getters go through getItem, which never creates. A status
 * change notifies the single registered listener after the lock is released. Two serial forms
 * mirror each other field for field, a DataOutputStream for the saver's file and a Parcel for
 * intents, and both must keep the order key, state name, cached flag, path, progress.
 */
package com.meldetec.kacermasteroffline;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: URI to CacheItem, guarded by this object's lock. It is Parcelable for the hops to
 * AudioCacheSaver and from AudioCacheLoader, which keep it in a file of their own format (write and
 * read). The listener is never written. Public so that Parcel can reach CREATOR.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable {
	/**
	 * "No cache": its setters change nothing and its getters answer the defaults.
	 */
	static final AudioCacheMap NULL = new AudioCacheMap();

	/**
	 * Values are mutable CacheItem objects that the setters change in place, so an item that
	 * getItem returned for an existing entry shows later updates to that entry.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Read into a local in setStatus, so a concurrent setListener cannot change it between the
	 * null check and the call.
	 */
	private AudioCacheListener listener;

	AudioCacheMap() {
	}

	/**
	 * Returns the URI's entry, adding a new one. NULL hands out an entry it does not keep.
	 */
	private synchronized CacheItem entry(final String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			// Keeping NULL's map empty means its getters keep answering defaults however often its
			// setters run.
			if (this != NULL) {
				items.put(uri, item);
			}
		}
		return item;
	}

	@Override
	public void setProgress(final String uri, final int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setStatus(final String uri, final CacheState status) {
		final CacheItem item = entry(uri);
		final CacheState old = item.state;
		item.state = status;
		final AudioCacheListener l = listener;
		// Setting the same state twice notifies at most once, because the second call finds old
		// equal to status.
		if (l != null && old != status) {
			l.onStatusChanged(uri, status);
		}
	}

	/**
	 * The index is not kept; the status is set as by setStatus.
	 */
	@Override
	public void setStatusAt(final String uri, final int index, final CacheState status) {
		setStatus(uri, status);
	}

	@Override
	public void setCached(final String uri, final boolean cached) {
		entry(uri).cached = cached;
	}

	@Override
	public void setFilePath(final String uri, final String filePath) {
		// Null is stored as "", which keeps write's writeUTF from receiving null, since writeUTF
		// throws on it.
		entry(uri).filePath = filePath != null ? filePath : "";
	}

	/**
	 * The map has no Context, so the directory is the app's folder on external storage.
	 */
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.meldetec.kacermasteroffline/cache/audio").getPath();
	}

	@Override
	public synchronized CacheItem getItem(final String uri) {
		final CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(final String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(final String uri) {
		return getItem(uri).cached;
	}

	@Override
	public CacheState getStatus(final String uri) {
		return getItem(uri).state;
	}

	@Override
	public String getFilePath(final String uri) {
		return getItem(uri).filePath;
	}

	@Override
	public String getFileName(final String uri) {
		return new File(getFilePath(uri)).getName();
	}

	/**
	 * The file is named after the URI's hash code.
	 */
	@Override
	public String createFilePath(final String uri) {
		// Worked example: a hash of 255 gives ff.audio, and a negative hash such as -1 gives eight
		// digits, ffffffff.audio.
		return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + ".audio").getPath();
	}

	@Override
	public void setListener(final AudioCacheListener listener) {
		if (this != NULL) {
			this.listener = listener;
		}
	}

	/**
	 * Writes every entry for AudioCacheSaver.
	 */
	synchronized void write(final DataOutputStream out) throws IOException {
		// The count comes first, then each entry in map iteration order; read consumes exactly
		// this layout.
		out.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// States are stored by enum name, so a file holding a name that CacheState lacks makes
			// valueOf throw IllegalArgumentException, which the loader turns into ERROR.
			out.writeUTF(item.state.name());
			out.writeBoolean(item.cached);
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
		}
	}

	/**
	 * Reads what write wrote, for AudioCacheLoader.
	 */
	static AudioCacheMap read(final DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		// A count of zero or below yields an empty map.
		for (int count = in.readInt(); count > 0; count--) {
			// entry both creates and registers the item; a repeated key reuses the same item, so
			// its later values win.
			final CacheItem item = map.entry(in.readUTF());
			item.state = CacheState.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.filePath = in.readUTF();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(final Parcel dest, final int flags) {
		// Same field order as write, but with Parcel calls; createFromParcel must mirror it.
		dest.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.state.name());
			// Booleans travel as 1 or 0 and are read back as not equal to 0.
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.filePath);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel source) {
			final AudioCacheMap map = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--) {
				// Reads must follow writeToParcel's order exactly, or every later field is
				// misread.
				final CacheItem item = map.entry(source.readString());
				item.state = CacheState.valueOf(source.readString());
				item.cached = source.readInt() != 0;
				item.filePath = source.readString();
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
