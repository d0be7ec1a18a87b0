/*
 * Keeps download records for audio uris in an access-ordered LinkedHashMap. Every lookup or update
 * moves an entry to the young end, and trim drops entries from the old end once maxSize is passed,
 * skipping pinned ones and deleting their files. Mutators collect these deletions under the map's
 * lock and tell deleteListener only after the lock is released; statusListener hears state
 * changes. load and save move the whole map to and from a JSON file in private app storage, and
 * both stop early on a CancelSignal.
 */
package com.ixlerel.dev470543.app722148;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache map: uri to CacheItem, least recently used first. Past its size the oldest
 * unpinned entry is dropped and its downloaded file deleted (deleteListener is told). Paths are
 * stored relative to the download directory. The map is saved as JSON to a file in the app's files
 * directory and loaded back from it. Safe to use from the service and its worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public DeleteListener deleteListener;
    public CacheCallback.StatusListener statusListener;

    private final int maxSize;
    /**
     * The constructor's true argument orders iteration by last access; reads such as hasFile and
     * getStatus count as access, so reading an entry also delays its trimming.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultSize(), null);
    }

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** Takes every entry of the other map, replacing this map's entry for the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and merged under this one's, so the two
        // locks are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        List<String[]> deleted = new ArrayList<>();
        synchronized (this) {
            // putAll moves each merged uri to the young end, so merged entries are the last to be
            // trimmed.
            items.putAll(copies);
            trim(null, deleted);
        }
        // Listeners run after the lock is released, so a slow listener does not hold up other
        // threads waiting on the map.
        notifyDeleted(deleted);
    }

    public synchronized boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the uri's download finished and its file is recorded. */
    public synchronized boolean hasFile(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // An entry with only a tempPath, a download still in progress, does not count as having a
        // file.
        return item != null && item.available && item.path.length() > 0;
    }

    /** A copy of the uri's entry, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A copy is returned so callers can change an entry only through the setters and the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the uri's state, adding an entry when there is none. DOWNLOADED makes the temporary
     * path (where the download went) the file's path.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        List<String[]> deleted = new ArrayList<>();
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key, deleted);
            // changed is decided before the write, so setting the same state twice notifies only
            // once.
            changed = item.state != state;
            item.state = state;
            // Example: tempPath ab_x.mp3 with DOWNLOADED gives path ab_x.mp3, an empty tempPath
            // and available true; with no tempPath only the state changes.
            if (state == CacheItem.CacheState.DOWNLOADED && item.tempPath.length() > 0) {
                item.path = item.tempPath;
                item.tempPath = "";
                item.available = true;
            }
        }
        notifyDeleted(deleted);
        // Reading the field once into a local means the listener that is checked is the one
        // called.
        CacheCallback.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, state);
    }

    public void setState(String key, CacheItem.CacheState state) {
        setStatus(key, state);
    }

    public void setPinned(String key, boolean pinned) {
        List<String[]> deleted = new ArrayList<>();
        synchronized (this) {
            // A new key is created unpinned, and obtain may trim other entries before the pin is
            // set; the new key itself is never the one trimmed.
            obtain(key, deleted).pinned = pinned;
        }
        notifyDeleted(deleted);
    }

    public void setSize(String key, int size) {
        List<String[]> deleted = new ArrayList<>();
        synchronized (this) {
            obtain(key, deleted).size = size;
        }
        notifyDeleted(deleted);
    }

    public void setPath(String key, String path) {
        List<String[]> deleted = new ArrayList<>();
        synchronized (this) {
            obtain(key, deleted).path = relativePath(path);
        }
        notifyDeleted(deleted);
    }

    public void setAvailable(String key, boolean available) {
        List<String[]> deleted = new ArrayList<>();
        synchronized (this) {
            obtain(key, deleted).available = available;
        }
        notifyDeleted(deleted);
    }

    public void setTempPath(String key, String path) {
        List<String[]> deleted = new ArrayList<>();
        synchronized (this) {
            obtain(key, deleted).tempPath = relativePath(path);
        }
        notifyDeleted(deleted);
    }

    /** The absolute temporary path of the uri's download, or "". */
    public synchronized String getTempPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? resolvePath(item.tempPath) : "";
    }

    /** A file in the download directory named after the uri (a hash keeps equal names apart). */
    public String createTempPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        // The key must not be null, since its hashCode is taken. Example: two uris that both end
        // in episode.mp3 get different hex prefixes, so their downloads do not overwrite each
        // other.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /** The absolute path of the uri's file, or of its download while there is none yet, or "". */
    public synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item == null)
            return "";
        // While a download runs the path is empty, so its temporary path is returned and callers
        // see where the bytes are going.
        return resolvePath(item.path.length() > 0 ? item.path : item.tempPath);
    }

    /**
     * Where downloads go: the app's own external Podcasts folder, the one
     * Context.getExternalFilesDir(DIRECTORY_PODCASTS) names (the map has no Context, so it is built
     * from the storage root and the app's package).
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /** A stored path (relative to the download directory, or absolute) as an absolute path. */
    public String resolvePath(String path) {
        if (path == null || path.length() == 0)
            return "";
        File file = new File(path);
        // A relative path such as ab_x.mp3 becomes the download directory plus that name; an
        // absolute path passes through unchanged.
        return file.isAbsolute() ? path : new File(getDirectory(), path).getAbsolutePath();
    }

    private String relativePath(String path) {
        // The trailing separator means a prefix is removed only from files inside the directory,
        // not from a sibling whose name merely starts the same way.
        String directory = getDirectory() + File.separator;
        if (path != null && path.startsWith(directory))
            return path.substring(directory.length());
        // A path outside the download directory is kept absolute, and null is stored as empty.
        return path != null ? path : "";
    }

    /**
     * Replaces the entries with those of the file. FileNotFoundException when there is no such
     * file; a cancelled load leaves the map as it was.
     */
    public void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        // Has the system create the download folder, which the app may not do itself (Android 11+).
        context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        // openFileInput throws FileNotFoundException when the file is missing, which lets callers
        // tell a missing map from a bad one.
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            // A cancel stops the reading between buffers and leaves the bytes incomplete.
            while ((count = in.read(buffer)) != -1 && !cancelSignal.isCancelled())
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        try {
            // The expected form is an object whose items array holds one object per entry, with
            // the uri under key and the fields that CacheItem.fromJson reads.
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), UTF8)).getJSONArray("items");
            for (int i = 0; i < array.length() && !cancelSignal.isCancelled(); i++) {
                JSONObject json = array.getJSONObject(i);
                loaded.put(json.getString("key"), CacheItem.fromJson(json));
            }
        } catch (JSONException e) {
            // Parse errors become IOException, so callers handle a single checked exception.
            throw new IOException("Bad cache map file " + filename, e);
        }
        // Entries are swapped in only after parsing ends, so a failed or cancelled load leaves the
        // old entries in place.
        if (cancelSignal.isCancelled())
            return;
        synchronized (this) {
            // clear then putAll keeps the file's order, which was oldest first when saved, so
            // trimming goes on from where the saved map left off.
            items.clear();
            items.putAll(loaded);
        }
    }

    /** Writes the entries to the file; a cancelled save writes nothing. */
    public void save(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Entries are turned into JSON under the lock, and the file is written after the lock
            // is released, so disk I/O does not block the map.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (cancelSignal.isCancelled())
                        return;
                    array.put(entry.getValue().toJson(entry.getKey()));
                }
            }
            byte[] data = new JSONObject().put("items", array).toString().getBytes(UTF8);
            // MODE_PRIVATE replaces any earlier file with the new contents.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write cache map file " + filename, e);
        }
    }

    private CacheItem obtain(String key, List<String[]> deleted) {
        // items.get also counts as an access and moves an existing entry to the young end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new key is passed as keep, so the entry just added cannot be trimmed away.
            trim(key, deleted);
        }
        return item;
    }

    /** Drops the oldest unpinned entries (not keep) past maxSize, deleting their files. */
    private void trim(String keep, List<String[]> deleted) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example: with maxSize 2, A pinned and B, adding C skips A, removes B and stops at size
        // 2. If every other entry is pinned, the iterator runs out and the map stays over maxSize.
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.pinned || entry.getKey().equals(keep))
                continue;
            iterator.remove();
            // Only entries with a finished file are deleted from disk and reported; a temporary
            // download file is left alone.
            if (item.available && item.path.length() > 0) {
                File file = new File(resolvePath(item.path));
                // A file that is already gone counts as a successful delete.
                boolean result = !file.exists() || file.delete();
                // The deletion is stored as strings here and reported by notifyDeleted once the
                // caller has left the lock.
                deleted.add(new String[]{entry.getKey(), file.getAbsolutePath(), String.valueOf(result)});
            }
        }
    }

    private void notifyDeleted(List<String[]> deleted) {
        DeleteListener listener = deleteListener;
        if (listener != null)
            for (String[] d : deleted)
                listener.onDelete(d[0], d[1], Boolean.parseBoolean(d[2]));
    }
}
