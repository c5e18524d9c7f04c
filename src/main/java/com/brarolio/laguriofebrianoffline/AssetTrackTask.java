package com.brarolio.laguriofebrianoffline;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the title of a track in the app's assets, then closes its descriptor.
 */
public class AssetTrackTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Result doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        final AssetFileDescriptor afd = descriptors[0];
        return readTitle(retriever -> {
            // Try-with-resources closes the descriptor once setDataSource returns or throws.
            try (AssetFileDescriptor closing = afd) {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        });
    }
}
