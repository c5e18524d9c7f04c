package com.brarolio.laguriofebrianoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background, then reports on the main thread; a file already gone counts
 * as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; any further ones are ignored.
        File file = new File(paths[0]);
        // delete() is false for a missing file too, so exists() tells a file already gone from a
        // failed delete.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onDeleted(success);
    }
}
