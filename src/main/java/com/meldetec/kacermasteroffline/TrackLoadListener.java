/*
 * Two outcomes of a status lookup: a parsed result, or the address with a negative error code.
 */
package com.meldetec.kacermasteroffline;

/**
 * Receives the Shoutcast status loaded by HtmlLoadTask. onError gets the address given to the
 * task: -1 when the status page can't be read, -3 when it can't be parsed.
 */
interface TrackLoadListener {
    void onResult(ShoutcastInfo result);

    void onError(String uri, int errorCode);
}
