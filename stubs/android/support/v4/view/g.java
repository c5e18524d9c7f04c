// Stand-in for the menu item helper under this unreadable name (g), which no registry serves:
// b(item) shows a progress spinner in place of a refresh action, a(item) ends it.
package android.support.v4.view;

import android.view.MenuItem;

import com.brarolio.laguriofebrianoffline.R;

public final class g {
    private g() {
    }

    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
