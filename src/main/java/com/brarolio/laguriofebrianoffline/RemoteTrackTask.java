package com.brarolio.laguriofebrianoffline;

import java.util.HashMap;

/**
 * Reads the title of a track at a URL.
 */
public class RemoteTrackTask extends TrackInfoTask<String> {
    public RemoteTrackTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Result doInBackground(String... urls) {
        // Only the first URL is read. The empty map sends no extra request headers.
        final String url = urls[0];
        return readTitle(retriever -> retriever.setDataSource(url, new HashMap<String, String>()));
    }
}
