/*
 * Checks that ColumnGridLayoutManager sets its span count from the width its RecyclerView is
 * measured at, not from the column count passed in, and keeps that count across a detach and
 * reattach. The qualifiers give a 360 dp screen at xxhdpi, which is 1080 px wide, so the 1600 px
 * list is wider than the screen.
 */
package com.ixlerel.dev470543.app722148;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColumnGridLayoutManagerTest {

    /**
     * On a 1080 px wide display, 3 wanted columns become 4 in a list measured 1600 px wide,
     * and stay 4 when the list is detached and attached again.
     */
    @Test
    public void spanCountFollowsTheMeasuredWidth() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(1600, 400));
        activity.setContentView(frame);
        // Measuring and layout run on the main looper; the assertions below need this idle to see
        // the 1600 px width.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1600, list.getWidth());
        assertEquals(4, layoutManager.getSpanCount());

        // Removing and re-adding the list runs detach and attach on the same layout manager; the
        // count must come out as 4 again and not fall back to 3.
        frame.removeView(list);
        frame.addView(list, new FrameLayout.LayoutParams(1600, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }
}
