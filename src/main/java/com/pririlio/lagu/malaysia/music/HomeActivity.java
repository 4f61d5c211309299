/*
 * Builds the list's labels by reading each TITLES string resource in order, shows them in a
 * single-line ListView, and on a tap starts the activity whose class name is the package name plus
 * the matching SCREENS entry. The remaining overrides answer the base activity with fixed values:
 * toolbar on, no custom window colour, no parent, and "Home" for analytics.
 */
package com.pririlio.lagu.malaysia.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The screen the app starts on (activity_000_classes names it as the playlist screens' parent):
 * lists the six playlist screens by title and opens the tapped one.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and TITLES are parallel: entry i of each describes the same screen, so adding or
     * reordering one needs the same change in the other.
     */
    static final String[] SCREENS = {"Audio271255", "Audio271258", "Audio271267", "Audio271279",
            "Audio271284", "Audio271286"};
    private static final int[] TITLES = {R.string.Audio271255_activity_title,
            R.string.Audio271258_activity_title, R.string.Audio271267_activity_title,
            R.string.Audio271279_activity_title, R.string.Audio271284_activity_title,
            R.string.Audio271286_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.playlists);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position indexes SCREENS directly, e.g. position 0 opens <package>.Audio271255;
        // a class missing from the manifest makes startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array makes ParentChecker.isReachable return false.
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }
}
