package com.brarolio.laguriofebrianoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that look up a track's information. Subclasses do the work in
 * doInBackground and return a Result, which is handed to the callback on the main thread unless
 * the task was cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfoTask.Result> {
    public static final class Result {
        final String text;
        final ShoutcastInfo info;

        public Result(String text, ShoutcastInfo info) {
            this.text = text;
            this.info = info != null ? info : ShoutcastInfo.none();
        }
    }

    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (isCancelled() || this.callback == null) {
            return;
        }
        if (result == null) {
            result = new Result(null, ShoutcastInfo.none());
        }
        this.callback.onResult(result.text, result.info);
    }

    /**
     * Reads the title of the retriever's data source, null when it has none.
     */
    protected static String extractTitle(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title != null) {
            title = title.trim();
            if (title.length() == 0) {
                title = null;
            }
        }
        return title;
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
