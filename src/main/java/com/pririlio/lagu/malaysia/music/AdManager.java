/*
 * Static no-op hooks for the banner slot, ad refreshes and interstitial events, so screens can
 * call them at any time and nothing is shown or requested.
 */
package com.pririlio.lagu.malaysia.music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: no ad network is built into this app. The banner slot stays empty, and loading,
 * refreshing and ad events do nothing.
 */
public final class AdManager {
    private AdManager() { }

    /** Leaves the banner slot (which may be null) empty. */
    public static void load(Activity activity, LinearLayout adLayout) { }

    public static void refresh() { }

    public static void onInterstitialEvent() { }
}
