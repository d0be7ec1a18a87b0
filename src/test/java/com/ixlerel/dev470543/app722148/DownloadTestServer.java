/*
 * Runs a loopback HTTP server on a free port for the download tests, with static helpers that
 * drive Robolectric's main looper and capture local broadcasts. The handler answers .mp3 paths
 * with the 5000-byte AUDIO body as audio/mpeg, /page with a small HTML page, and every other path
 * with a 404 plus that page. Paths starting with /slow hold their body back until release is
 * counted down. The constructor clears the LocalBroadcastManager singleton, so it must run before
 * the receivers are registered, and stop() must run after each test to free blocked handlers and
 * the port.
 */
package com.ixlerel.dev470543.app722148;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A local HTTP server for the download tests: *.mp3 is audio (slow*.mp3 holds its body back until
 * release), /page is text/html, anything else 404. Also records local broadcasts.
 */
final class DownloadTestServer {
    /**
     * The body of every audio response; the tests compare the downloaded file with it byte for
     * byte and expect its length, 5000, as both progress and total.
     */
    static final byte[] AUDIO = new byte[5000];
    /**
     * Held by /slow requests for at most 10 seconds each; stop() counts it down so no handler
     * thread is left waiting.
     */
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    DownloadTestServer() throws IOException {
        // LocalBroadcastManager is a static singleton: receivers of an earlier test must not hear this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system pick a free port, which url() reads back, so repeated runs don't
        // collide on a fixed port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool keeps other requests served while one handler sits in the /slow wait.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.endsWith(".mp3");
            byte[] body = audio ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            // A 404 still sends the HTML body with its declared length, so the status alone marks
            // the failure; for example, /missing gives 404 with 13 bytes.
            exchange.sendResponseHeaders(audio || path.equals("/page") ? 200 : 404, body.length);
            // Flushing here pushes the status and headers out before a /slow body is withheld, so
            // the client has the response headers while the body is still held.
            exchange.getResponseBody().flush();
            try {
                if (path.startsWith("/slow"))
                    release.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            // Closing ends the exchange whether or not the body went out, including when the
            // client gave up.
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // Counting down first lets any handler stuck in the /slow wait finish before the server is
        // stopped with no grace delay.
        release.countDown();
        server.stop(0);
    }

    /** Runs only the main looper (a worker may be blocked on purpose) until the condition holds. */
    static void idleMainUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so one that already holds returns at once;
        // otherwise about 1000 rounds of idle plus a 5 ms sleep, a little over 5 seconds, pass
        // before it fails.
        for (int i = 0; !condition.call(); i++) {
            if (i > 1000)
                throw new AssertionError("condition not met");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Adds every local broadcast of the given actions (category DEFAULT) to the list. */
    static void record(Context context, final List<Intent> into, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    /** The actions' last segments, in order. */
    static String names(List<Intent> intents) {
        StringBuilder names = new StringBuilder();
        for (Intent intent : intents)
            names.append(names.length() > 0 ? " " : "").append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names.toString();
    }
}
