/*
 * Robolectric tests of the five playlist manager services. Each request is sent with startService
 * and the host is idled. A single receiver catches the local broadcasts, which are turned into
 * NAME or NAME:STATUS strings for comparison. A JDK HttpServer on loopback port 8765 serves the
 * podcast feed the shipped arrays point to; the feedServed flag can fail that fetch and the
 * feedGate latch can hold it open. The managers' static playlist and status methods are reached by
 * reflection through call, so a seed playlist can be set before EXPAND and the result read
 * afterwards.
 */
package com.ixlerel.dev470543.app722148;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The five playlist managers answer LOAD, EXPAND, SAVE and CANCEL with their broadcasts and
 * status. The shipped arrays name a podcast feed on localhost:8765, served here.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Package prefix shared by the managers' action, broadcast and extra names.
     */
    static final String PKG = "com.ixlerel.dev470543.app722148.";
    static final String FILE = "test_playlist.json";
    static final List<Class<? extends Service>> MANAGERS = Arrays.asList(
            Audioplayer_1588638081_7f3fe1fa09_PlaylistManager.class, Audioplayer_1588639636_35d742b094_PlaylistManager.class,
            Audioplayer_1588639699_46f8cebcfc_PlaylistManager.class, Audioplayer_1588640050_6025e8b60f_PlaylistManager.class,
            Audioplayer_1588640457_5fa08d37e3_PlaylistManager.class);
    static final String FEED = "<rss><channel><title>Local</title>"
            + "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://localhost:8765/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://localhost:8765/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final AndroidHost host = new AndroidHost();
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread sets
     * them.
     */
    private volatile boolean feedServed = true;
    private volatile CountDownLatch feedGate;
    /**
     * Counted down on the first feed request, so a test can tell that the manager's worker has
     * reached the fetch.
     */
    private final CountDownLatch feedRequested = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 8765 may still be held by an earlier server, so binding is retried every 100 ms.
        // The BindException is rethrown once tries passes 50.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
            } catch (BindException e) {
                if (tries > 50)
                    throw e;
                Thread.sleep(100);
            }
        }
        server.createContext("/podcast.xml", exchange -> {
            feedRequested.countDown();
            try {
                // When a test sets feedGate, the handler blocks until the latch is counted down,
                // for at most 10 seconds, which keeps the manager inside its fetch.
                if (feedGate != null)
                    feedGate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = FEED.getBytes("UTF-8");
            // With feedServed false the reply is a 404 with length -1, meaning no body, and
            // nothing is written.
            exchange.sendResponseHeaders(feedServed ? 200 : 404, feedServed ? body.length : -1);
            if (feedServed)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // One filter covers all five broadcast names for every manager, since each manager's
        // actions carry its own prefix.
        for (Class<?> manager : MANAGERS)
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix(manager) + "broadcast." + b);
        // An intent with CATEGORY_DEFAULT only matches a filter that lists that category, so it is
        // added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static String prefix(Class<?> manager) {
        // For example, Audioplayer_1588639699_46f8cebcfc_PlaylistManager gives PKG followed by
        // Audioplayer_1588639699_46f8cebcfc.PlaylistManager. and the caller appends action. or
        // broadcast.
        return PKG + manager.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    /** Calls a manager's static method: getCurrentPlaylist(), setCurrentPlaylist(Playlist) or isX(ContextWrapper). */
    static Object call(Class<?> manager, String method, Object arg) throws Exception {
        // The parameter types come from the method name: none for a getter, Playlist for a setter,
        // ContextWrapper for the is methods. This way a null argument to setCurrentPlaylist still
        // finds its method.
        Class<?>[] types = method.startsWith("get") ? new Class<?>[0]
                : new Class<?>[]{method.startsWith("set") ? Playlist.class : ContextWrapper.class};
        java.lang.reflect.Method m = manager.getDeclaredMethod(method, types);
        // setAccessible allows non-public methods; the receiver is null because the methods are
        // static.
        m.setAccessible(true);
        return types.length == 0 ? m.invoke(null) : m.invoke(null, arg);
    }

    /** The seed list the player hands the manager before EXPAND (see its expandPlaylist). */
    static Playlist seed() {
        // Only the folder/name and the title are given; the EXPAND test checks that the list then
        // holds the shipped rows and the feed's episodes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audioplayer_1588639699_46f8cebcfc/playlist_2", "Shipped");
        return builder.build();
    }

    /** The extras' prefix: the 35d742b094 manager names its extras without "extra.". */
    static String extra(Class<?> manager) {
        // The other managers include extra. in their names; names therefore tries both forms when
        // it reads STATUS.
        return PKG + (manager == Audioplayer_1588639636_35d742b094_PlaylistManager.class ? "PlaylistManager." : "PlaylistManager.extra.");
    }

    Intent request(Class<?> manager, String action) {
        return new Intent(prefix(manager) + "action." + action, null, host.app, manager)
                .putExtra(extra(manager) + "FILENAME", FILE);
    }

    Intent expand(Class<?> manager) {
        String x = extra(manager);
        // SAVE_AFTER_EXPANDING is why one EXPAND yields both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        return request(manager, "EXPAND")
                .putExtra(x + "FILES_RES_ID", R.array.Audioplayer_1588639699_46f8cebcfc_track_files)
                .putExtra(x + "TITLES_RES_ID", R.array.Audioplayer_1588639699_46f8cebcfc_track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588639699_46f8cebcfc_track_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1588639699_46f8cebcfc_track_types)
                .putExtra(x + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs one request and returns the broadcasts it gave, as "NAME:STATUS". */
    List<String> run(Intent intent) {
        // Cleared first so only this request's broadcasts are returned; idle lets the service
        // finish before they are read.
        received.clear();
        host.app.startService(intent);
        host.idle();
        return names();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            String status = i.getStringExtra(PKG + "PlaylistManager.extra.STATUS");
            status = status != null ? status : i.getStringExtra(PKG + "PlaylistManager.STATUS");
            // The name is the last dot-separated part of the action; for example, an ERROR
            // broadcast with status ERROR_SAVING becomes ERROR:ERROR_SAVING.
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
        }
        return names;
    }

    @Test
    public void everyManagerLoadsExpandsSavesAndReportsItsStatus() throws Exception {
        for (Class<? extends Service> m : MANAGERS) {
            // All managers share FILE, so it is deleted first to make LOAD report NOT_FOUND
            // whatever the previous manager saved.
            host.app.deleteFile(FILE);
            assertEquals(m.getSimpleName(), Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(request(m, "LOAD")));

            call(m, "setCurrentPlaylist", seed());
            assertEquals(m.getSimpleName(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(m)));
            Playlist expanded = (Playlist) call(m, "getCurrentPlaylist", null);
            assertEquals(5, expanded.size()); // two assets, the stream and the feed's two episodes
            assertEquals("Episode 2", expanded.get(4).title);
            assertEquals("http://localhost:8765/ep2.mp3", expanded.get(4).uri);
            assertEquals(AudioItem.MediaType.LIVE_STREAM, expanded.get(2).mediaType);

            call(m, "setCurrentPlaylist", null);
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(request(m, "LOAD")));
            Playlist loaded = (Playlist) call(m, "getCurrentPlaylist", null);
            // The loaded list has the same content as the expanded one but is not the same object,
            // which shows it was read back from the file.
            assertTrue(loaded.matches(expanded) && !loaded.sameAs(expanded));
            assertEquals(PKG + "Audioplayer_1588639699_46f8cebcfc", loaded.ownerClass);
            assertEquals("Audioplayer_1588639699_46f8cebcfc", loaded.folder);
            assertEquals("Episode 1", loaded.get(3).title);

            assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(request(m, "SAVE")));
            // Overwriting the saved file with text that is not JSON makes the next LOAD fail with
            // ERROR_LOADING; afterwards no status check may still report work.
            host.app.openFileOutput(FILE, Context.MODE_PRIVATE).write("not json".getBytes());
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(request(m, "LOAD")));
            assertFalse((Boolean) call(m, "isLoading", host.app));
            assertFalse((Boolean) call(m, "isExpanding", host.app));
            assertFalse((Boolean) call(m, "isSaving", host.app));
        }
    }

    @Test
    public void staleFileIsNotLoadedAndAFeedThatCannotBeFetchedAddsNothing() throws Exception {
        Class<? extends Service> m = Audioplayer_1588639699_46f8cebcfc_PlaylistManager.class;
        // With the feed answering 404, the expand still succeeds but adds no episodes, leaving two
        // assets and the stream.
        feedServed = false;
        call(m, "setCurrentPlaylist", seed());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(m)));
        assertEquals(3, ((Playlist) call(m, "getCurrentPlaylist", null)).size());

        // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS given below,
        // so LOAD reports STALE.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"),
                run(request(m, "LOAD").putExtra(PKG + "PlaylistManager.extra.MAX_AGE_MILLISECS", 10L)));
        // createLoadIntent (the auto-play's load) turns the age check off
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                run(Audioplayer_1588639699_46f8cebcfc_PlaylistManager.createLoadIntent(host.app, FILE)));

        // With no current playlist, both EXPAND and SAVE answer with an ERROR broadcast and its
        // status.
        call(m, "setCurrentPlaylist", null);
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), run(expand(m)));
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(request(m, "SAVE")));
    }

    @Test
    public void cancelWhileExpandingEndsTheExpandAndTheStatusShowsEachStep() throws Exception {
        Class<? extends Service> m = Audioplayer_1588640050_6025e8b60f_PlaylistManager.class;
        // The gate holds the feed request open, so the expand can be watched partway through and
        // cancelled.
        feedGate = new CountDownLatch(1);
        call(m, "setCurrentPlaylist", seed());
        received.clear();
        host.app.startService(expand(m));
        // Idling here would wait on the gated worker, so only the start is delivered; the loop
        // then waits up to 5 seconds for the feed request to arrive.
        host.deliver();
        // the worker thread now waits in the feed fetch; the main thread reads the status
        long end = System.currentTimeMillis() + 5000;
        while (feedRequested.getCount() > 0 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // Partway through an expand with save after, all three status checks report true.
        assertTrue((Boolean) call(m, "isExpanding", host.app));
        assertTrue((Boolean) call(m, "isLoading", host.app));
        assertTrue((Boolean) call(m, "isSaving", host.app));

        // CANCEL is delivered while the worker is blocked. Once the gate opens, the expand ends
        // with one CANCELLED_EXPANDING error and no PLAYLIST_SAVED broadcast.
        host.app.startService(request(m, "CANCEL"));
        host.deliver();
        feedGate.countDown();
        host.idle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), names());
        assertFalse((Boolean) call(m, "isExpanding", host.app));
    }
}
