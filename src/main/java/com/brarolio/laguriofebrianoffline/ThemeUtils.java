/*
 * Reads values from a context's theme: colours and resource ids of attributes, the primary and
 * secondary text colours, and a context wrapped in another theme.
 */
package com.brarolio.laguriofebrianoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the theme gives attr, or -1 when it gives none.
     */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed, so an attribute that points at a colour resource yields the
        // colour; a resolved value of any type outside the colour-int range gives -1.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /**
     * The resource (e.g. a style) that the theme gives attr, or 0.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int id = values.getResourceId(0, 0);
        // Each TypedArray is recycled right after its one read and must not be used afterwards.
        values.recycle();
        return id;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getPrimaryTextColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // The fallback applies when the theme leaves the attribute unset; getPrimaryTextColor
        // passes black.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
