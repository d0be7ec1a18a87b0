/*
 * Gives every screen the same start: onCreate asks the subclass for its layout, then turns the
 * layout's toolbar into the support action bar when the subclass enables it, and shows Up only
 * when isParentReachable allows it. Subclasses supply the layout and the analytics answers through
 * abstract hooks, while the other hooks default to off or do nothing. ParentHelper decides
 * reachability by loading each name from getParentClassNamesArray.
 */
package com.ixlerel.dev470543.app722148;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through the {@link #setContentView()} hook, uses
 * the layout's toolbar as the action bar and offers Up when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before findViewById can find the toolbar below, so this
        // hook runs first.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // This is either the toolbar just set or an action bar from the theme, and null when there
        // is neither; with null no Up arrow is shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Sets the screen's layout; called once from onCreate. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Falls back to the window title when there is no action bar, so the title shows either way.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** The class names of the screens that Up may return to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflateCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected void onToolbarSwatchReady(int mutedColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** Tells whether one of a screen's parent classes is part of this app. */
    public static class ParentHelper {
        /**
         * Returns true at the first name whose class loads; an empty array, or one where no name
         * loads, gives false. Example: with names a.B and c.D where only c.D exists, a.B fails and
         * c.D returns true.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app; try the next one
                }
            }
            return false;
        }
    }
}
