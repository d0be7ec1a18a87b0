/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time. ACTION_CANCEL is handled earlier, in onStartCommand on the main thread. Every status
 * change goes through setStatus into a private SharedPreferences file, so the static isLoading,
 * isExpanding and isSaving checks can read progress from any ContextWrapper. Loaded and expanded
 * playlists are stored in the static currentPlaylist, and EXPAND and SAVE read them from there, so
 * a LOAD or setCurrentPlaylist must come first. Results go out as local broadcasts, and
 * AudioService is told of each playlist that is loaded or expanded.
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

public class Audioplayer_1588638081_7f3fe1fa09_PlaylistManager extends IntentService {
	
	
	/**
	 * Action and broadcast names share the prefix returned by getActionPrefix; the EXTRA_ keys
	 * below use a different, shorter prefix.
	 */
	public static final String ACTION_LOAD                  = "com.ixlerel.dev470543.app722148.Audioplayer_1588638081_7f3fe1fa09.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND                = "com.ixlerel.dev470543.app722148.Audioplayer_1588638081_7f3fe1fa09.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE                  = "com.ixlerel.dev470543.app722148.Audioplayer_1588638081_7f3fe1fa09.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL                = "com.ixlerel.dev470543.app722148.Audioplayer_1588638081_7f3fe1fa09.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED    = "com.ixlerel.dev470543.app722148.Audioplayer_1588638081_7f3fe1fa09.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.ixlerel.dev470543.app722148.Audioplayer_1588638081_7f3fe1fa09.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.ixlerel.dev470543.app722148.Audioplayer_1588638081_7f3fe1fa09.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED     = "com.ixlerel.dev470543.app722148.Audioplayer_1588638081_7f3fe1fa09.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR              = "com.ixlerel.dev470543.app722148.Audioplayer_1588638081_7f3fe1fa09.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME               = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID           = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID          = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID            = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                 = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS      = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static, so it outlives each service instance; set by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist, and read by the EXPAND and SAVE branches.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader     loader;
	private volatile Playlist.PlaylistBuilder    expander;
	private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only when ACTION_CANCEL arrives and never cleared, so it affects every later intent
	 * handled by this instance.
	 */
	private volatile boolean            cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1588638081_7f3fe1fa09_PlaylistManager() {
		super("Audioplayer_1588638081_7f3fe1fa09_PlaylistManager");
	}
	

	public static String getActionPrefix() {
		return    "com.ixlerel.dev470543.app722148.Audioplayer_1588638081_7f3fe1fa09.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day default
	 * read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1588638081_7f3fe1fa09_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}


	/**
	 * Returns UNKNOWN when nothing has been written yet; the stored string comes from writeStatus
	 * as an enum name(), which valueOf turns back into a status, and both methods must use the
	 * same preferences file name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.ixlerel.dev470543.app722148.Audioplayer_1588638081_7f3fe1fa09.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * The broadcast manager is created here because onCreate runs before any onHandleIntent call
	 * that broadcasts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * During SAVING the loader field holds the writer from savePlaylist and is left alone so the
	 * file write finishes; otherwise a pending or running load is marked cancelled. A running
	 * expansion is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the file is read, so isLoading reports true for the whole
			// read.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			// A null or empty filename ends with ERROR_LOADING and an error broadcast; a null
			// filename is left out of that broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Any cancel signal wins over the result, even one from an expander left by an
				// earlier EXPAND on this instance. For example, a cancel during openFile makes
				// loadPlaylist return null, and this branch then reports CANCELLED_LOADING.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				} else {
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = currentPlaylist;
			// Expansion works on whatever currentPlaylist holds; with none loaded it reports
			// ERROR_EXPANDING with neither a filename nor a playlist id.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			} else {
				String playlistId = playlist.id;
				
				// All four array resource ids must be supplied; a missing one reads as 0, and
				// getStringArray cannot resolve that id.
				int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				
				// Saving needs the flag and a non-empty filename; a null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				boolean save =
					(! "".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expanded;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expanded = null;
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The builder is kept in the expander field so that onStartCommand and
						// onDestroy can cancel it while addTracks is running.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// carry the playlist's details over to the expanded playlist
							Playlist.PlaylistBuilder builder = expander;
							builder.description = playlist.description;
							builder.category = playlist.category;
							builder.author = playlist.author;
							builder.imageUrl = playlist.imageUrl;
							expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
				}
				
				// A cancel during the build throws away the expanded playlist and reports
				// CANCELLED_EXPANDING with the original playlist id.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				} else {
					if (expanded != null) {
						// EXPANDED is stored before the broadcast; an optional save that follows
						// then moves the status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also goes out
						// through the broadcast and currentPlaylist.
						AudioService.onPlaylistExpanded(expanded);
						broadcastPlaylistExpanded(expanded);
						
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVE writes out currentPlaylist; when that is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a load or build
	 * already running on the worker. The cancel intent is still handed to super and queued, but
	 * onHandleIntent matches no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
		&& (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			if (loader != null) {
				// The worker sees this state through loader.isCancelled in loadPlaylist and
				// onHandleIntent.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
				
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 *
	 * @param filename the file to load.
	 * @param maxAge the maximum age in milliseconds; 0 or less accepts any age.
	 * @return the loaded playlist or null, if it is stale or on error.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Age is the start time minus the file's timestamp. With maxAge at one day (86,400,000 ms)
		// and a file written two days ago, age is 172,800,000, so the status becomes STALE and
		// null is returned. A file timestamp in the future gives a negative age and is also STALE,
		// and a maxAge of 0 skips the check.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			long ts = System.currentTimeMillis();
			
			// FileNotFoundException from here maps to NOT_FOUND, and any other IOException maps to
			// ERROR_LOADING; the subclass must be caught first.
			loader.openFile(this, filename);

			// A cancelled load leaves the status unchanged and returns null; a failed one is
			// ERROR_LOADING.
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if ( ! loader.isCancelled() && ! loader.hasFailed() ) {
				long age = ts - loader.timestamp;
				
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent broadcasts it and sets
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	//
	//   Saving a playlist.
	//
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Saves the specified playlist to the given file.
	 * <br>
	 * Called by the instance's worker thread.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Reuses the loader field for the writer, so onDestroy's SAVING check keeps this write
		// from being cancelled.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.writePlaylist(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	

	/**
	 * commit() writes synchronously, so readStatus in any component sees the new status as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", status);
	}


	/**
	 * currentPlaylist is set before the broadcast is sent, so receivers that call
	 * getCurrentPlaylist get the new playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist result) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		setCurrentPlaylist(result);
		
		i.putExtra(EXTRA_FILENAME, filename);
		
		i.putExtra(EXTRA_PLAYLIST_ID, result.id);
		
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Replaces currentPlaylist with the expanded playlist before telling receivers its id.
	 */
	private void broadcastPlaylistExpanded(Playlist result) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		setCurrentPlaylist(result);
		
		i.putExtra(EXTRA_PLAYLIST_ID, result.id);
		
		broadcastManager.sendBroadcast(i);
	}


	/**
	 * Broadcasts that the playlist was saved.
	 * <br>
	 * Called by the instance's worker thread.
	 * 
	 * @param filename the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Must use the same preferences file name as readStatus, or the static status checks will read
	 * stale values.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
			"com.ixlerel.dev470543.app722148.Audioplayer_1588638081_7f3fe1fa09.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error notification.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(i);
	}

}
