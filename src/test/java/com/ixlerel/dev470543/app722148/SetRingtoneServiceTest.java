/*
 * Robolectric tests of SetRingtoneService. Each test starts the service with an audio item, a
 * folder and a RingtoneManager type, then idles the host. It then checks the broadcast sent, the
 * copy written to public storage, the row added to the media store and the default sound URI.
 * MediaStoreProvider is registered under MediaStore.AUTHORITY and records every insert. A local
 * broadcast receiver collects the service's RINGTONE_SET or ERROR actions in order.
 */
package com.ixlerel.dev470543.app722148;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.ixlerel.dev470543.app722148.SetRingtoneService.";

    /** The system's media store: keeps what is added and knows each entry's MIME type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Kept in step: the URI at index i was returned for the row at index i.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<Uri> uris = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // IDs start at 1 because the first insert appends the row count 1; getType therefore
            // subtracts one to find the row.
            uris.add(ContentUris.withAppendedId(uri, rows.size()));
            return uris.get(rows.size() - 1);
        }

        @Override
        public String getType(Uri uri) {
            // Returns the MIME_TYPE the service stored with the row this URI names.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Query, update and delete do nothing; the tests only read what insert recorded.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final AndroidHost host = new AndroidHost();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY makes the service's inserts land in this
        // provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The player's receiver filter.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the extras the player's startSetRingtoneService puts. */
    private void setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        // Extras are keyed with the service's PREFIX.
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        host.app.startService(intent);
        // Idling lets the service do its work and send its broadcast before the test reads the
        // results.
        host.idle();
    }

    /** Each type (1, 2, 4) gets a copy in its sounds folder, in the media store, as its default. */
    @Test
    public void setsTrackAsDefaultSoundOfEachType() throws Exception {
        File track = File.createTempFile("track", ".mp3");
        // Only byte-for-byte equality of the copy is checked below.
        byte[] audio = {73, 68, 51, 4, 0, 0, 0, 0, 0, 0, 1, 2, 3};
        Files.write(track.toPath(), audio);
        AudioItem item = new AudioItem("file://" + track.getAbsolutePath(), "My Tone", null, AudioItem.MediaType.AUDIO);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            // Each pass adds one broadcast and one media-store row, so index i in both lists
            // belongs to this type.
            setAs(item, "", types[i]);
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), track.getName());
            assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("My Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            // Only the ringtone row has IS_RINGTONE true, and only the alarm row has IS_ALARM
            // true.
            assertEquals(i == 0, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(i == 2, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            assertEquals(mediaStore.uris.get(i), RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
        }
    }

    /** A web track (a podcast episode) is fetched from its address for the copy. */
    @Test
    public void copiesWebTrackFromItsAddress() throws Exception {
        byte[] audio = {73, 68, 51, 4, 0, 0, 0, 0, 0, 0, 9, 8, 7};
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
            setAs(new AudioItem(uri, "Episode", null, AudioItem.MediaType.AUDIO), "", RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop(0);
        }
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
        // The copy takes the last path segment of the address, episode.mp3, as its name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "episode.mp3");
        assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
    }

    /** An item it cannot read (an asset that is not there) sends ERROR and changes no default. */
    @Test
    public void unreadableItemSendsError() {
        // none.mp3 is neither a file URI nor a web address and is not found under sounds, so
        // nothing can be read.
        setAs(new AudioItem("none.mp3", "None", null, AudioItem.MediaType.AUDIO), "sounds", RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
        assertEquals(0, mediaStore.rows.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
