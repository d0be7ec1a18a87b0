/*
 * An IntentService that loads, expands and saves playlists on its worker thread, saving each
 * status change to private SharedPreferences and announcing each outcome through
 * LocalBroadcastManager. onHandleIntent picks a path by action: load reads a file through
 * PlaylistLoader with an optional age check, expand rebuilds the current playlist from four
 * string-array resources through PlaylistBuilder and may then save it, and save writes the current
 * playlist to a file. The static currentPlaylist holds the last loaded or expanded playlist across
 * service instances. The static isLoading, isExpanding and isSaving helpers read the stored
 * status, so callers without the service instance can poll it. Cancel requests are handled in
 * onStartCommand on the main thread by flagging the active loader or expander, and the worker
 * checks those flags after each step.
 */
package com.ixlerel.dev470543.app722148;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588640050_6025e8b60f_PlaylistManager extends IntentService {

    /**
     * saveStatusPref and readStatus both use this preferences file, so the status can be read from
     * any ContextWrapper, even after the service instance is gone.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev470543.app722148.Audioplayer_1588640050_6025e8b60f.PlaylistManager";
    public static final String ACTION_PREFIX = "com.ixlerel.dev470543.app722148.Audioplayer_1588640050_6025e8b60f.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev470543.app722148.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String PREF_STATUS = "STATUS";

    /**
     * This one-day default applies only when a load intent has no EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final long DEFAULT_PL_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * This is volatile because the worker thread writes it and onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is set only in onStartCommand, on the main thread, and the worker thread reads it
     * between steps.
     */
    private volatile boolean cancelled;
    /**
     * Because this is static, the playlist outlives the service instance; load, expand and
     * setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * onStartCommand and onDestroy cancel through this field from the main thread, so it must
     * always refer to the loader of the current job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588640050_6025e8b60f_PlaylistManager() {
        super("Audioplayer_1588640050_6025e8b60f_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the stale check, because loadPlaylist only compares ages when
     * maxAgeMillis is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588640050_6025e8b60f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, read error, stale file, missing file or IOException. On cancel the
     * status is left unchanged, so it stays LOADING; hasFailed gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before the file is opened, so time spent opening it does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.openFile(this, filename);
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            // For example, a file stamped 2 days ago with the 1-day default gives an age of
            // 172,800,000 ms, which is over 86,400,000 ms, so the result is STALE. A timestamp in
            // the future gives a negative age and is also treated as stale.
            long plAge = now - loader.timestamp;
            if (maxAgeMillis > 0
                    && (plAge < 0 || plAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent stores it in currentPlaylist
            // and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename stops the save before any loader is made, and the error
        // broadcast carries ERROR_SAVING.
        if (null == playlist || null == filename
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced with one that wraps the playlist. While the status is
        // SAVING, onDestroy leaves this loader running, so the write can finish.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.writePlaylist(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * This keeps the field and the stored preference in step. The broadcast helpers read the
     * field, so each caller sets the status before it broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent statIntent = new Intent();
        statIntent.setAction(BROADCAST_SAVED);
        statIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null == settings) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (null == editor) {
            return;
        }
        editor.putString(key, value.name());
        // commit writes synchronously, so readStatus in another component sees the new status as
        // soon as setStatus returns. This call runs on the worker thread.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set just before the call, such as ERROR_SAVING or
        // CANCELLED_EXPANDING, so receivers can tell failures apart.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * An EXPANDING status also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (PlaylistStatus.LOADING == status) return true;
        if (PlaylistStatus.EXPANDING == status)
            return true;
        return false;
    }

    /**
     * An EXPANDING status also counts as saving, as it does in isLoading.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (PlaylistStatus.SAVING == status) return true;
        if (PlaylistStatus.EXPANDING == status)
            return true;
        return false;
    }

    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus dfltResult = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null == settings) {
            return dfltResult;
        }
        if (settings.contains(PREF_STATUS)) {
            // valueOf only accepts enum names; the values written by saveStatusPref are always
            // value.name().
            return PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return dfltResult;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the Local Broadcast Manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when it is not saving, so a write in progress is left to
        // finish when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading reports true as soon
            // as the job starts.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // For example, an intent from createLoadIntent carries 0, so no age check is made; an
            // intent without the extra uses DEFAULT_PL_MAX_AGE_MILLISECS.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PL_MAX_AGE_MILLISECS);
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);

                return;
            }
            // Loads a playlist.
            Playlist pl = loadPlaylist(filename, maxAge);
            // Abort if cancelled.
            if (cancelled
                    || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

                return;
            }
            if (pl != null) {
                // Send the PLAYLIST_LOADED event.
                if (null != pl) {
                    Intent statIntent = new Intent();
                    statIntent.setAction(BROADCAST_LOADED);
                    statIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load, so after a failed load it
                    // still holds the previous playlist.
                    currentPlaylist = pl;
                    statIntent.putExtra(EXTRA_FILENAME, filename);
                    statIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(statIntent);
                }
            } else {
                Intent statIntent = new Intent();
                statIntent.setAction(BROADCAST_NOT_LOADED);
                statIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                statIntent.putExtra(EXTRA_STATUS, status.name());
                statIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(statIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // orig is read once, so the expansion works on a fixed snapshot even if the static
            // field is replaced meanwhile.
            Playlist playlist = null, orig = currentPlaylist;
            if (null == orig) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

                return;
            }
            final String origPlaylistId = orig.id;
            // Each missing resource id extra falls back to 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename is excluded here. A null filename still reaches savePlaylist,
            // which reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                playlist = null;

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, orig.id);

                return;
            } else {
                if (orig != null) {
                    Resources r = getResources();
                    if (null == r) {
                        playlist = null;
                    } else {
                        // The builder starts from the original id and title, so the expanded
                        // playlist keeps the id that the broadcasts report.
                        expander = new Playlist.PlaylistBuilder(orig.id, orig.title);
                        if (null == expander) {
                            playlist = null;
                        } else {
                            // The four arrays are passed to addTracks as parallel lists, one entry
                            // per track.
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            // Metadata is copied from the original, so expanding only adds tracks.
                            expander.description = orig.description;
                            expander.imageUrl = orig.imageUrl;
                            expander.author = orig.author;
                            expander.link = orig.link;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // Abort if cancelled, else send the PLAYLIST_EXPANDED event.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, origPlaylistId);

                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                if (null != playlist) {
                    Intent statIntent = new Intent();
                    statIntent.setAction(BROADCAST_EXPANDED);
                    statIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only after AudioService has been notified.
                    currentPlaylist = playlist;
                    statIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(statIntent);
                }
                // Saving comes after the EXPANDED broadcast, so receivers get EXPANDED first, then
                // SAVED or ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, origPlaylistId);

            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker thread,
        // so a cancel takes effect during a job that is running rather than waiting in the queue.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel any ongoing loading or expanding.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop this service
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
