/*
 * Sets up one test's player. It clears static state that survives between tests in Robolectric's
 * sandbox, binds AudioCacheService and starts AudioService through AndroidHost, and launches the
 * player activity through an ActivityController. Call serve() before launch to answer the shipped
 * list's localhost:8765 addresses; set hold to make audio requests wait. close() must run after
 * every test to release held requests, stop the server and detach the activity from
 * LocalBroadcastManager. The remaining methods read views and simulate clicks, long-press menus
 * and options-menu picks, and most follow each with host.idle so the effects settle.
 */
package com.ixlerel.dev470543.app722148;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The player screen launched as the system launches it, with {@link AndroidHost} running its
 * services; optionally the local server that the shipped list names (localhost:8765: the podcast
 * feed, its episode, the live stream and the station's 7.html).
 */
final class PlayerHarness {
    /**
     * A fixed port rather than one the system picks, because the list shipped with the app names
     * these localhost:8765 addresses.
     */
    static final int PORT = 8765;
    /**
     * One episode whose enclosure points back at this server's /ep1.mp3; its length of 4000
     * matches the audio body served.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local podcast</title>"
            + "<item><title>Episode 1</title><description>The first episode</description>"
            + "<enclosure url=\"http://localhost:8765/ep1.mp3\" type=\"audio/mpeg\" length=\"4000\"/></item>"
            + "</channel></rss>";
    /**
     * The default /7.html body; &amp; is HTML's escaped ampersand.
     */
    static final String STATION = "<html><body>3,1,7,100,2,128,Song &amp; Dance</body></html>";

    final AndroidHost host = new AndroidHost();
    /** What /7.html answers while {@link #serve()} runs; a test may swap it for a page in another format. */
    volatile String station = STATION;
    final AudioCacheService cache;
    final AudioService audio;
    ActivityController<Audioplayer_1588639699_46f8cebcfc> controller;
    Audioplayer_1588639699_46f8cebcfc activity;
    private HttpServer server;
    /** While set, audio downloads (not the feed or 7.html) wait for it before they are answered. */
    volatile CountDownLatch hold;

    PlayerHarness() {
        // Static state of the app outlives one test inside Robolectric's sandbox.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared before the services are bound, so they start with no cache maps or current
        // playlist left over from an earlier test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audioplayer_1588639699_46f8cebcfc_PlaylistManager.class, "currentPlaylist", null);
        cache = host.bindable(AudioCacheService.class);
        audio = host.bindable(AudioService.class, AudioService.ACTION_START);
    }

    /** Serves the shipped list's addresses on localhost:8765 until {@link #close()}. */
    PlayerHarness serve() throws Exception {
        // The port can still be held by the previous test's server, so the bind is retried every
        // 100 ms for up to 10 s and the last failure is then rethrown.
        long end = System.currentTimeMillis() + 10000;
        while (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (IOException busy) {
                if (System.currentTimeMillis() > end)
                    throw busy;
                Thread.sleep(100);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // hold is read once, so a test swapping the latch meanwhile can't make the check and
            // the wait use different latches.
            CountDownLatch wait = hold;
            if (wait != null && path.endsWith(".mp3")) {
                try {
                    wait.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and answers at once.
                    Thread.currentThread().interrupt();
                }
            }
            // /podcast.xml gets the feed, /7.html the current station page and any other path 4000
            // zero bytes, always with status 200.
            byte[] body = path.equals("/podcast.xml") ? FEED.getBytes("UTF-8")
                    : path.equals("/7.html") ? station.getBytes("UTF-8") : new byte[4000];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/rss+xml"
                    : path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return this;
    }

    void close() {
        // Releases held audio requests before stopping, so their handlers return; close() works
        // whether or not serve() ran.
        if (hold != null)
            hold.countDown();
        if (server != null)
            server.stop(0);
        // The activity stays registered on the static LocalBroadcastManager; a later test's broadcasts must not reach it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Launches the player and waits until its list shows. */
    Audioplayer_1588639699_46f8cebcfc launch(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume with the given intent.
        controller = Robolectric.buildActivity(Audioplayer_1588639699_46f8cebcfc.class, intent).setup();
        activity = controller.get();
        // The list is filled after launch, so this waits, with a limit of 20000 passed to waitFor,
        // until the adapter exists and has at least one row.
        host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0, 20000);
        return activity;
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    String text(int id) {
        // valueOf turns null text into "null" instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    /** The menu that a long press on a track's row builds (the row is scrolled into view first). */
    ContextMenu rowMenu(int track) {
        // Only rows on screen have view holders; without the scroll and the idle, the lookup below
        // could return null for a row further down.
        list().scrollToPosition(track);
        shadowOf(Looper.getMainLooper()).idle();
        // Android's internal ContextMenuBuilder stands in for the menu the system would create,
        // and the row's view fills it through createContextMenu.
        ContextMenu menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
        return menu;
    }

    /** The entry of a group (the action) in a menu, or null. */
    static MenuItem entry(Menu menu, int group) {
        // Returns the first entry in the group, comparing group ids only.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    /** Long-presses a track's row and chooses the entry of a group from its menu, as the system hands it on. */
    boolean choose(int group, int track) {
        MenuItem item = entry(rowMenu(track), group);
        assertNotNull("row " + track + " offers no entry of group " + group, item);
        // Passing FEATURE_CONTEXT_MENU routes the entry to the activity's context-item handling,
        // as the system does after a long press.
        return activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }

    /** {@link #choose}, then runs what it started. */
    boolean contextItem(int group, int track) {
        // Tests that must keep a download blocked call choose alone; this also runs the host so
        // the started work finishes.
        boolean handled = choose(group, track);
        host.idle();
        return handled;
    }

    boolean menuItem(int id) {
        // Picks an options-menu item by id through Robolectric and reports whether it was handled.
        boolean handled = shadowOf(activity).clickMenuItem(id);
        host.idle();
        return handled;
    }
}
