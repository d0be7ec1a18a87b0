/*
 * Drives AudioService with explicit start intents through send(), which idles the host after each,
 * and sometimes calls it directly for seeks and modes. A local broadcast receiver turns state,
 * text, position and error broadcasts into strings in events, and track changes into indexes in
 * tracks. Assertions compare these sequences, so a test clears a list before the step it checks.
 * Playlists come from list(). Robolectric's MediaPlayer gives every source the host's fixed
 * duration, so a track's end is reached by advancing the main looper's clock past it.
 */
package com.ixlerel.dev470543.app722148;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The service half of playback (play, pause, stop, previous/next, seek, end of track by repeat
 * mode and shuffle order, the notification removed on stop) and of auto-play (PLAY of a list the
 * service does not hold loads it through the playlist manager, then plays).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action and extra name used here.
     */
    static final String PKG = "com.ixlerel.dev470543.app722148.";
    /**
     * The player activity's full class name, used as the playlist owner and id.
     */
    static final String OWNER = PKG + "Audioplayer_1588639699_46f8cebcfc";

    private final AndroidHost host = new AndroidHost();
    private final List<String> events = new ArrayList<>();
    private final List<Integer> tracks = new ArrayList<>();
    private HttpServer server;
    private String streamUrl;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // the stream's address is served on this machine (MediaPlayer is Robolectric's, it reads nothing)
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        // Port 0 lets the system pick a free port, which is read back to build the stream address.
        streamUrl = "http://localhost:" + server.getAddress().getPort() + "/stream";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(PKG + "broadcast." + b);
        // An intent category that is not in the filter stops a match, so CATEGORY_DEFAULT is
        // listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are matched by suffix, and anything not matched falls through as an
                // error. Missing int extras read as -1.
                String action = intent.getAction();
                if (action.endsWith("STATE_CHANGED"))
                    events.add(intent.getStringExtra(PKG + "extra.STATE"));
                else if (action.endsWith("NOW_PLAYING_TEXT_CHANGED"))
                    events.add("text:" + intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
                else if (action.endsWith("POSITION_CHANGED"))
                    events.add("position:" + intent.getIntExtra(PKG + "extra.SEEK_POSITION", -1));
                else if (action.endsWith("TRACK_CHANGED"))
                    tracks.add(intent.getIntExtra(PKG + "extra.TRACK_INDEX", -1));
                else
                    events.add("error:" + intent.getStringExtra(PKG + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        // Made bindable after the receiver is registered, so broadcasts sent during creation are
        // caught.
        service = host.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The shipped list's two bundled tones (as many times as asked) and a stream. */
    Playlist list(int tones, boolean stream) {
        // Tones alternate by index parity. list(2, true) gives Tone 0 (tone_a.wav), Tone 1
        // (tone_b.wav) and then Radio (the stream), at indexes 0, 1 and 2.
        List<String> files = new ArrayList<>(), titles = new ArrayList<>(), types = new ArrayList<>();
        for (int i = 0; i < tones; i++) {
            files.add(i % 2 == 0 ? "tone_a.wav" : "tone_b.wav");
            titles.add("Tone " + i);
            types.add("audio");
        }
        if (stream) {
            files.add(streamUrl);
            titles.add("Radio");
            types.add("stream");
        }
        // An empty array serves as the toArray template and as the third column, which is
        // therefore empty.
        String[] none = new String[0];
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audioplayer_1588639699_46f8cebcfc/playlist_2", "Shipped");
        return builder.addTracks(files.toArray(none), titles.toArray(none), none, types.toArray(none)).build();
    }

    /**
     * A negative track leaves TRACK_INDEX out of the intent.
     */
    void send(String action, int track) {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        if (track >= 0)
            intent.putExtra(PKG + "extra.TRACK_INDEX", track);
        host.app.startService(intent);
        host.idle();
    }

    /** Lets the playing track run to its end (the host's media are 5000 ms long). */
    void endOfTrack() {
        // Advances the clock 100 ms past the 5000 ms duration so the completion fires, then idles
        // so the service reacts to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AndroidHost.MEDIA_DURATION_MS + 100));
        host.idle();
    }

    @Test
    public void playPauseSeekMoveAndStopWhichRemovesTheNotification() {
        Playlist playlist = list(2, true);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("text:Tone 1", "Preparing", "Playing"), events);
        // Track 1 of list(2, true) is a file, not the stream, so isStreaming is false.
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals("Tone 1", service.getNowPlayingText());
        assertTrue(AudioItem.areSame(playlist.get(1), service.getCurrentItem()));
        assertEquals(AndroidHost.MEDIA_DURATION_MS, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        events.clear();
        send(service.getPauseAction(), -1);
        // Called directly while paused; it produces the position:1200 broadcast, and the later
        // play resumes from there.
        service.seekTo(1200);
        send(service.getPlayAction(), 1); // the paused track resumes where it is
        assertEquals(Arrays.asList("Paused", "position:1200", "Playing"), events);
        assertEquals(1200, service.getCurrentPosition());

        tracks.clear();
        // Next from index 1 reaches 2, the stream. Next from 2 wraps to 0, and previous from 0
        // goes back to 2, hence 2, 0, 2.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        send(service.getNextAction(), -1); // a manual next wraps round
        send(service.getPreviousAction(), -1);
        assertEquals(Arrays.asList(2, 0, 2), tracks);
        assertTrue(service.isPlaying());

        events.clear();
        send(service.getStopAction(), -1);
        // Stopping empties the now-playing text, so it shows as "text:" with nothing after the
        // colon.
        assertEquals(Arrays.asList("Stopped", "text:"), events);
        assertTrue(service.isStopped() && !service.isPrepared() && !service.isStreaming());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(AudioService.NOTIFICATION_ID));

        // a seek before the track is prepared waits for it
        service.pendingSeekPosition = 0;
        // Made while stopped, so the position is held until the track is prepared. The 0
        // afterwards shows the held seek was used up.
        service.seekTo(700);
        send(service.getPlayAction(), 0);
        assertEquals(700, service.getCurrentPosition());
        assertEquals(0, service.pendingSeekPosition);

        // a pause that comes while the track is being prepared keeps it paused once it is ready
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AndroidHost.MEDIA_DURATION_MS, 100));
        // The provider now has a 100 ms preparation delay, so the pause arrives while the track is
        // still preparing; 200 ms on the clock then lets preparation end.
        send(service.getStopAction(), -1);
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(service.isPaused() && service.isPrepared());
    }

    /** The end of the last track: repeat off stops, repeat all goes round to the first. */
    @Test
    public void atTheEndOfTheLastTrackTheRepeatModeDecidesWhatPlays() {
        Playlist playlist = list(2, false);
        service.setPlaylist(playlist);
        // Track 1 is the last one in list(2, false); with repeat off, its end stops the service.
        send(service.getPlayAction(), 1);
        endOfTrack();
        assertTrue(service.isStopped());

        // Set through the service, and kept on the playlist, as the next check shows.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        send(service.getPlayAction(), 1);
        endOfTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Index 1 from the first play, 1 from the second, then 0 when repeat-all wraps round.
        assertEquals(Arrays.asList(1, 1, 0), tracks);
    }

    @Test
    public void atTheEndOfATrackTheShuffleOrderDecidesWhatPlays() {
        Playlist playlist = list(6, false);
        // Shuffle is turned on and the order is built with index 3 current, before the service
        // takes the list.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        playlist.shuffle();
        service.setPlaylist(playlist);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        send(service.getPlayAction(), 3);
        // Six ends for six tracks: five advances along the shuffle order, then, with repeat off, a
        // stop after the last one.
        for (int i = 0; i < 6; i++)
            endOfTrack();
        // every track once, starting with the current one, then (repeat off) stop
        assertEquals(3, (int) tracks.get(0));
        assertEquals(6, tracks.size());
        assertEquals(6, new HashSet<>(tracks).size());
        assertTrue(service.isStopped());
        // the order is the list's: the same advance on the list alone gives the same tracks
        playlist.setCurrentIndex(3);
        for (int i = 1; i < 6; i++)
            assertEquals((int) tracks.get(i), playlist.next(Playlist.TrackAdvance.MANUAL));
    }

    @Test
    public void playOfAListTheServiceDoesNotHoldLoadsItThenPlaysTheTrack() {
        // the manager saves the shipped list, as the player does
        Playlist saved = list(2, true);
        // Ties the saved list to the player's class, which matches the PLAYLIST_ID sent below.
        saved.ownerClass = OWNER;
        Audioplayer_1588639699_46f8cebcfc_PlaylistManager.setCurrentPlaylist(saved);
        // The manager is started through the host the way the app saves its list; the idle runs
        // the save to completion.
        host.app.startService(new Intent(Audioplayer_1588639699_46f8cebcfc_PlaylistManager.ACTION_SAVE, null, host.app,
                Audioplayer_1588639699_46f8cebcfc_PlaylistManager.class)
                .putExtra(Audioplayer_1588639699_46f8cebcfc_PlaylistManager.EXTRA_FILENAME, "Audioplayer_1588639699_46f8cebcfc_playlist.json"));
        host.idle();
        // Clears the manager's current list, so the service can get the list only by loading the
        // saved file.
        Audioplayer_1588639699_46f8cebcfc_PlaylistManager.setCurrentPlaylist(null);

        Intent load = Audioplayer_1588639699_46f8cebcfc_PlaylistManager.createLoadIntent(host.app, "Audioplayer_1588639699_46f8cebcfc_playlist.json");
        // PLAYLIST_LOAD_INTENT wraps the manager's load intent; the service uses it when it does
        // not hold the list named by PLAYLIST_ID.
        Intent play = new Intent(PKG + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 1)
                .putExtra(PKG + "extra.PLAYER_TYPE", 0)
                .putExtra(PKG + "extra.PLAYLIST_ID", OWNER)
                .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588639699_46f8cebcfc_PlaylistManager.getNamePrefix())
                .putExtra(PKG + "extra.TITLE", "Tone 1")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.idle();

        assertTrue(service.isPlaying());
        // The service's list matches the saved one but is not sameAs it, so it is not the instance
        // that was saved.
        assertTrue(service.getPlaylist().matches(saved) && !service.getPlaylist().sameAs(saved));
        assertEquals("Tone 1", service.getCurrentItem().title);
        // Tone 1's text comes twice: first from the TITLE extra while the list loads, then when
        // the track starts.
        assertEquals(Arrays.asList("text:Tone 1", "text:Tone 1", "Preparing", "Playing"), events);

        // a list that can't be loaded (no saved file) ends the wait with an error
        host.app.deleteFile("Audioplayer_1588639699_46f8cebcfc_playlist.json");
        // Stopping and dropping the list makes the next PLAY need a load again, which now fails
        // with no file.
        send(service.getStopAction(), -1);
        service.setPlaylist(null);
        events.clear();
        host.app.startService(play);
        host.idle();
        // The TITLE text is shown while waiting, then cleared before the error is reported.
        assertEquals(Arrays.asList("text:Tone 1", "text:", "error:The playlist could not be loaded"), events);
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());
    }
}
