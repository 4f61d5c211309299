/*
 * Wraps theme lookups in small static helpers: resolving an attribute to a resource id, layering a
 * style over a context with ContextThemeWrapper, and reading colour attributes through
 * obtainStyledAttributes. A context returned by obtainTheme can be passed to the colour readers so
 * the overlay's values take effect over the base theme.
 */
package com.pririlio.lagu.malaysia.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the activity theme and from theme overlays such as toolbar_theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, or 0 if the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to their final value; resourceId stays 0
        // when that value is a literal rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed by a theme overlay style on top of the context's own theme. */
    public static Context obtainTheme(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's android:textColorPrimary. */
    public static int primaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's android:textColorSecondary, or fallback when the theme has none. */
    public static int secondaryColor(Context themed, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            // getColor also turns a ColorStateList reference into its default colour.
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally so the TypedArray goes back to the pool even if getColor throws.
            a.recycle();
        }
    }

    /** A colour attribute of the context's theme (0 when unset). */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // 0 is also fully transparent black, so callers cannot tell an unset attribute from a
            // transparent colour.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
