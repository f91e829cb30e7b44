/*
 * Runs File.delete on a background thread, then hands its true or false result to the callback on
 * the main thread.
 */
package com.syvivio.apps;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and reports the result on the main thread
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false comes back when the file is absent or could not be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground, so the callback may touch views.
        callback.onDeleted(result);
    }
}
