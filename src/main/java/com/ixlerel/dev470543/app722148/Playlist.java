/*
 * Ordered track list with a play position: items are fixed at construction, order maps play
 * positions to item indexes while shuffleMode is SHUFFLE, and next and previous move currentIndex
 * through that order by way of position and indexAt. Every instance registers a weak reference in
 * LIVE so that checkConsistency can mend all lists still in memory. PlaylistBuilder collects items
 * from resource arrays or podcast feeds and sets the fields, and PlaylistLoader saves and restores
 * the same fields, order and current index as JSON.
 */
package com.ixlerel.dev470543.app722148;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list of tracks with its current index and play order (sequential or a shuffled permutation),
 * its repeat mode and the metadata the playlist managers keep. Built by PlaylistBuilder, read from
 * and written to a JSON file by PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrigin { AUTOMATIC }

    /** MANUAL: the user's next; END_OF_TRACK: the service going on after a track, by repeat mode. */
    public enum TrackAdvance { MANUAL, END_OF_TRACK }

    /**
     * Used both to decode the file read by openFile and to encode the file written by
     * writePlaylist, so the two always agree.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Weak references, so registering a list does not keep it alive; all access synchronizes on
     * this list itself, and cleared references are pruned on each construction and each check.
     */
    private static final List<WeakReference<Playlist>> LIVE = new ArrayList<WeakReference<Playlist>>();

    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String link;
    public String imageUrl;
    /** The assets folder of the asset items ("" or null: the assets root). */
    public String folder;
    /** Class name of the activity that owns (shows) this list. */
    public String ownerClass;
    public long creationTimestamp;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Nothing in this class adds or removes items after construction, so size() and the length of
     * order stay equal unless order itself is replaced.
     */
    private final List<AudioItem> items;
    /** order[position] = item index; the identity while sequential. */
    private volatile int[] order;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    /**
     * Copies the given list, so the caller can change or reuse it afterwards. The play order
     * starts as the identity, for three items [0, 1, 2].
     */
    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
        this.order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        synchronized (LIVE) {
            for (Iterator<WeakReference<Playlist>> it = LIVE.iterator(); it.hasNext(); )
                if (it.next().get() == null)
                    it.remove();
            LIVE.add(new WeakReference<Playlist>(this));
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null for -1 and for any other out-of-range index, so getCurrent is null when there
     * is no current track.
     */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Without the -1 check, asking about -1 while there is no current track would answer true.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Compares with AudioItem.areSame rather than equals and returns the first match.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (AudioItem.areSame(items.get(i), item))
                return i;
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose uri is
     * null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        return -1;
    }

    /** The key of the item in the download cache: its uri. */
    public String getItemKey(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    /** The same list (same id), whichever instance. */
    public boolean matches(Playlist other) {
        // A null id never matches, not even on the same instance; sameAs tests identity instead.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /**
     * Only the order arrays are compared, so two sequential lists of the same size always match,
     * whatever their items.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** A new random play order; the current track, if any, comes first in it. */
    public void shuffle() {
        // Changes only order, not shuffleMode, so the new order takes effect only while
        // shuffleMode is SHUFFLE. Example: four items with current index 2 collect [0, 1, 3],
        // shuffle them to, say, [3, 0, 1] and put 2 in front, giving [2, 3, 0, 1]; with no current
        // track all four indexes are shuffled.
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex)
                positions.add(i);
        Collections.shuffle(positions);
        if (isValidIndex(currentIndex))
            positions.add(0, currentIndex);
        // A new array assigned at once: a list being saved on a manager's thread sees either order whole.
        int[] shuffled = new int[positions.size()];
        for (int i = 0; i < shuffled.length; i++)
            shuffled[i] = positions.get(i);
        order = shuffled;
    }

    /**
     * Play position of an item index: the index itself when sequential, otherwise found by a
     * linear search of order, or -1 when order does not contain it.
     */
    private int position(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        for (int i = 0; i < order.length; i++)
            if (order[i] == index)
                return i;
        return -1;
    }

    /**
     * Sequential mode ignores order, so switching back to SEQUENTIAL needs no reset, and a later
     * switch to SHUFFLE reuses whatever order was last set.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in play order and returns its index. A manual advance wraps round; at
     * the end of a track ONE_TRACK repeats it, ALL_TRACKS wraps round and OFF stops after the last
     * one (returns -1, the index stays).
     */
    public int next(TrackAdvance advance) {
        // An empty list returns -1 and leaves currentIndex as it was.
        if (items.isEmpty())
            return -1;
        // Only the end of a track repeats it; a manual next moves on even in ONE_TRACK.
        if (advance == TrackAdvance.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        // Without a current track, play starts at position 0, the first track in play order.
        // Example: three items shuffled to [2, 0, 1] with current index 0 are at position 1, so
        // the next position is 2 and the next index is 1.
        int position = isValidIndex(currentIndex) ? position(currentIndex) + 1 : 0;
        // Example: three sequential items with current index 2 reach position 3, past the end, so
        // END_OF_TRACK with OFF returns -1 and currentIndex stays 2, while MANUAL, or ALL_TRACKS
        // at the end of a track, wraps to index 0.
        if (position >= items.size()) {
            if (advance == TrackAdvance.END_OF_TRACK && repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order (wrapping round) and returns its index. */
    public int previous() {
        if (items.isEmpty())
            return -1;
        // Ignores repeat mode and always wraps: from position 0 it goes to the last position. With
        // no current track it lands on position 0, not on the last position.
        int position = isValidIndex(currentIndex) ? position(currentIndex) - 1 : 0;
        if (position < 0)
            position = items.size() - 1;
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Checks every live list: a play order that is not a permutation of its items is reset to the
     * sequential one and a current index out of range to none. Returns how many lists were mended.
     */
    public static int checkConsistency() {
        // Holds the LIVE lock for the whole pass, which also keeps new lists from registering
        // while it runs.
        int mended = 0;
        synchronized (LIVE) {
            for (Iterator<WeakReference<Playlist>> it = LIVE.iterator(); it.hasNext(); ) {
                Playlist playlist = it.next().get();
                if (playlist == null) {
                    it.remove();
                    continue;
                }
                // A length mismatch fails at once and skips the scan. Example: order [0, 0, 2] for
                // three items fails at the second 0, which is already seen, and is reset to [0, 1,
                // 2].
                boolean ok = playlist.order.length == playlist.items.size();
                boolean[] seen = new boolean[playlist.items.size()];
                for (int i = 0; ok && i < playlist.order.length; i++) {
                    int index = playlist.order[i];
                    ok = index >= 0 && index < seen.length && !seen[index];
                    if (ok)
                        seen[index] = true;
                }
                // The list keeps its shuffleMode, so a mended shuffled list plays in item order
                // until it is shuffled again.
                if (!ok) {
                    playlist.order = new int[playlist.items.size()];
                    for (int i = 0; i < playlist.order.length; i++)
                        playlist.order[i] = i;
                }
                // -1 is a valid "no current track"; only other out-of-range values are reset, and
                // they count as mended even when the order was fine.
                if (playlist.currentIndex != -1 && !playlist.isValidIndex(playlist.currentIndex)) {
                    playlist.currentIndex = -1;
                    ok = false;
                }
                // A list mended in both order and index still counts once.
                if (!ok)
                    mended++;
            }
        }
        return mended;
    }

    /** True when the list's type array names a podcast feed: the list is then built by expanding. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Walks the two arrays in parallel only as far as the shorter one reaches; a feed type
        // with an empty file entry does not count.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.MediaType.fromName(types[i]).isPodcastFeed() && !TextUtils.isEmpty(files[i]))
                return true;
        return false;
    }

    /**
     * Builds a Playlist from four parallel arrays (file, title, description, type). A podcast feed
     * entry is fetched over HTTP and adds one item per episode enclosure.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks or build first runs, RUNNING while they work, DONE after build;
         * CANCELLED is final, since no method moves out of it. Items accumulate over repeated
         * addTracks calls, and every build copies all of them.
         */
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        public String playlistId;
        public String title;
        public String description;
        public String category;
        public String author;
        public String link;
        public String imageUrl;
        public long creationTimestamp;
        public String ownerClass;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile, so a cancel from another thread is seen by the loops in addTracks and addFeed,
         * which check it between entries and between parser events.
         */
        private volatile BuildState state = BuildState.PENDING;

        /** A builder for the list an activity shows: the activity is its owner. */
        public PlaylistBuilder(Context context) {
            // The full name of the context's runtime class; build keeps it instead of deriving an
            // owner from the id.
            ownerClass = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /**
         * All four arrays must exist, since getStringArray throws for an unknown resource id.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * The files array sets the count, and a shorter titles, descriptions or types array gives
         * null for the missing entries. A feed entry is replaced in place by its episodes, so they
         * keep the feed's position in the list. After a cancel, the items added so far stay.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == BuildState.CANCELLED)
                return this;
            state = BuildState.RUNNING;
            for (int i = 0; i < files.length && state != BuildState.CANCELLED; i++) {
                AudioItem.MediaType type = AudioItem.MediaType.fromName(i < types.length ? types[i] : null);
                if (type.isPodcastFeed()) {
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                            i < descriptions.length ? descriptions[i] : null, type));
                }
            }
            return this;
        }

        /** Fetches an RSS feed and adds its episodes; a feed that can't be fetched adds nothing. */
        private void addFeed(String feedUrl) {
            // Episodes go to a side list and join items only after the whole document is read, so
            // a failure partway adds none, while a cancel ends the parse early and still adds the
            // episodes found so far. Only HTTP 200 is accepted. Exceptions other than IOException
            // and XmlPullParserException reach the caller. The fetch blocks, so a builder with
            // feeds must run off the main thread.
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With a null encoding, the parser takes it from the document itself.
                    parser.setInput(in, null);
                    // text holds only the last run of character data since the most recent start
                    // tag, so an element with child elements yields only the text that follows the
                    // last of them.
                    String episodeTitle = null, episodeDescription = null, enclosure = null, text = null;
                    boolean inItem = false;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                            && state != BuildState.CANCELLED; event = parser.next()) {
                        // getName is null for text events; the comparisons put the constant first,
                        // so a null name never throws.
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            text = null;
                            if ("item".equals(name)) {
                                inItem = true;
                                // Cleared at each item, so an episode without a title, description
                                // or enclosure does not inherit the previous episode's.
                                episodeTitle = episodeDescription = enclosure = null;
                            } else if (inItem && "enclosure".equals(name)) {
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.TEXT) {
                            text = parser.getText();
                        } else if (event == XmlPullParser.END_TAG && inItem) {
                            // Only titles and descriptions inside an item are kept; the channel's
                            // own title and description are ignored.
                            if ("title".equals(name))
                                episodeTitle = text != null ? text.trim() : null;
                            else if ("description".equals(name))
                                episodeDescription = text != null ? text.trim() : null;
                            else if ("item".equals(name)) {
                                inItem = false;
                                // An item without an enclosure url adds nothing.
                                if (!TextUtils.isEmpty(enclosure))
                                    episodes.add(new AudioItem(enclosure, episodeTitle, episodeDescription, AudioItem.MediaType.AUDIO));
                            }
                        }
                    }
                } finally {
                    in.close();
                }
                items.addAll(episodes);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        /**
         * The list; its asset folder is the first part of its id ("Player/playlist_2" → "Player"),
         * which also names the owner class when none was given.
         */
        public Playlist build() {
            // Works after a cancel too, returning a list of the items collected so far. Example: a
            // creationTimestamp of 0 becomes the time now. With SHUFFLE the list is shuffled here
            // while its current index is still -1, so every item is permuted.
            if (state != BuildState.CANCELLED)
                state = BuildState.RUNNING;
            Playlist playlist = new Playlist(items);
            playlist.id = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.creationTimestamp = creationTimestamp != 0 ? creationTimestamp : System.currentTimeMillis();
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Only the first '/' counts, so "a/b/c" gives "a". An id without '/', or a null id,
            // gives a null folder and, unless ownerClass was set, a null owner class. In the
            // Player example, the owner class becomes this package's name followed by ".Player".
            String owner = playlistId != null && playlistId.contains("/") ? playlistId.substring(0, playlistId.indexOf('/')) : null;
            playlist.folder = owner;
            playlist.ownerClass = ownerClass != null ? ownerClass
                    : owner != null ? Playlist.class.getPackage().getName() + "." + owner : null;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            // Set to DONE only if no cancel came in meanwhile, so a cancel during build stays
            // visible.
            if (state != BuildState.CANCELLED)
                state = BuildState.DONE;
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory. openFile reads the
     * file and its save time (timestamp); readPlaylist then makes the list.
     */
    public static class PlaylistLoader {
        /**
         * openFile and readPlaylist move through READING to DONE or FAILED, and writePlaylist
         * through WRITING. state is public and volatile, so another thread can set CANCELLED,
         * which openFile checks before it starts and between reads. An exception from opening or
         * reading the file leaves state at READING.
         */
        public enum LoadState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the opened file was saved (ms since the epoch). */
        public long timestamp;

        /**
         * Set by the writing constructor, or by readPlaylist after a successful read.
         * writePlaylist without a list throws a NullPointerException inside its try, which reaches
         * the caller as an IOException.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept from openFile for readPlaylist; null before any open and after a
         * parse failure.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, FAILED state when it is not a list. */
        public void openFile(Context context, String filename) throws IOException {
            // A file without a timestamp counts as not a list: json becomes null and state FAILED,
            // with no exception. A cancel before or during the read returns quietly and leaves
            // json and timestamp as they were, so callers check isCancelled afterwards.
            if (state == LoadState.CANCELLED)
                return;
            state = LoadState.READING;
            FileInputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // The whole file is read into memory before parsing; cancel is checked after each
                // read of up to 8192 bytes.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state != LoadState.CANCELLED; )
                    bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
            if (state == LoadState.CANCELLED)
                return;
            try {
                json = new JSONObject(new String(bytes.toByteArray(), UTF8));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
                state = LoadState.FAILED;
            }
        }

        /** The list of the opened file. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Needs a successful openFile first. The items array with each item's mediaType, plus
            // origin, shuffleMode, repeatMode and order, are required: a missing one or an unknown
            // enum name sets FAILED and throws an IOException wrapping the cause. Other fields are
            // optional and read back as null or 0.
            if (json == null)
                throw new IOException("no playlist file opened");
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.MediaType.valueOf(o.getString("mediaType")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.category = json.optString("category", null);
                p.author = json.optString("author", null);
                p.link = json.optString("link", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.folder = json.optString("folder", null);
                p.ownerClass = json.optString("ownerClass", null);
                p.creationTimestamp = json.optLong("creationTimestamp");
                p.origin = PlaylistOrigin.valueOf(json.getString("origin"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Copied only up to the shorter of the saved array and the item count; later
                // positions keep the identity value set by the constructor.
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length() && i < p.order.length; i++)
                    p.order[i] = order.getInt(i);
                // A saved index that is out of range becomes -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                state = LoadState.DONE;
                playlist = p;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("not a playlist file", e);
            }
        }

        /** Writes the list given to the constructor, stamped with the time now. */
        public void writePlaylist(Context context, String filename) throws IOException {
            // The whole JSON is built before the file is opened, so a failure while building
            // leaves the old file as it was; openFileOutput with MODE_PRIVATE then replaces its
            // contents. Android's JSONObject.put drops a key whose value is null, and
            // readPlaylist's optString with a null fallback turns the missing key back into null.
            state = LoadState.WRITING;
            try {
                JSONObject o = new JSONObject();
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author).put("link", playlist.link)
                        .put("imageUrl", playlist.imageUrl).put("folder", playlist.folder).put("ownerClass", playlist.ownerClass)
                        .put("creationTimestamp", playlist.creationTimestamp).put("origin", playlist.origin.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                // The for-each reads the volatile order field once, so a shuffle on another thread
                // yields either the old array or the new one, never a mix.
                for (int index : playlist.order)
                    order.put(index);
                o.put("order", order);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("mediaType", item.mediaType.name()).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year));
                o.put("items", items);
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes(UTF8));
                } finally {
                    out.close();
                }
                state = LoadState.DONE;
            } catch (JSONException | RuntimeException e) {
                state = LoadState.FAILED;
                throw new IOException("playlist could not be written", e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        /**
         * Only reading or writing counts as running; PENDING, DONE, FAILED and CANCELLED do not.
         */
        public boolean isRunning() {
            return state == LoadState.READING || state == LoadState.WRITING;
        }
    }
}
