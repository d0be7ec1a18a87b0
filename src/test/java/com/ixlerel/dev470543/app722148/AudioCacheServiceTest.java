/*
 * Tests AudioCacheService and AudioCacheMap against a local DownloadTestServer. Each test gets a
 * fresh host with the cache service made bindable, and all five cache result broadcasts are
 * gathered in order into one list, compared as a space-separated string of action names. Intents
 * are built from the package prefix plus the action or extra name; a test sends them with
 * startService and runs them with host.idle(), or calls the service directly when it needs exact
 * timing. tearDown stops the server after each test.
 */
package com.ixlerel.dev470543.app722148;

import static com.ixlerel.dev470543.app722148.DownloadTestServer.idleMainUntil;
import static com.ixlerel.dev470543.app722148.DownloadTestServer.names;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.ixlerel.dev470543.app722148.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.ixlerel.dev470543.app722148.";
    /**
     * Thread-safe list, because it is filled by the receivers that record() registers and read by
     * the test thread.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private AndroidHost host;
    private DownloadTestServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new DownloadTestServer();
        // The map registry is static: start each test without the maps of the one before.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        host = new AndroidHost();
        service = host.bindable(AudioCacheService.class);
        // Registered before any intent is sent, so no broadcast of these actions is missed. ERROR
        // is recorded separately, only by the loader test.
        for (String action : new String[]{"SAVED", "LOADED", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"})
            DownloadTestServer.record(host.app, broadcasts, PREFIX + "AudioCache.broadcast." + action);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds an explicit service intent for the action "AudioCache.action.<action>", with one
     * string extra named "extra.<extra>".
     */
    private Intent cacheIntent(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        return intent.putExtra(PREFIX + "extra." + extra, value);
    }

    /**
     * DOWNLOAD puts the file in the cache directory, the map marks it DOWNLOADED and pinned,
     * then the auto-play intent is sent; a second DOWNLOAD answers ALREADY_IN_CACHE; DELETE removes
     * the file and marks the item READY.
     */
    @Test
    public void downloadAutoplayAlreadyCachedAndDelete() throws Exception {
        // Selects the map file before the download, so the map is written to audio_cache.dat,
        // which is checked below.
        service.switchCache("audio_cache.dat");
        String uri = server.url("/track.mp3");
        Intent download = cacheIntent("DOWNLOAD", "FROM_URI", uri).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(download);
        host.idle();

        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // getCachedFilePath turns the item's stored path into a full path. That path must equal
        // getFilePath(uri) and lie directly in the cache directory.
        File file = new File(service.getCachedFilePath(item.path));
        assertEquals(service.getFilePath(uri), file.getAbsolutePath());
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(DownloadTestServer.AUDIO, Files.readAllBytes(file.toPath()));
        // Index 0: the auto-play PendingIntent must be the first broadcast sent through the
        // application.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // Cleared so that only the second request's broadcasts are compared.
        broadcasts.clear();
        host.app.startService(download);
        host.idle();
        // the request also ends its foreground notification and saves the map it changed
        assertEquals("ALREADY_IN_CACHE SAVED", names(broadcasts));
        assertTrue(shadowOf(service).isForegroundStopped());

        host.app.startService(cacheIntent("DELETE", "FROM_URI", uri));
        // Deleting does not finish within one idle, so the test polls for up to 5 s.
        host.waitFor(() -> !file.exists() && service.getItem(uri).state == CacheState.READY, 5000);
        assertFalse(service.getItem(uri).pinned);
        // Not cleared after the second request, so DELETED is appended after its two broadcasts.
        assertEquals("ALREADY_IN_CACHE SAVED DELETED", names(broadcasts));
    }

    /** A change made while a save of the map is under way counts as unsaved: the next save of changes writes it. */
    @Test
    public void changeMadeWhileTheMapIsSavedIsSavedLater() throws Exception {
        String uri = server.url("/a.mp3");
        // Selecting the file and idling first lets its load finish before the item is changed.
        service.switchCache("a.dat");
        host.idle();
        service.setItemStatus(uri, CacheState.QUEUED);
        // Called directly, not through deliver(), so the save begins while the test thread goes on
        // at once.
        service.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", ""), 0, 0);
        // the saver is started, not yet done
        Thread.sleep(5);
        // This change lands while the first save is still running.
        service.setItemStatus(uri, CacheState.READY);
        host.idle();

        broadcasts.clear();
        // ONLY_IF_CHANGED saves only when the map holds unsaved changes, so a SAVED broadcast
        // shows that the change made during the first save was not lost.
        host.app.startService(cacheIntent("SAVE_CACHE", "FILENAME", "").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        host.idle();
        assertEquals("SAVED", names(broadcasts));
    }

    /**
     * SAVE_CACHE and LOAD_CACHE round-trip the map through the saver and the loader;
     * switchCache saves the old file and selects the new one; loadCache merges the old file into
     * the current map and deletes it.
     */
    @Test
    public void saveLoadSwitchAndMerge() throws Exception {
        String uri = server.url("/a.mp3");
        String other = server.url("/b.mp3");
        // The file the map is saved to, in the app's files directory.
        File oldFile = host.app.getFileStreamPath("a.dat");
        service.switchCache("a.dat");
        host.idle();
        // Pin state and size are the values checked after the round trip.
        service.setItemPinned(uri, true);
        service.setItemSize(uri, 42);
        host.app.startService(cacheIntent("SAVE_CACHE", "FILENAME", ""));
        host.idle();
        assertTrue(oldFile.exists());

        // Set after the save but before the switch, so a QUEUED state read back from a.dat can
        // only come from the save that switchCache makes.
        service.setItemStatus(uri, CacheState.QUEUED);
        service.switchCache("b.dat");
        host.idle();
        // The current map is now b.dat's, which has no entry for this uri.
        assertFalse(service.isItemCached(uri));

        // Registering null for a.dat drops the registered map, so the item found afterwards must
        // have been read from the file by LOAD_CACHE.
        AudioCacheService.registerMap("a.dat", null);
        host.app.startService(cacheIntent("LOAD_CACHE", "FILENAME", "a.dat"));
        host.idle();
        CacheItem loaded = AudioCacheService.getMap("a.dat").getItem(uri);
        assertTrue(loaded.pinned);
        assertEquals(42, loaded.size);
        assertEquals(CacheState.QUEUED, loaded.state);

        // An entry that exists only in the current map; the merge must keep it beside the merged
        // ones.
        service.setItemStatus(other, CacheState.READY);
        // Merges a.dat into the current map. The file is deleted afterwards, so the test polls for
        // its removal.
        service.loadCache("a.dat");
        host.waitFor(() -> !oldFile.exists(), 5000);
        assertEquals(CacheState.QUEUED, service.getItem(uri).state);
        assertEquals(CacheState.READY, service.getItem(other).state);
        assertNull(AudioCacheService.getMap("a.dat"));
        assertEquals("SAVED SAVED LOADED", names(broadcasts));
    }

    /** A download that ends after a switch to another cache file is recorded by AudioCacheUpdater in its file. */
    @Test
    public void updaterRecordsDownloadInFormerCacheFile() throws Exception {
        // The test releases this download through server.release only after the switch, so it is
        // still running when the cache file changes.
        String uri = server.url("/slow.mp3");
        service.switchCache("b.dat");
        host.idle();
        // deliver() hands the started intent to the service without idling, so the download keeps
        // going.
        service.download(uri, false, false, null);
        host.deliver();
        idleMainUntil(() -> service.getItem(uri).state == CacheState.DOWNLOADING);
        // The switch saves b.dat. Waiting for SAVED makes that save complete before the download
        // is allowed to finish.
        service.switchCache("c.dat");
        host.deliver();
        idleMainUntil(() -> names(broadcasts).contains("SAVED"));
        // Lets the held download finish; the idle then runs its completion after the switch.
        server.release.countDown();
        host.idle();

        // A fresh map loaded straight from b.dat shows what was written there, apart from the
        // service's current map.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, "b.dat", new BasicCancelSignal());
        assertEquals(CacheState.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.hasFile(uri));
        assertArrayEquals(DownloadTestServer.AUDIO, Files.readAllBytes(new File(saved.getFilePath(uri)).toPath()));
        // The current map, c.dat's, never received the item.
        assertFalse(service.isItemCached(uri));
        assertEquals("SAVED DOWNLOADED", names(broadcasts));
    }

    /** A broken map file ends in ERROR; a missing file in merge mode is flagged and not asked for again. */
    @Test
    public void loaderErrorsAndMissingMergeFile() throws Exception {
        List<Intent> errors = new CopyOnWriteArrayList<>();
        DownloadTestServer.record(host.app, errors, PREFIX + "AudioCache.broadcast.ERROR");
        // A truncated JSON document, so loading this file fails.
        Files.write(host.app.getFileStreamPath("bad.dat").toPath(), "{\"items\":".getBytes());
        service.switchCache("bad.dat");
        host.idle();
        // Exactly one ERROR, from the failed load of bad.dat.
        assertEquals(1, errors.size());

        service.loadCache("gone.dat");
        host.idle();
        // The second request for the same missing file starts nothing, so deliver() finds no
        // intent. The error count stays at one, since the missing merge file raised no ERROR.
        service.loadCache("gone.dat");
        assertEquals(0, host.deliver());
        assertEquals(1, errors.size());
    }

    /** Past its size the map drops its oldest unpinned entry and deletes that entry's file. */
    @Test
    public void fullMapDropsOldestUnpinnedFile() throws Exception {
        List<String> deleted = new CopyOnWriteArrayList<>();
        // A map limited to two entries, with a listener that records each dropped key and its
        // file-delete result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        // Pinned, so it is passed over even though it is the oldest entry.
        map.setPinned("pinned", true);
        // Gives "old" a path and an empty file there, so dropping it has a file to delete.
        map.setTempPath("old", map.createTempPath("old"));
        File file = new File(map.getFilePath("old"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setStatus("old", CacheState.DOWNLOADED);
        // The third entry passes the limit of 2. "old" is the oldest unpinned entry, so it is
        // dropped and its delete reports true.
        map.setStatus("new", CacheState.QUEUED);
        assertEquals("[old true]", deleted.toString());
        assertFalse(file.exists());
        assertTrue(map.isCached("pinned") && map.isCached("new") && !map.isCached("old"));
    }
}
