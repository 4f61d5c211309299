/*
 * Static lookups of app-wide values: the theme's colorAccent through ThemeUtils, and the app_name
 * string. The class holds no state and cannot be instantiated.
 */
package com.pririlio.lagu.malaysia.music;

import android.content.Context;

/**
 * App-wide defaults the screens fall back on: the theme's accent colour and the app's name.
 */
public final class AppDefaults {

    private AppDefaults() {
    }

    /** The theme's colorAccent. */
    public static int accentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's name; the screens pass their accent colour along, which the name does not use. */
    public static String appName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
