package com.brarolio.laguriofebrianoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background, then reports the result on the main thread.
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
        boolean success = paths.length > 0;
        for (String path : paths) {
            if (path == null || path.length() == 0) {
                success = false;
                continue;
            }
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (file.exists() && !file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.callback != null) {
            this.callback.onDeleted(success != null && success);
        }
    }
}
