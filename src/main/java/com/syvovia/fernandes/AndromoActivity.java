/*
 * Gives every screen a shared frame. onCreate lets the subclass set its layout and, when it
 * enables a toolbar, installs that toolbar as the action bar. onPostCreate then paints the toolbar
 * with the theme's colorPrimary and reports the colours back through onToolbarSwatchReady. The up
 * arrow, handled in onOptionsItemSelected, relies on ParentChecker.findParent, which walks the
 * subclass's getParentClassNamesArray and keeps the first name the package manager knows as an
 * activity. The toolbar field is the only state the two lifecycle steps share, and it stays null
 * when the toolbar is disabled.
 */
package com.syvovia.fernandes;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. It sets the screen's content view and, when the screen enables it, the
 * toolbar (R.id.toolbar) as the action bar, with the up arrow when a parent screen is reachable.
 * Once the screen has built its views, the toolbar's colours are handed to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null unless isToolbarEnabled returned true in onCreate; onPostCreate treats that null as the
     * signal to skip colouring.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the toolbar lookup below, since findViewById can only find R.id.toolbar
        // once the subclass's layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            // getSupportActionBar returns this toolbar's action bar only after
            // setSupportActionBar, so the order of these two lines matters.
            setSupportActionBar(toolbar);
            // The up arrow appears only when isParentReachable is true at this point in creation.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called after the screen's onCreate, so the views it recolours exist by now.
        if (toolbar != null) {
            int bgColor = ThemeHelper.resolveColor(this, R.attr.colorPrimary);
            toolbar.setBackgroundColor(bgColor);
            // -1: no text colour of its own; the title keeps the toolbar theme's colour, and the
            // screen takes its colours from that theme too.
            onToolbarSwatchReady(bgColor, -1);
        }
    }

    /**
     * The up arrow goes back to the parent screen, clearing the screens above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With no parent found the screen just finishes, so the user lands on whatever screen
            // is under it.
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                // setClassName with this context resolves the name within the app's own package.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // finish runs in both cases, so the home item always closes this screen and reports
            // the event as handled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called by a screen once it has inflated its own items. The base adds no items, so the
     * inflater and the flag are not needed here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called by the ad service when the screen's ad can be loaded again; screens override it to
     * reload their ad. The base has no ad of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; it must contain R.id.toolbar when isToolbarEnabled is true.
     */
    protected abstract void setContentView();

    /**
     * Read once in onCreate; when false the toolbar field stays null, so onToolbarSwatchReady is
     * never called.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Read in array order by findParent; the first declared activity other than this screen's own
     * class wins.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * bgColor is the toolbar's background colour and textColor its text colour; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Tells whether a screen has a parent to go up to: a class named by its
     * getParentClassNamesArray, other than its own, that is declared as an activity of this app.
     */
    public static class ParentChecker {

        private String checkedKey;
        private boolean reachable;

        /**
         * The answer depends only on the screen's class and resources, so it is worked out once
         * and kept for the key it was asked with.
         */
        public boolean isReachable(AndromoActivity activity, String key) {
            // checkedKey starts null, so the first call always computes; key itself must not be
            // null, since equals is called on it. A repeated key returns the kept answer whichever
            // activity is passed.
            if (!key.equals(checkedKey)) {
                reachable = (findParent(activity) != null);
                checkedKey = key;
            }
            return reachable;
        }

        /**
         * Returns the first parent class name declared in the manifest, or null.
         */
        static String findParent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                // A screen's own class is skipped so it is never its own parent. Example: {"A",
                // own name, "B"} with A not in the manifest returns "B".
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        // getActivityInfo throws NameNotFoundException for a class not declared as
                        // an activity, which moves the loop on; the returned info itself is not
                        // used.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        return className;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a screen of this app; try the next name.
                    }
                }
            }
            return null;
        }
    }
}
