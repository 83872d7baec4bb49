package com.galrotia.lagunatallengkapoffline;

import android.os.AsyncTask;

/**
 * The track-info lookups (AssetInfoTask, StreamInfoTask, MetadataTask): a screen keeps the one
 * running in pendingTask, to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
