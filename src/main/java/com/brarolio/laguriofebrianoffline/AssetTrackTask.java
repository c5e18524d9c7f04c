package com.brarolio.laguriofebrianoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of a track stored in the app's assets. The descriptor is closed when done.
 */
public class AssetTrackTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Result doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors != null && descriptors.length > 0 ? descriptors[0] : null;
        if (afd == null) {
            return new Result(null, ShoutcastInfo.none());
        }
        String title = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (!isCancelled()) {
                // A negative declared length means the descriptor runs to the end of the file.
                if (afd.getDeclaredLength() < 0) {
                    retriever.setDataSource(afd.getFileDescriptor());
                } else {
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                }
                title = extractTitle(retriever);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            title = null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new Result(title, ShoutcastInfo.none());
    }
}
