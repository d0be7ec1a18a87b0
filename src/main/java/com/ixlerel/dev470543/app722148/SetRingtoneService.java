/*
 * The IntentService runs requests one at a time on its worker thread. onHandleIntent copies the
 * track with copyToSounds, registers the copy with addToMediaStore, then passes the returned
 * content uri to RingtoneManager. If any step throws, the steps after it are skipped and the error
 * broadcast goes out. The requested type chooses both the target folder and the media store flags,
 * so all three steps use the same value.
 */
package com.ixlerel.dev470543.app722148;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a bundled asset in the
 * playlist's asset folder, a web address or a file) into the shared sounds folder of that type, adds the copy to the
 * media store and sets it as the type's default. Broadcasts RINGTONE_SET when done, else ERROR, both
 * locally and with the request's extras.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev470543.app722148.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev470543.app722148.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev470543.app722148.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev470543.app722148.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev470543.app722148.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The result starts as the error broadcast and becomes RINGTONE_SET only once the default
        // has been set, so an exception at any earlier point reports ERROR.
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // TYPE_RINGTONE when the extra is absent; copyToSounds rejects any value other than 1,
            // 2 or 4.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File file = copyToSounds(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item, type));
            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied onto the result, so a receiver can tell which
        // item and type it concerns.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyToSounds(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        File sounds = Environment.getExternalStoragePublicDirectory(directory);
        // A folder that already exists or is created here passes; otherwise the copy stops with an
        // IOException.
        if (!sounds.isDirectory() && !sounds.mkdirs()) {
            throw new IOException("Cannot create " + sounds);
        }
        // The copy is named after the uri's last path segment, so a uri ending in /x/song.mp3
        // gives song.mp3 in the chosen folder, and copying it again overwrites that file. The
        // source is checked in order: an asset, then a shareable uri read through URL, then the
        // uri's path as a local file.
        File file = new File(sounds, Uri.parse(item.uri).getLastPathSegment());
        // An asset uri is relative to the playlist's asset folder, e.g. folder "a" and uri "b.mp3" is "a/b.mp3".
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : item.hasShareableUri() ? new URL(item.uri).openStream()
                : new FileInputStream(Uri.parse(item.uri).getPath());
             OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KB chunks; try-with-resources closes both streams even when a read or
            // write throws.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        // DATA holds the absolute path, which the delete below also matches on.
        values.put(MediaStore.MediaColumns.DATA, path);
        // Uses the file name when the item has no title.
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? file.getName() : item.title);
        // The MIME type comes from the lowercased text after the last dot, e.g. Song.MP3 gives mp3
        // and so audio/mpeg; with no dot the whole path is looked up, and an unknown extension
        // stores null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        // Only the flag that matches the requested type is true, and IS_MUSIC is false, so the
        // entry is marked as a sound of that kind and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath chooses the internal or external audio table from the path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before is still in the store: its old entry goes, so the path is added once.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(table, values);
        // A null insert result becomes an IOException, so the request reports ERROR and no null
        // uri is set as the default.
        if (uri == null) {
            throw new IOException("Not added to the media store: " + path);
        }
        return uri;
    }
}
