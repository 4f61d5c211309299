/*
 * Tests the launcher list and Up navigation. HomeActivity's list has six entries, and tapping one
 * starts the activity named after that entry. On a screen opened through ScreenTestSupport, the
 * action bar shows Up, and choosing android.R.id.home starts HomeActivity and finishes the screen.
 */
package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void homeListsTheSixScreensAndOpensTheTappedOne() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.playlists);
        assertEquals(6, list.getCount());
        // Position 5 is the last of the six entries, and its text is the Audio271286 screen title.
        assertEquals(home.getString(R.string.Audio271286_activity_title), list.getItemAtPosition(5));
        // Position 2 (the id is also 2) is expected to start the activity whose class name is the
        // package name plus ".Audio271267".
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getPackageName() + ".Audio271267", started.getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsHome() {
        // The host makes the screen's services bindable and runs pending work until the screen has
        // settled.
        ScreenTestSupport host = new ScreenTestSupport();
        Audio271255 screen = host.open(Audio271255.class);
        ActionBar bar = screen.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up;
        // getNextStartedActivity removes one recorded intent per call, so the loop discards
        // intents until it reaches the one naming HomeActivity.
        while (!(up = shadowOf(screen).getNextStartedActivity()).getComponent().getClassName()
                .equals(HomeActivity.class.getName())) {
            // the screen's own starts (its services) come first
        }
        assertTrue(screen.isFinishing());
        // Stops the host's servers and background threads.
        host.close();
    }
}
