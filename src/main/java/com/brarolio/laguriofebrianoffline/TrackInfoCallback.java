package com.brarolio.laguriofebrianoffline;

/**
 * Receives a TrackInfoTask's result on the main thread: its text (a track's title, or a stream
 * server's status page), null when there is none, and the stream's ShoutcastInfo, none() when
 * there is none.
 */
public interface TrackInfoCallback {
    /**
     * Compare info with ShoutcastInfo.none() by identity to tell whether a stream status came
     * back.
     */
    void onResult(String text, ShoutcastInfo info);
}
