/*
 * Checks how the player builds, saves and reloads its track list, and how its rows work with
 * AudioCacheService. It covers expanding the shipped list with the podcast feed, the 24-hour age
 * limit of the saved file, and each row's long-press entries by cache state. It also covers
 * download, delete and cancel, and the pin kept on a downloaded track while it plays. Each test
 * uses a fresh PlayerHarness and launches at rest, and tests that need the feed or the episode
 * call serve() first. Row entries are compared as space-separated group ids, such as 11 for
 * Download and play, 12 Download, 13 Cancel and 19 Delete.
 */
package com.ixlerel.dev470543.app722148;

import static com.ixlerel.dev470543.app722148.DownloadTestServer.idleMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlerel.dev470543.app722148.CacheItem.CacheState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlayerListCacheTest {
    /**
     * The saved list in the app's files directory, located with getFileStreamPath.
     */
    private static final String LIST_FILE = "Audioplayer_1588639699_46f8cebcfc_playlist.json";
    /**
     * The feed's episode address, used as the key when the cache is queried.
     */
    private static final String EPISODE = "http://localhost:8765/ep1.mp3";
    private final PlayerHarness player = new PlayerHarness();

    @After
    public void tearDown() {
        player.close();
    }

    private Intent atRest() {
        return new Intent().putExtra("fromNotification", true);
    }

    private int rows() {
        return player.list().getAdapter().getItemCount();
    }

    /** The title row i shows (bound afresh: a row below the screen has no view). */
    @SuppressWarnings("unchecked")
    private String rowTitle(int i) {
        // A holder is created and bound afresh so rows below the screen can be read too, without
        // touching the list's own holders.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = player.list().getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(player.list(), adapter.getItemViewType(i));
        adapter.bindViewHolder(row, i);
        return ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString();
    }

    private MenuItem refreshItem() {
        return ((Toolbar) player.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** The groups of the entries that a long press on the row offers, in their order. */
    private String offered(int track) {
        Menu menu = player.rowMenu(track);
        StringBuilder groups = new StringBuilder();
        // Groups in menu order, separated by spaces; a row before any download gives "6 1 2 3 4 11
        // 12 14".
        for (int i = 0; i < menu.size(); i++)
            groups.append(groups.length() > 0 ? " " : "").append(menu.getItem(i).getGroupId());
        return groups.toString();
    }

    /**
     * The first start finds no saved list, expands the shipped one with the feed's episode and
     * saves it; Refresh expands again behind a spinner; a later start loads the saved file (the
     * feed is gone by then, so only the file can hold the episode).
     */
    @Test
    public void firstStartExpandsAndSavesRefreshShowsSpinnerLaterStartLoadsFile() throws Exception {
        player.serve();
        File saved = player.host.app.getFileStreamPath(LIST_FILE);
        // No saved list exists at the first start, so the player has to expand the shipped one.
        assertFalse(saved.exists());
        player.launch(atRest());
        // Four rows are the three shipped tracks plus the feed's episode; the file is awaited as
        // well, since saving can finish after the rows show.
        player.host.waitFor(() -> rows() == 4 && saved.exists(), 20000);
        assertEquals("Episode 1", rowTitle(3));
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("ep1.mp3"));

        MenuItem refresh = refreshItem();
        assertNotNull(refresh);
        // Refresh swaps in a ProgressBar as an expanded action view, which collapses once the list
        // has been rebuilt.
        assertTrue(shadowOf(player.activity).clickMenuItem(R.id.refresh));
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        player.host.waitFor(() -> !MenuItemCompat.isActionViewExpanded(refresh), 20000);
        assertEquals(4, rows());

        // Destroying the activity and closing the harness stops the server, so the relaunch can
        // only get the episode from the saved file.
        player.controller.pause().stop().destroy();
        player.close();
        player.launch(atRest());
        assertEquals(4, rows());
        assertEquals("Episode 1", rowTitle(3));
    }

    /**
     * From a row's long-press menu: "Download and play" downloads the episode into the cache
     * directory and then plays it from there; the row then offers Delete, not Download; Delete
     * removes the file; Download queues it again (no play); a running download's row offers
     * Cancel, which stops it.
     */
    @Test
    public void contextItemsDownloadPlayDeleteQueueAndCancel() throws Exception {
        player.serve();
        player.launch(atRest());
        player.host.waitFor(() -> rows() == 4, 20000);
        // Before the download, row 3 offers 11 and 12; afterwards those go and 16 to 19 appear
        // while the track plays.
        assertEquals("6 1 2 3 4 11 12 14", offered(3));

        // Download and play: the file must land in the cache directory with its full 4000 bytes
        // and be played from there, not streamed.
        player.contextItem(11, 3);
        player.host.waitFor(() -> player.audio.isPlaying(), 10000);
        File file = new File(player.cache.getFilePath(EPISODE));
        assertEquals(player.cache.getCacheDirectory(), file.getParent());
        assertEquals(4000, file.length());
        assertEquals(EPISODE, player.audio.getCurrentItem().uri);
        assertFalse(player.audio.isStreaming());
        assertEquals("6 1 2 3 4 14 16 17 18 19", offered(3));

        // Stop first, then Delete.
        player.contextItem(17, 3);
        player.contextItem(19, 3);
        // The file goes on a background thread; the state follows on the main thread.
        player.host.waitFor(() -> !file.exists() && player.cache.getItem(EPISODE).state == CacheState.READY, 5000);

        // Download alone fetches the file and leaves playback stopped.
        player.contextItem(12, 3);
        player.host.waitFor(() -> file.exists() && player.cache.getItem(EPISODE).state == CacheState.DOWNLOADED, 5000);
        assertTrue(player.audio.isStopped());

        player.contextItem(19, 3);
        player.host.waitFor(() -> !file.exists() && player.cache.getItem(EPISODE).state == CacheState.READY, 5000);
        // A new latch holds the next audio request, so the download stays running long enough to
        // be cancelled.
        player.hold = new CountDownLatch(1);
        // choose and deliver, then idleMainUntil, run only the main looper while the download
        // worker waits on hold.
        player.choose(12, 3);
        player.host.deliver();
        idleMainUntil(() -> player.cache.getItem(EPISODE).state == CacheState.DOWNLOADING);
        // While downloading, row 3 offers 13, Cancel, in place of 11 and 12.
        assertEquals("6 1 2 3 4 13 14 16 17 18", offered(3));
        player.choose(13, 3);
        player.host.deliver();
        idleMainUntil(() -> player.cache.getItem(EPISODE).state == CacheState.CANCELLED);
        // After the held request is let go, the state stays CANCELLED and no file is left.
        player.hold.countDown();
        player.host.idle();
        assertEquals(CacheState.CANCELLED, player.cache.getItem(EPISODE).state);
        assertFalse(file.exists());
    }

    /** Destroying the player detaches its DetachingRecyclerView, which lets go of the adapter. */
    @Test
    public void destroyedPlayerReleasesListAdapter() throws Exception {
        player.launch(atRest());
        RecyclerView list = player.list();
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        // Destroy detaches the list, which drops its adapter.
        player.controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    /**
     * A saved list older than 24 h is not loaded but rebuilt; when the feed can't be fetched the
     * other rows still show and the refresh spinner is hidden.
     */
    @Test
    public void staleSavedListIsRebuiltWithoutFeedAndSpinnerStops() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audioplayer_1588639699_46f8cebcfc/playlist_2", "Old");
        // A stale list holding only an old episode, written in the player's own format and then
        // given a timestamp 25 hours back: 25 × 3600 × 1000 = 90,000,000 ms, past the 86,400,000
        // ms of 24 h.
        Playlist old = builder.addTracks(new String[]{EPISODE}, new String[]{"Old episode"}, new String[]{""}, new String[]{"audio"}).build();
        new Playlist.PlaylistLoader(old).writePlaylist(player.host.app, LIST_FILE);
        File saved = player.host.app.getFileStreamPath(LIST_FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 25L * 3600 * 1000);
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));

        // Without serve() the feed can't be fetched, so the rebuilt list has only the three
        // shipped rows and the old episode is gone.
        player.launch(atRest());
        player.host.waitFor(() -> !MenuItemCompat.isActionViewExpanded(refreshItem()), 20000);
        assertEquals(3, rows());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Local radio", rowTitle(2));
    }

    /**
     * Each start syncs the list with the cache: the track playing from its download is PLAYING and
     * stays pinned while the file exists; once the file is gone the next start unpins it.
     */
    @Test
    public void startSyncKeepsDownloadPinnedOnlyWhileFileExists() throws Exception {
        player.serve();
        player.launch(atRest());
        player.host.waitFor(() -> rows() == 4, 20000);
        // Downloads the episode, then plays it from the file with group 14.
        player.contextItem(12, 3);
        File file = new File(player.cache.getFilePath(EPISODE));
        player.host.waitFor(() -> file.exists() && player.cache.getItem(EPISODE).state == CacheState.DOWNLOADED, 5000);
        player.contextItem(14, 3);
        assertTrue(player.audio.isPlaying());

        // Stopping and restarting the activity runs the start sync, which must mark the cached
        // item PLAYING and keep it pinned.
        player.controller.pause().stop().restart().resume();
        player.host.waitFor(() -> player.cache.getItem(EPISODE).state == CacheState.PLAYING, 5000);
        assertTrue(player.cache.getItem(EPISODE).pinned);

        player.contextItem(17, 3);
        // Stops playback and deletes the file while the activity is stopped; the restart's sync
        // then finds the file gone and unpins the item.
        player.controller.pause().stop();
        assertTrue(file.delete());
        player.controller.restart().resume();
        player.host.waitFor(() -> !player.cache.getItem(EPISODE).pinned, 5000);
    }

    /** A live stream's row offers no download. */
    @Test
    public void liveStreamRowOffersNoDownload() throws Exception {
        player.launch(atRest());
        // Row 2 is the live stream, so its menu has neither 11 nor 12.
        assertEquals("6 1 2 3 4 14", offered(2));
    }
}
