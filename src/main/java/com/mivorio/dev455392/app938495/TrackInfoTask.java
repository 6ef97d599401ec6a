package com.mivorio.dev455392.app938495;

import android.os.AsyncTask;

/**
 * Common type of the track-info fetches a screen keeps while its progress dialog is up, so that
 * cancelling the dialog can stop whichever one is running.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
}
