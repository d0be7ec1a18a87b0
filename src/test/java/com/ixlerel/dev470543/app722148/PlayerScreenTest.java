/*
 * Robolectric tests of the launcher activity's screen. One test builds the activity from a MAIN
 * intent and checks the resting controls before the list fills. The other starts the activity
 * through the harness and taps a row so the service plays a track. Both tests share one
 * PlayerHarness, read and set its controller, activity and audio fields, and tearDown closes it
 * after each test.
 */
package com.ixlerel.dev470543.app722148;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own harness and no player
     * state carries over.
     */
    private final PlayerHarness player = new PlayerHarness();

    @After
    public void tearDown() {
        player.close();
    }

    /** The launcher activity shows its controls at rest, then the shipped list once it is built. */
    @Test
    public void opensWithTheShippedList() throws Exception {
        // The activity is built directly so the resting controls can be read right after setup,
        // before the wait below lets the list fill; it is stored in the harness because text,
        // shown and list read from that field.
        player.controller = Robolectric.buildActivity(Audioplayer_1588639699_46f8cebcfc.class, new Intent(Intent.ACTION_MAIN)).setup();
        player.activity = player.controller.get();
        assertEquals("No track", player.text(R.id.track_title));
        assertEquals("0:00", player.text(R.id.time_current));
        assertEquals("0:00", player.text(R.id.time_total));
        assertTrue(player.shown(R.id.play));
        assertFalse(player.shown(R.id.pause));

        // The adapter only exists once the list is built, so the wait checks it for null before
        // counting; three rows match the three titles read from the shipped array below.
        player.host.waitFor(() -> player.list().getAdapter() != null && player.list().getAdapter().getItemCount() == 3, 20000);
        String[] titles = player.activity.getResources().getStringArray(R.array.Audioplayer_1588639699_46f8cebcfc_track_titles);
        for (int i = 0; i < 3; i++) {
            TextView row = player.list().getChildAt(i).findViewById(R.id.row_title);
            assertEquals(titles[i], row.getText().toString());
        }
    }

    /** Tapping a row plays its track in the service; the controls follow. */
    @Test
    public void tapOnRowPlaysTrack() throws Exception {
        player.launch(new Intent().putExtra("fromNotification", true));
        assertTrue(player.audio.isStopped());
        // Index 1 is the second row, which the service then reports as Tone B.
        player.list().getChildAt(1).performClick();
        player.host.idle();

        assertTrue(player.audio.isPlaying());
        assertEquals("Tone B", player.audio.getCurrentItem().title);
        assertTrue(player.text(R.id.track_title).startsWith("Tone B"));
        assertTrue(player.shown(R.id.pause));
        assertFalse(player.shown(R.id.play));
        // A total of 0:05 shows the controls took the track's length from the service once
        // playback started.
        assertEquals("0:05", player.text(R.id.time_total));
    }
}
