/*
 * Serves a settable page from a local HTTP server, runs UrlInfoTask against a stream address on
 * that server, and checks that bad pages and a stopped server yield ResultData.empty(). The server
 * starts before each test and stops after it; its handler reads page at request time, so each test
 * sets page before fetching.
 */
package com.ixlerel.dev470543.app722148;

import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AndroidHost host = new AndroidHost();
    private HttpServer server;
    /**
     * Volatile because the test thread writes it and the server's thread reads it.
     */
    private volatile String page;

    @Before
    public void startStation() throws Exception {
        // Port 0 lets the system pick a free port, which streamUri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopStation() {
        server.stop(0);
    }

    private String streamUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs a UrlInfoTask on the stream address as the player does and returns what its callback got. */
    private ResultData fetch(String uri) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        new UrlInfoTask(result::set).execute(uri);
        // Waits up to 10000 ms; result starts null, so any callback value ends the wait.
        host.waitFor(() -> result.get() != null, 10000);
        return (ResultData) result.get();
    }

    /** A value that is not a number, a page with no body, or a server that is down give the player's "no metadata" result. */
    @Test
    public void badPageOrDownServerGiveEmptyResult() throws Exception {
        page = "<html><body>a,1,30,100,9,128,Song</body></html>";
        // assertSame needs the very instance ResultData.empty() returns, not just an equal one.
        assertSame(ResultData.empty(), fetch(streamUri()));
        page = "ICY 200 OK";
        assertSame(ResultData.empty(), fetch(streamUri()));
        // Taken before stop so the last fetch targets the same port with nothing listening.
        String down = streamUri();
        server.stop(0);
        assertSame(ResultData.empty(), fetch(down));
    }
}
