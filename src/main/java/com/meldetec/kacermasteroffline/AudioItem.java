/*
 * Immutable track value that is passed between components as a Parcelable; its SourceType decides
 * how it is loaded and whether it is cacheable or shareable. Matching for playback uses isSameItem
 * (URI, title, type) rather than equals, which is not overridden, so optional details such as
 * artist or year never affect it. The parcel form writes the four core fields, then the six
 * optional ones, and CREATOR reads them back in that same order.
 */
package com.meldetec.kacermasteroffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Public so that Parcel can reach its CREATOR.
 */
public final class AudioItem implements Parcelable
{

	/** Shared item that matches nothing (its URI is null) */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, SourceType.ASSET);

	private final String uri;
	private final String title;
	private final String description;
	/**
	 * Must not be null for an item that is parcelled, because writeToParcel calls name() on it.
	 */
	private final SourceType sourceType;

	// Optional details; only the JSON cache carries them
	private final String artist;
	private final String album;
	private final String year;
	private final String showName;
	private final String episodeName;
	private final String episodeNumber;

	AudioItem(String uri, String title, String description, SourceType sourceType)
	{
		// The short form leaves all six optional details null.
		this(uri, title, description, sourceType, null, null, null, null, null, null);
	}

	AudioItem(String uri, String title, String description, SourceType sourceType, String artist, String album,
			String year, String showName, String episodeName, String episodeNumber)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.sourceType = sourceType;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.showName = showName;
		this.episodeName = episodeName;
		this.episodeNumber = episodeNumber;
	}

	static AudioItem empty()
	{
		return EMPTY;
	}

	/** Null-safe on both sides */
	static boolean isSame(AudioItem a, AudioItem b)
	{
		// isSame(empty(), empty()) is false because EMPTY's URI is null, and a null first argument
		// also gives false.
		return a != null && a.isSameItem(b);
	}

	/** Same URI, title and source type; false for null and for empty() */
	boolean isSameItem(AudioItem other)
	{
		// Description and the optional details are ignored, so two items that differ only in
		// artist count as the same.
		return other != null && uri != null && uri.equals(other.uri) && Objects.equals(title, other.title)
				&& sourceType == other.sourceType;
	}

	/** File name of an asset, URL of a remote file or stream */
	String getUri()
	{
		return uri;
	}

	String getTitle()
	{
		return title;
	}

	String getDescription()
	{
		return description;
	}

	SourceType getSourceType()
	{
		return sourceType;
	}

	String getArtist()
	{
		return artist;
	}

	String getAlbum()
	{
		return album;
	}

	String getYear()
	{
		return year;
	}

	String getShowName()
	{
		return showName;
	}

	String getEpisodeName()
	{
		return episodeName;
	}

	String getEpisodeNumber()
	{
		return episodeNumber;
	}

	boolean isAsset()
	{
		return sourceType == SourceType.ASSET;
	}

	boolean isCacheable()
	{
		// Only URL items are cacheable; STREAM items share their URI in hasShareableUri but are
		// never cached.
		return sourceType == SourceType.URL;
	}

	boolean hasShareableUri()
	{
		return sourceType == SourceType.URL || sourceType == SourceType.STREAM;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type travels as its enum name and CREATOR maps it back with valueOf, so both sides
		// need the same constants.
		out.writeString(sourceType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(showName);
		out.writeString(episodeName);
		out.writeString(episodeNumber);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so these reads follow writeToParcel's order
			// field by field.
			return new AudioItem(in.readString(), in.readString(), in.readString(), SourceType.valueOf(in.readString()),
					in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
