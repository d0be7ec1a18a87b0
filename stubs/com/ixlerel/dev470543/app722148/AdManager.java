package com.ixlerel.dev470543.app722148;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the player calls: it is not part of this app and is not rebuilt here.
 * It shows no ad; the ad layout stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
