package com.brarolio.laguriofebrianoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: the layout's Toolbar as action bar with the Up arrow when a parent
 * screen can be reached, the toolbar colours handed to the screen, and the analytics hooks.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * Finds the parent screen among getParentClassNamesArray(): the first listed screen, other
     * than the activity itself, that the app holds.
     */
    public static class ParentChecker {
        /**
         * The answer depends only on whether findParent finds a screen. navigationStyle does not
         * change it.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return findParent(activity) != null;
        }

        static ComponentName findParent(AndromoActivity activity) {
            PackageManager pm = activity.getPackageManager();
            // The array order is the priority: the first declared screen wins.
            for (String className : activity.getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, activity.getPackageName() + "." + className);
                // Skipping the activity itself keeps Up from reopening the same screen as its own
                // parent.
                if (parent.getClassName().equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // This throws NameNotFoundException for a class the manifest does not declare,
                    // and the loop moves on to the next name.
                    pm.getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return null;
        }
    }

    private Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    /**
     * A detail screen goes Up by closing itself, back to the screen that opened it.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves toolbar null, and setToolbarTitle then sets the
            // window title instead.
            if (toolbar != null) {
                setActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /**
     * The screen's own onCreate has built its views by now, so the toolbar colours can be applied
     * to them. The ad is loaded again once the first layout is done.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor() && toolbarColor != -1) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        // The text colour is always passed as unknown here.
        onToolbarSwatchReady(toolbarColor, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Returns showMenu as given. Subclasses that fill the menu override this.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = ParentChecker.findParent(this);
            // Other screens start the parent with CLEAR_TOP. An instance already in the task then
            // comes forward and the screens above it close, rather than a new copy being stacked.
            if (!isDetailActivity() && parent != null) {
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // The current screen finishes in both cases, also when no parent is found.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Routes to onRetainCustomNonConfigurationInstance, which subclasses override. The default
        // null keeps nothing across a configuration change.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public void onDelayedAdLoad() {
    }

    /**
     * color is the toolbar's colour, textColor the colour for text on it; -1 when not known.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Dialog 1 tells that the selected item could not be had.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            return new AlertDialog.Builder(this).setMessage(R.string.error_could_not_get_selected_item)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        // Other ids go to the platform's default.
        return super.onCreateDialog(id);
    }
}
