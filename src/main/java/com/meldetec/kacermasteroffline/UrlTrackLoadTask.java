/*
 * Runs the tag read for one URL on AsyncTask's background thread and passes the result to the
 * listener in onPostExecute; a cancelled task never calls the listener.
 */
package com.meldetec.kacermasteroffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file and hands them to the listener on the UI thread (null when
 * they can't be read).
 */
final class UrlTrackLoadTask extends TrackLoadTask<String, TrackInfo> {
    final TrackInfoListener listener;

    UrlTrackLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is used; a source that can't be opened throws a runtime
            // exception, which becomes a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs on both paths; it declares IOException, which is ignored.
            try {
                retriever.release();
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
