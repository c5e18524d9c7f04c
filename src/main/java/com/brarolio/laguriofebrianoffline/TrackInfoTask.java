package com.brarolio.laguriofebrianoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background look-up of a track's information; its result goes to the callback unless the task
 * was cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfoTask.Result> {
    static final class Result {
        final String text;
        final ShoutcastInfo info;

        Result(String text, ShoutcastInfo info) {
            this.text = text;
            this.info = info;
        }
    }

    /**
     * Lets each task point the retriever at its own kind of source.
     */
    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Result result) {
        this.callback.onResult(result.text, result.info);
    }

    /**
     * The title in a track's metadata, null when it has none or can't be read.
     */
    static Result readTitle(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any failure to open or read, checked or not, yields a null title rather than an
            // error.
            source.setOn(retriever);
            return new Result(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), ShoutcastInfo.none());
        } catch (IOException | RuntimeException e) {
            return new Result(null, ShoutcastInfo.none());
        } finally {
            try {
                // Runs on every path. release is declared to throw IOException, which is only
                // logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
