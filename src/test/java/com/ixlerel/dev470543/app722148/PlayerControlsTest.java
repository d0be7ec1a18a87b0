/*
 * Exercises the player screen's controls through PlayerHarness: buttons, the options menu, row
 * context menus, the seek bar and the notification. After each step it checks AudioService's state
 * and what the screen shows. Every test gets a fresh harness, and close() in tearDown stops its
 * server and drops the shared LocalBroadcastManager. Context entries are picked by group id: 14
 * plays a row, 16 pauses, 17 stops, 18 seeks to the start and 4 shares. Launches carry
 * fromNotification, so nothing plays until a test asks, and every action is followed by host.idle
 * so the service's reply reaches the screen before the asserts.
 */
package com.ixlerel.dev470543.app722148;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
    private final PlayerHarness player = new PlayerHarness();

    @After
    public void tearDown() {
        player.close();
    }

    /** Launches the player at rest and plays one row through its context Play entry. */
    private void launchAndPlay(int track) throws Exception {
        // fromNotification keeps the launch from starting playback, so the test picks the track
        // itself through the Play entry, group 14.
        player.launch(new Intent().putExtra("fromNotification", true));
        player.contextItem(14, track);
        assertTrue(player.audio.isPlaying());
    }

    /**
     * Moves the main looper's clock forward by ms so that timed callbacks, such as the pause blink
     * and the end of a track, come due; the host then runs what they started.
     */
    private void advanceMedia(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        player.host.idle();
    }

    private String shared() {
        // Takes the next started activity off Robolectric's queue, so each call sees the next
        // share in turn; it must be an ACTION_SEND.
        Intent send = shadowOf(player.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private boolean rowMarked(int row) {
        TextView title = player.list().getChildAt(row).findViewById(R.id.row_title);
        // The current row is shown with a bold title; a null typeface counts as unmarked.
        return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
    }

    /** Pause blinks the time, play resumes, context Pause/Stop are offered on the current row only, stop button and menu Stop stop. */
    @Test
    public void pauseResumeStop() throws Exception {
        launchAndPlay(0);
        player.click(R.id.pause);
        assertTrue(player.audio.isPaused());
        assertTrue(player.shown(R.id.play));
        assertFalse(player.shown(R.id.pause));
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        advanceMedia(500);
        assertEquals(View.INVISIBLE, player.activity.findViewById(R.id.time_current).getVisibility());
        advanceMedia(500);
        assertTrue(player.shown(R.id.time_current));

        player.click(R.id.play);
        assertTrue(player.audio.isPlaying());
        assertTrue(player.shown(R.id.pause));
        assertTrue(player.shown(R.id.time_current));

        // Row 1 is not playing, so its menu has no Pause entry and the lookup gives null; building
        // the menu leaves playback running.
        assertNull(PlayerHarness.entry(player.rowMenu(1), 16)); // not the current row: no Pause
        assertTrue(player.audio.isPlaying());
        player.contextItem(16, 0);
        assertTrue(player.audio.isPaused());
        player.contextItem(17, 0);
        assertTrue(player.audio.isStopped());
        // After Stop the title falls back to "No track" and the time to 0:00.
        assertEquals("No track", player.text(R.id.track_title));
        assertEquals("0:00", player.text(R.id.time_current));
        assertTrue(player.shown(R.id.play));

        player.click(R.id.play);
        assertTrue(player.audio.isPlaying());
        player.click(R.id.stop);
        assertTrue(player.audio.isStopped());
        // Play again after the stop button, then Stop from the options menu, which must report the
        // item as handled.
        player.click(R.id.play);
        assertTrue(player.menuItem(R.id.stop));
        assertTrue(player.audio.isStopped());
        assertTrue(player.shown(R.id.play));
    }

    /** Prev/next move the service's track while this list plays; otherwise only the list cursor. */
    @Test
    public void previousAndNext() throws Exception {
        // A one-track list that the service holds before launch, so the screen's own list is not
        // the one playing.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other")
                .addTracks(new String[] {"tone_a.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"audio"}).build();
        player.audio.setPlaylist(other);
        player.launch(new Intent().putExtra("fromNotification", true));
        player.click(R.id.next); // the service holds another list: only the cursor moves
        assertTrue(rowMarked(0));
        assertFalse(rowMarked(1));
        // The service still holds the other list and stays stopped.
        assertSame(other, player.audio.getPlaylist());
        assertTrue(player.audio.isStopped());

        // Playing row 0 hands this screen's list to the service, so Next now moves the service to
        // Tone B and the mark to row 1.
        player.contextItem(14, 0);
        player.click(R.id.next);
        assertTrue(player.audio.isPlaying());
        assertEquals("Tone B", player.audio.getCurrentItem().title);
        assertTrue(player.text(R.id.track_title).startsWith("Tone B"));
        assertTrue(rowMarked(1));
        player.click(R.id.prev);
        assertEquals("Tone A", player.audio.getCurrentItem().title);
    }

    /** A drag on the seek bar seeks the service and the time follows; context 18 goes back to 0. */
    @Test
    public void seek() throws Exception {
        launchAndPlay(0);
        SeekBar bar = player.activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands for a drag; 2500 ms seeks the service,
        // and the time shows 0:02 because only whole seconds are displayed.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        player.host.idle();
        assertEquals(2500, player.audio.getCurrentPosition());
        assertEquals("0:02", player.text(R.id.time_current));
        assertEquals(2500, bar.getProgress());

        player.contextItem(18, 0);
        // The check is below 1000 rather than equal to 0, since playback may run on after the seek
        // back to the start.
        assertTrue(player.audio.getCurrentPosition() < 1000);
        assertEquals("0:00", player.text(R.id.time_current));
        assertEquals(0, bar.getProgress());
    }

    /** Indicators and menu set shuffle and repeat, saved and toasted; the end of a track goes on by repeat mode. */
    @Test
    public void shuffleAndRepeat() throws Exception {
        launchAndPlay(1);
        // The player saves its modes in this preferences file under REPEAT_MODE and PLAYLIST_MODE.
        SharedPreferences prefs = player.activity.getSharedPreferences("com.ixlerel.dev470543.app722148.AudioActivity", Context.MODE_PRIVATE);
        ImageButton repeat = player.activity.findViewById(R.id.indicator_repeat);
        // One click on the repeat indicator from the start state gives ONE_TRACK, shown by the
        // repeat-one icon.
        player.click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Running past the end of Tone B, row 1, with ONE_TRACK starts the same track again near
        // position 0.
        advanceMedia(AndroidHost.MEDIA_DURATION_MS + 100);
        assertTrue(player.audio.isPlaying());
        assertEquals("Tone B", player.audio.getCurrentItem().title);
        assertTrue(player.audio.getCurrentPosition() < 1000);

        assertTrue(player.menuItem(R.id.repeat_mode_off));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, player.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // With repeat OFF, the end of Tone B moves on to the next row, Local radio.
        advanceMedia(AndroidHost.MEDIA_DURATION_MS + 100);
        assertEquals("Local radio", player.audio.getCurrentItem().title);

        ImageButton shuffle = player.activity.findViewById(R.id.indicator_shuffle);
        // The colour filter in sequential mode; shuffle must change it, and turning shuffle off
        // must restore it.
        ColorFilter sequential = shuffle.getColorFilter();
        player.click(R.id.indicator_shuffle);
        assertNotEquals(sequential, shuffle.getColorFilter());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.audio.getShuffleMode());
        player.menuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(sequential, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.audio.getShuffleMode());
    }

    /** Menu Share sends the now-playing text; context Share the row's text and its web address. */
    @Test
    public void share() throws Exception {
        launchAndPlay(0);
        assertTrue(player.menuItem(R.id.share));
        assertEquals("Listening to Tone A", shared());
        // Share from row 2's context menu adds the row's address after its title.
        player.contextItem(4, 2);
        assertEquals("Listening to Local radio http://localhost:8765/stream", shared());
    }

    /** Menu "go to current track". */
    @Test
    public void goToCurrentTrack() throws Exception {
        player.launch(new Intent().putExtra("fromNotification", true));
        assertTrue(player.menuItem(R.id.goto_current_track));
        // Nothing has played since launch, so the menu answers with a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /** The playing notification opens the player with fromNotification, which never auto-plays. */
    @Test
    public void notificationOpensPlayer() throws Exception {
        launchAndPlay(1);
        NotificationManager manager = player.host.app.getSystemService(NotificationManager.class);
        // The notification shown while playing is looked up by AudioService.NOTIFICATION_ID, and
        // its content intent is read back from the pending intent.
        Notification notification = shadowOf(manager).getNotification(AudioService.NOTIFICATION_ID);
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audioplayer_1588639699_46f8cebcfc.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Opening the player through that intent keeps Tone B playing and shows it with the Pause
        // button.
        player.launch(open);
        assertTrue(player.audio.isPlaying());
        assertEquals("Tone B", player.audio.getCurrentItem().title);
        assertTrue(player.text(R.id.track_title).startsWith("Tone B"));
        assertTrue(player.shown(R.id.pause));

        player.menuItem(R.id.stop);
        player.launch(open); // a fresh launch would play track 0 here
        assertTrue(player.audio.isStopped());
        assertEquals("No track", player.text(R.id.track_title));
    }

    /** Refusals and fallbacks: prev/next before a list exists, a share of no track or of a missing row. */
    @Test
    public void controlsWithoutListOrTrack() throws Exception {
        // Built without launch's wait, so Next is pressed before the list has loaded and must
        // answer with a toast.
        player.controller = Robolectric.buildActivity(Audioplayer_1588639699_46f8cebcfc.class,
                new Intent().putExtra("fromNotification", true)).setup();
        player.activity = player.controller.get();
        player.activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
        player.host.waitFor(() -> player.list().getAdapter() != null && player.list().getAdapter().getItemCount() > 0, 20000);

        assertTrue(player.menuItem(R.id.share));
        // With no track playing, the share text falls back to "Audio Player".
        assertEquals("Listening to Audio Player", shared());
        RoboMenuItem gone = new RoboMenuItem(9); // chosen from a menu whose row has left the list since
        gone.setGroupId(4);
        // Handed straight to onContextItemSelected with group 4, Share, and no row menu built, so
        // the player answers with the toast instead of sharing.
        player.activity.onContextItemSelected(gone);
        assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
    }
}
