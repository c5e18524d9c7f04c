package com.brarolio.laguriofebrianoffline;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * text is the task's text result (a track's title, or a stream server's status page), null
     * when none was found. info is ShoutcastInfo.none() when no stream information is known.
     */
    void onResult(String text, ShoutcastInfo info);
}
