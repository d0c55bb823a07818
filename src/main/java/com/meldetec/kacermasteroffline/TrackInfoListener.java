/*
 * One callback per load, carrying the tags read for a track.
 */
package com.meldetec.kacermasteroffline;

/**
 * Receives the tags read by AssetTrackLoadTask or UrlTrackLoadTask on the UI thread; null when
 * nothing could be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
