/*
 * Builds the player activity after both services are made bindable, so its bindService calls
 * resolve to real instances. It then waits until the list has rows, prints the action bar title,
 * the track views and every laid-out row, and draws the window's decor view into a PNG. Under
 * native graphics mode the drawing is rendered to real pixels, at the screen size set by the
 * qualifiers.
 */
package com.ixlerel.dev470543.app722148;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * One run of the app as a person starts it: the launcher activity in Robolectric with
 * {@link AndroidHost} as the system, then what the screen shows, printed and saved as a PNG.
 * Named so that surefire does not take it for a test; {@link AppLauncher} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppSession {

    @Test
    public void launch() throws Exception {
        AndroidHost host = new AndroidHost();
        // Order matters: AudioService is made bindable last, so it also answers binds that match
        // no registered intent. Its ACTION_START intents are not handed on as starts.
        host.bindable(AudioCacheService.class);
        host.bindable(AudioService.class, AudioService.ACTION_START);
        Audioplayer_1588639699_46f8cebcfc activity = Robolectric.buildActivity(Audioplayer_1588639699_46f8cebcfc.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits up to 20 s, idling the host between checks, until the adapter is set and holds at
        // least one item.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
        // One more full idle, so work that the filled list set off is also done before the views
        // are read.
        host.idle();

        System.out.println("Title:   " + activity.getSupportActionBar().getTitle());
        System.out.println("Track:   " + text(activity, R.id.track_title));
        System.out.println("Time:    " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        // Only rows laid out as children of the RecyclerView are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ":   " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }

        View decor = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; the view is drawn through a Canvas into an
        // ARGB_8888 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates target when it is missing.
        File png = new File("target/screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:  " + png);
    }

    /**
     * Looks the id up in a row view or in the activity. It returns an empty string when the view
     * is absent or is not a TextView, so a missing view prints blank and does not fail.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : ((Audioplayer_1588639699_46f8cebcfc) parent).findViewById(id);
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }
}
