package com.brarolio.laguriofebrianoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the index-th screen of activity_000_classes, or the app's label when there is
     * no such screen.
     */
    static String get(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        // An index outside the array falls through to the application's label, as does a listed
        // class that the package does not declare.
        if (index >= 0 && index < classNames.length) {
            try {
                // Array entries are class names relative to the package: entry "X" names
                // packageName + ".X".
                ComponentName screen = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(screen, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
