package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.ViewStub;
import android.widget.LinearLayout;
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
        assertEquals(home.getString(R.string.Audio271286_activity_title), list.getItemAtPosition(5));
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getPackageName() + ".Audio271267", started.getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsHome() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        ActionBar bar = screen.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(screen.swatchSeenOnControls);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** A playlist screen's shape: audio_main with its controls stub, parent from activity_000_classes. */
    public static class Screen extends AndromoActivity {
        boolean swatchSeenOnControls;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            stub.inflate();
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int textColor) {
            swatchSeenOnControls = findViewById(R.id.music_controls) instanceof LinearLayout;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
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
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }
    }
}
