/*
 * Shared base for the app's screens, built on AppCompatActivity. Subclasses supply their layout
 * and answer the abstract questions. onCreate and onOptionsItemSelected consult isToolbarEnabled
 * and isParentReachable, and Up starts the first class name from getParentClassNamesArray.
 * onPostCreate then passes the theme's colorPrimary to onToolbarSwatchReady, which subclasses
 * override to colour their own controls.
 */
package com.pririlio.lagu.malaysia.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's content view and the action bar; Up
 * (home-as-up) is shown when the parent screen is reachable and returns to it. The analytics hooks
 * are kept for the screens, but no analytics exist: nothing is sent anywhere.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout is set before the action bar is read, so the bar is configured only
        // after the content view exists.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The arrow and the Up handling in onOptionsItemSelected use the same check, so the
            // arrow appears only when pressing it can navigate.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the subclass's onCreate (its controls stub is inflated by then): the action bar's
     * colour is the swatch, and -1 lets the subclass take the text colour from toolbar_theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** The base adds no items of its own, whatever addDefaultItems says; it keeps the menu shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up starts the parent screen, bringing an existing one to the front. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Only the first class name is used, so the array must have at least one entry
            // whenever the parent is reachable.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP reuses a parent that is already in the task and closes the
            // screens above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // This screen is also finished, which matters when the parent was not already below it
            // in the task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Calls setContentView(int) with the screen's layout. */
    protected abstract void setContentView();

    /**
     * Fully qualified class names of the possible parent screens. Up uses index 0.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** True when the screen colours the window itself; the base never touches the window colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
