package com.pririlio.lagu.malaysia.music;

import android.app.Activity;

/**
 * Stand-in: no ad network is built into this app. This interstitial helper never has an ad to
 * display, so show(activity, action) runs the action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected int getState() {
        return PlaybackStates.ACTION_AFTER_SHOW;
    }

    @Override
    protected boolean isAvailable(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean display(Activity activity) {
        return false;
    }

    @Override
    protected void load() { }
}
