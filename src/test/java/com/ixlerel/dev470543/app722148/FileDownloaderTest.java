/*
 * Drives the FileDownloader service against DownloadTestServer and checks the sequence of local
 * broadcasts it sends, read back as space-separated action names. setUp creates the server first,
 * because its constructor resets LocalBroadcastManager, and then registers the recorder for all
 * five actions before any download starts. startDownload builds the start intent with the source
 * URL, the target path and text/html as the one refused type. Each test then runs the host and
 * compares the broadcasts, their extras and the target file.
 */
package com.ixlerel.dev470543.app722148;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.ixlerel.dev470543.app722148.";
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private AndroidHost host;
    private DownloadTestServer server;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = new DownloadTestServer();
        host = new AndroidHost();
        // The downloaded file's path; the tests read it back or assert that it does not exist.
        target = new File(host.app.getFilesDir(), "track.mp3");
        DownloadTestServer.record(host.app, broadcasts, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void startDownload(String path) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", server.url(path));
        intent.putExtra(PREFIX + "extra.TO_PATH", target.getAbsolutePath());
        // Refusing text/html turns the /page response into an ERROR whose message names that type.
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        host.app.startService(intent);
    }

    /** The file arrives with DOWNLOADING, PROGRESS (bytes of total) and DOWNLOADED. */
    @Test
    public void downloadsWithProgress() throws Exception {
        startDownload("/track.mp3");
        host.idle();

        assertEquals("DOWNLOADING PROGRESS DOWNLOADED", DownloadTestServer.names(broadcasts));
        // Index 1 is the PROGRESS broadcast, given the order asserted above; both counts equal the
        // 5000 bytes of AUDIO, so the single progress report covers the whole body.
        Intent progress = broadcasts.get(1);
        assertEquals(5000L, progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(5000L, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertEquals(target.getAbsolutePath(), broadcasts.get(2).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(DownloadTestServer.AUDIO, Files.readAllBytes(target.toPath()));
    }

    /** A refused MIME type and an HTTP error both end in ERROR and leave no file. */
    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception {
        startDownload("/page");
        host.idle();
        assertEquals("DOWNLOADING ERROR", DownloadTestServer.names(broadcasts));
        assertTrue(broadcasts.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));

        // Cleared so the second download is judged on its own broadcasts; the server answers the
        // missing path with 404.
        broadcasts.clear();
        startDownload("/missing");
        host.idle();
        assertEquals("DOWNLOADING ERROR", DownloadTestServer.names(broadcasts));
        assertFalse(target.exists());
    }

    /**
     * CANCEL stops the running download with CANCELLED and stops the service, whose queued
     * CANCEL goes with it; once the server lets go: no DOWNLOADED, no ERROR, no partial file. A
     * CANCEL that matches nothing is no download request.
     */
    @Test
    public void cancelStopsDownload() throws Exception {
        startDownload("/slow.mp3");
        // deliver and idleMainUntil replace host.idle because the worker stays blocked on the
        // /slow body; the loop only waits for the first broadcast, DOWNLOADING.
        host.deliver();
        DownloadTestServer.idleMainUntil(() -> !broadcasts.isEmpty());

        // The CANCEL carries the same FROM_URI as the running download, which is what it must
        // match.
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(PREFIX + "extra.FROM_URI", server.url("/slow.mp3"));
        host.app.startService(cancel);
        host.deliver();
        shadowOf(Looper.getMainLooper()).idle();
        // While the server still holds the body, exactly one CANCELLED has been sent and nothing
        // else.
        assertEquals("DOWNLOADING CANCELLED", DownloadTestServer.names(broadcasts));

        // Releasing the held body lets the blocked request return; a second CANCELLED follows,
        // with no DOWNLOADED or ERROR, and no partial file remains.
        server.release.countDown();
        host.idle();
        assertEquals("DOWNLOADING CANCELLED CANCELLED", DownloadTestServer.names(broadcasts));
        assertFalse(target.exists());

        // a CANCEL that matches no running download answers nothing
        host.app.startService(cancel);
        host.idle();
        assertEquals("DOWNLOADING CANCELLED CANCELLED", DownloadTestServer.names(broadcasts));
    }
}
