// Stand-in for the analytics service: each event is written to the log.
package com.brarolio.laguriofebrianoffline;

import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void logDetail(String category, String action, String label) {
        Log.i(TAG, "detail " + category + " / " + action + " / " + label);
    }
}
