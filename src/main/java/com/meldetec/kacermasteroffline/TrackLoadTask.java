package com.meldetec.kacermasteroffline;

import android.os.AsyncTask;

/**
 * Base of the track-info loaders. The screens keep the running one so the loading dialog can
 * cancel it.
 */
abstract class TrackLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
