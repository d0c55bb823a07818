/*
 * A task that reads one asset's tags on a worker thread with a MediaMetadataRetriever and builds a
 * TrackInfo from them. The result, or null, goes to the listener from onPostExecute, after both
 * the retriever and the descriptor have been freed.
 */
package com.meldetec.kacermasteroffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file and hands them to the listener on the UI thread (null when
 * they can't be read). The descriptor is closed afterwards.
 */
final class AssetTrackLoadTask extends TrackLoadTask<AssetFileDescriptor, TrackInfo> {
    final TrackInfoListener listener;

    AssetTrackLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; the offset and length limit the retriever to this
            // asset's slice of the file the descriptor points into.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released before the descriptor is closed, so it is freed even
                // if close throws; that IOException is swallowed.
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onTrackInfo(result);
    }
}
