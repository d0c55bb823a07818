/*
 * Fetches a stream server's one-line status page, strips its tags and parses the seven
 * comma-separated fields into a ShoutcastInfo for the listener. Connection or read failures report
 * code -1, and malformed lines report code -3.
 */
package com.meldetec.kacermasteroffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the Shoutcast status page 7.html of a stream's server. Its one line is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE, usually
 * wrapped in HTML tags. On failure the listener gets onError with the given address, then
 * ShoutcastInfo.empty() so the dialog still opens.
 */
final class HtmlLoadTask extends TrackLoadTask<String, ShoutcastInfo> {
    final TrackLoadListener listener;

    HtmlLoadTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        StringBuilder page = new StringBuilder();
        try {
            // The server sends the stream itself unless the client looks like a browser.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The page is read as UTF-8 and its lines are joined without separators, so a line
            // break inside the title disappears.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null; )
                    page.append(line);
            } finally {
                reader.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            // -1 marks a failed connection or read.
            return fail(uris[0], -1);
        }
        // The song title may itself hold commas, so the line is split into 7 fields at most.
        String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Tags are stripped before the split: "<body>12,1,40,100,9,128,Band, Song</body>" gives 12
        // listeners, status 1, peak 40, max 100, unique 9, bitrate 128 and the title "Band, Song".
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
                    Integer.parseInt(fields[5]), fields[6]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // Fewer than seven fields or a count that is not a number gives -3.
            return fail(uris[0], -3);
        }
    }

    /**
     * The listener hears of the error from doInBackground, before onResult receives the empty info
     * in onPostExecute.
     */
    private ShoutcastInfo fail(String uri, int errorCode) {
        listener.onError(uri, errorCode);
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result) {
        // Called for failures too, with the empty info.
        listener.onResult(result);
    }
}
