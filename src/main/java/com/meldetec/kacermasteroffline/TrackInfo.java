/*
 * Reads the three tags once in the constructor and keeps only the strings, so the retriever can be
 * released right after; extractMetadata gives null for a tag the file lacks.
 */
package com.meldetec.kacermasteroffline;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of a track; any of them may be null.
 */
final class TrackInfo {
    private final String artist;
    private final String album;
    private final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
