/*
 * Looks up the app's display label, from its string resource when one is set and otherwise from
 * the package manager.
 */
package com.ixlerel.dev470543.app722148;

import android.content.Context;

/**
 * The app's name as shown to people, e.g. in shared texts.
 */
public final class AppLabel {
    private AppLabel() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int labelId) {
        // A labelId of 0 means there is no label resource, so the package manager's label is used
        // instead.
        return labelId > 0 ? context.getString(labelId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
