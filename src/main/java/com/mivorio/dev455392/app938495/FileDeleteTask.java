/*
 * An AsyncTask that deletes paths in doInBackground and hands a single all-succeeded flag to an
 * optional callback in onPostExecute.
 */
package com.mivorio.dev455392.app938495;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether every one
 * of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // A null path or a failed delete clears the flag, but the loop goes on, so later files
            // are still deleted; with no paths at all the result is true.
            if (path == null || !new File(path).delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleteResult(result);
        }
    }
}
