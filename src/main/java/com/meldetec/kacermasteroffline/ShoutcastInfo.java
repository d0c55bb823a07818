/*
 * Holds one Shoutcast status snapshot as seven final values set in the constructor, with no
 * setters. empty() always returns the same all-zero instance with an empty title, so callers test
 * for no data with == rather than by its values.
 */
package com.meldetec.kacermasteroffline;

/**
 * The fields of a Shoutcast status page (7.html). empty() is one shared instance, which callers
 * compare by reference.
 */
final class ShoutcastInfo {
    /**
     * A separately built instance with the same zero values is not the empty one under a reference
     * comparison.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Values are stored as given, with no range checks; the title getter stays non-null only if
     * callers pass a non-null title.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /** 0 when the stream is offline. */
    int getStatus() {
        return status;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle;
    }
}
