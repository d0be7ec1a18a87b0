/*
 * Theme and display helpers: stateless static methods that read a Context's theme, styled
 * attributes or resources, and never keep the context.
 */
package com.ixlerel.dev470543.app722148;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Theme look-ups for the screens' colours, and the display facts that grids size their columns by.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveResourceAttr(Context context, int attr) {
        // With resolveRefs false a reference is not followed, so data holds the id of the resource
        // the attribute names rather than that resource's value.
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The colour a theme attribute resolves to, or 0 when the theme does not set it. */
    public static int resolveColorAttr(Context context, int attr) {
        // With resolveRefs true, references are followed to the final value, here an ARGB colour;
        // an unset attribute and fully transparent black both give 0.
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * Wraps the context so that resources and styled attributes are looked up through the given
     * theme on top of the base context.
     */
    public static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int primaryTextColor(Context context) {
        return textColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int secondaryTextColor(Context context, int defaultColor) {
        return textColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * Reads one attribute through the context's theme; getColor gives defaultColor when the
     * attribute is unset and the default colour of a colour state list. The TypedArray is recycled
     * in finally because the platform pools them and expects each to be returned.
     */
    private static int textColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }

    /** Whether grids adapt their column count to the width they get (a setting of the app). */
    public static boolean usesAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The width in pixels a grid's wanted column count is meant for: the display's narrower side,
     * so that a wider view (landscape, a tablet) gets more columns.
     */
    public static int getBaseWidth(Context context) {
        // Example: a 1080 by 1920 pixel display gives 1080 in portrait and in landscape alike, so
        // a wanted column count maps to the same base width whichever way the device is held.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
