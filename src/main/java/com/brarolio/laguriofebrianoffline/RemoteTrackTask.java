package com.brarolio.laguriofebrianoffline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the title of a track that is not an asset: a remote URL, or a local file given as a
 * file: URI or an absolute path.
 */
public class RemoteTrackTask extends TrackInfoTask<String> {
    public RemoteTrackTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Result doInBackground(String... urls) {
        String url = urls != null && urls.length > 0 ? urls[0] : null;
        if (url == null || url.length() == 0) {
            return new Result(null, ShoutcastInfo.none());
        }
        String title = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (!isCancelled()) {
                String scheme = Uri.parse(url).getScheme();
                if (url.startsWith("/")) {
                    retriever.setDataSource(url);
                } else if ("file".equalsIgnoreCase(scheme)) {
                    retriever.setDataSource(Uri.parse(url).getPath());
                } else {
                    retriever.setDataSource(url, new HashMap<String, String>());
                }
                title = extractTitle(retriever);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            title = null;
        } finally {
            release(retriever);
        }
        return new Result(title, ShoutcastInfo.none());
    }
}
