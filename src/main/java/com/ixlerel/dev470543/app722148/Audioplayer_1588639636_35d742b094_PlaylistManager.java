/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers through local broadcasts. Each step records a
 * PlaylistStatus twice: in a volatile field, and in private shared preferences so that static
 * helpers such as isLoading can answer from any component. The last playlist that was loaded or
 * expanded is kept in a static field, and the expand and save actions read it, so a load or
 * setCurrentPlaylist must come before them. A cancel intent is caught in onStartCommand, ahead of
 * the queue, and flags the running loader or builder.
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

public class Audioplayer_1588639636_35d742b094_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix through ACTION_BASE and BC_BASE; extra
     * keys use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev470543.app722148.Audioplayer_1588639636_35d742b094.PlaylistManager.";

    public static final String EXTRA_PREFIX = "com.ixlerel.dev470543.app722148.PlaylistManager.";

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the status last set by this instance; broadcastError and the not-loaded broadcast
     * read it, while other components read the persisted copy. It is volatile because onDestroy
     * reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent in onStartCommand and checked by the load and expand paths; no
     * shown code resets it.
     */
    private volatile boolean cancelled;

    /**
     * The loader in use, kept so the main thread can mark it cancelled from onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The builder used by the expand action, kept for the same main-thread cancellation as the
     * loader.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Shared across service instances and static callers. It is written on each successful load or
     * expand and by setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    private static final String PREFS_NAME = "com.ixlerel.dev470543.app722148.Audioplayer_1588639636_35d742b094.PlaylistManager";
    
    private static final String SP_KEY_STATUS = "STATUS";

    private static final String ACTION_BASE = ACTION_PREFIX + "action.";

    private static final String BC_BASE = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_LOAD =
            ACTION_BASE + "LOAD";

    public static final String ACTION_EXPAND =
        ACTION_BASE + "EXPAND";

    public static final String ACTION_SAVE =
        ACTION_BASE + "SAVE";

    public static final String ACTION_CANCEL =
        ACTION_BASE + "CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String BC_PLAYLIST_LOADED =
            BC_BASE + "PLAYLIST_LOADED";

    public static final String BC_PLAYLIST_EXPANDED =
        BC_BASE + "PLAYLIST_EXPANDED";

    public static final String BC_PLAYLIST_NOT_LOADED =
            BC_BASE + "PLAYLIST_NOT_LOADED";

    public static final String BC_PLAYLIST_SAVED =
        BC_BASE + "PLAYLIST_SAVED";

    public static final String BC_ERROR =
        BC_BASE + "ERROR";

    public Audioplayer_1588639636_35d742b094_PlaylistManager() {
        super("Audioplayer_1588639636_35d742b094_PlaylistManager");
    }

    /**
     * Builds an explicit load intent. The max age of 0 makes loadPlaylist accept a saved playlist
     * of any age, whereas an intent without this extra is limited to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, 
    			context, Audioplayer_1588639636_35d742b094_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
        		0L);

        return intent;
    }
    
    /**
     * Returns null when the file is missing, too old, unreadable, or the loader ends cancelled or
     * failed. A failed loader is ERROR_LOADING; after a cancel the status is left as the caller
     * set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.openFile(this,
                        filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a playlist saved at 10,000 ms and read at 15,000 ms has an age of
                    // 5,000. That is FRESH under the one-day default but STALE with a 3,000 ms
                    // limit. A timestamp later than now gives a negative age, which is STALE
                    // unless the limit is non-positive.
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts any saved playlist
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component with a context; EXPANDING also
     * counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it writes
     * through a loader wrapping the playlist. The status is set before each broadcast because
     * broadcastError reports the current status field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writePlaylist(this, filename);

                    setStatus(PlaylistStatus.SAVED);

    				broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                	ok = false;
                }
            }
        }
        else {
        	ok = false;
        }

        if (!ok) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise it parses back with valueOf the
     * enum name written by persistStatus.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp =
            contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(SP_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Updates the field and the shared preferences together, so this instance and the static
     * queries agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        persistStatus(SP_KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends BC_ERROR with the current status name, which tells receivers which step failed; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BC_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onCreate runs before any intent is handled, and both the broadcast
        // helpers and onHandleIntent need it.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so a loader is marked cancelled only when not
        // saving; a pending or running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Runs on the IntentService worker thread, handling one intent at a time in arrival order.
    	Playlist playlist;
    	
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first, so isLoading reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a saved playlist older than one day is treated as STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancellation flags wins over a loaded playlist, which is
                    // then dropped with CANCELLED_LOADING.
                    if (cancelled || 
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // currentPlaylist is assigned before sending, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        Intent newIntent = new Intent();
                        newIntent.setAction(BC_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    else {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
                else {
                	// A null or empty filename skips the loader entirely.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Expansion starts from the current playlist, keeping its id, title, author,
            	// description and image URL, and takes its tracks from four string-array resources
            	// named by the extras.
            	Playlist seedPlaylist = currentPlaylist;

                if (seedPlaylist != null) {
                    String seedPlaylistId = seedPlaylist.id;

                    /* Look for files, titles, descriptions and track types resources */
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String targetFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null target filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    boolean saveAfterExpanding =
                            (!"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false));

                    playlist = null;

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seedPlaylist.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(seedPlaylist.id, seedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.title = seedPlaylist.title;
                                expander.author = seedPlaylist.author;
                                expander.description = seedPlaylist.description;
                                expander.imageUrl = seedPlaylist.imageUrl;

    	                        playlist = expander.addTracks(files, titles,
    	                        		descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder may have been cancelled from the main thread during addTracks or
                    // build, in which case the result is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seedPlaylistId);
                    }
                    else if (playlist != null) {
                    	// The order is status, AudioService, currentPlaylist, broadcast, then the
                    	// optional save, so the saved playlist is the one just broadcast.
                    	setStatus(PlaylistStatus.EXPANDED);

                    	AudioService.onPlaylistExpanded(playlist);

                        Intent newIntent = new Intent();
                        newIntent.setAction(BC_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, targetFilename);
                        }
                    }
                    else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, seedPlaylistId);
                    }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds; if none is set, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the service to stop, and onDestroy then repeats the cancellation
                // for any loader or builder still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
