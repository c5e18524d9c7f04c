// Stand-in for the ad service: it serves no ad, so the ad layout stays empty.
package com.brarolio.laguriofebrianoffline;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public final class AdManager {
    private static final String TAG = "AdManager";

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        Log.i(TAG, "No ad service: no ad for " + activity.getClass().getSimpleName());
    }

    public static void onActivityRestart() {
        Log.i(TAG, "No ad service: nothing to restart");
    }
}
