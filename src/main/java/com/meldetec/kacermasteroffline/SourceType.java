/*
 * Only ASSET is local and only STREAM is a live stream, so URL answers false to both.
 */
package com.meldetec.kacermasteroffline;

/**
 * Source of a track, one per word of the track types array: asset, url or stream
 */
enum SourceType
{
	ASSET, URL, STREAM;

	/** A file in the app's assets */
	boolean isLocal()
	{
		return this == ASSET;
	}

	/** A live stream */
	boolean isLiveStream()
	{
		return this == STREAM;
	}
}
