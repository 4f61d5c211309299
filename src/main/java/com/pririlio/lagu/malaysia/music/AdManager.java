package com.pririlio.lagu.malaysia.music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: no ad network is built into this app. The banner slot stays empty, refreshing and ad
 * events do nothing, and the one interstitial helper is a stand-in that displays nothing.
 */
public final class AdManager {
    /** Created by the first screen that loads its ads. */
    static InterstitialHelper interstitialHelper;

    private AdManager() { }

    /** Leaves the banner slot (which may be null) empty and creates the interstitial helper once. */
    public static void load(Activity activity, LinearLayout adLayout) {
        if (interstitialHelper == null) {
            interstitialHelper = new InterstitialHelper();
            InterstitialHelperBase.registerReceiver(activity.getApplicationContext());
        }
    }

    public static void refresh() { }

    public static void onInterstitialEvent() { }
}
