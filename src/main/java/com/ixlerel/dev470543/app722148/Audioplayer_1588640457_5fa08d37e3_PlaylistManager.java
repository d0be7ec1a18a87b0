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

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the worker thread, while CANCEL is handled
 * at once in onStartCommand. Each status change is stored in shared preferences so that the static
 * isLoading/isSaving/isExpanding checks can read it without an instance.
 */
public class Audioplayer_1588640457_5fa08d37e3_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance; EXPAND and SAVE both start from whatever a
	 * previous LOAD or EXPAND left here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these and onStartCommand/onDestroy read them on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by a CANCEL request and checked on the worker thread between steps.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// This constructor is required, and calls the super IntentService(String) constructor with the name for a worker thread.
	public Audioplayer_1588640457_5fa08d37e3_PlaylistManager() {
		super(Audioplayer_1588640457_5fa08d37e3_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return "com.ixlerel.dev470543.app722148.Audioplayer_1588640457_5fa08d37e3.PlaylistManager.";
	}

	// Performs the actual playlist loading in the background
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		// Returns null when the file is missing, stale or unreadable, or when the loader is
		// cancelled or failed. A failed loader is ERROR_LOADING; a cancel leaves the status.
		Playlist playlist = null;

		// Load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			PlaylistStatus statusOnError;
			try {
				// Taken before opening the file, so age is measured from the start of this
				// request.
				long now = System.currentTimeMillis();

				loader.openFile(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A limit of 0 or less accepts any timestamp. Otherwise a future timestamp
					// (negative age) is stale. Example: limit 86,400,000 and a file 25 hours old
					// gives age 90,000,000, so STALE.
					if (maxAgeInMillis <= 0 ||
						(age >= 0 && age <= maxAgeInMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				return playlist;
			} catch (FileNotFoundException fne) {
				// Playlist file not found, handled by calling thread
				statusOnError = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				statusOnError = PlaylistStatus.ERROR_LOADING;
			}

			// Reached only through one of the two catch blocks above.
			setStatus(statusOnError);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {

				try {
					loader.writePlaylist(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME", filename);

					// Fire the intent
					broadcastManager.sendBroadcast(intent);
					// Skips the error path below, which is reached on bad arguments or an
					// IOException.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so the stored status is current before any following
		// broadcast is sent.
		persistStatus("STATUS", this.status);
	}
	private void broadcastError(String filename, String playlistId) {
		// Set the intent and its action
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");

		// Set the category to the intent
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends the status current at broadcast time, so callers must call setStatus before this.
		errorIntent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		// Fire the intent
		broadcastManager.sendBroadcast(errorIntent);
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev470543.app722148.Audioplayer_1588640457_5fa08d37e3.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored text is not a constant name, so renaming constants
			// breaks statuses already stored.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	private void persistStatus(String name, PlaylistStatus status) {
		// Open preferences
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev470543.app722148.Audioplayer_1588640457_5fa08d37e3.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Open editor
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Put new state for given name
				prefsEditor.putString(name, status.name());
				// Save stored state
				prefsEditor.commit();
			}
		}
	}

	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1588640457_5fa08d37e3_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME", filename);
		// 0 turns off the age check. Without this extra, LOAD defaults to one day.
		intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // No age limit
		return intent;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtain a local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel running loader
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Cancel playlist expander
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) {
			return;
		}

		// Gets data from the incoming Intent
		String action = workIntent.getAction();

		// Attempts to load a playlist
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			// Get file name
			String filename = workIntent.getStringExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME");
			long maxAgeInMillis = workIntent.getLongExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // Defaults to 1 day

			// Load the playlist
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

				// Loading completed or cancelled
				if (cancelled
						|| loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist == null) {
					// Broadcast error

					Intent errorIntent = new Intent();
					errorIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

					// Set the category to the intent
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
					errorIntent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.STATUS", status.name());
					errorIntent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME", filename);

					// Fire the intent
					broadcastManager.sendBroadcast(errorIntent);

				} else {
					// Broadcast playlist
					if (playlist != null) {

						// Set the intent and its action
						Intent intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");

						// Set the category to the intent
						intent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set current playlist
						setCurrentPlaylist(playlist);

						intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME", filename);
						intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						// Fire the intent
						broadcastManager.sendBroadcast(intent);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}

		// Attempts to expand the current playlist
		if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			Playlist sourcePlaylist = getCurrentPlaylist();
			if (sourcePlaylist != null) {

				String playlistId = sourcePlaylist.id;

				Resources resources = getResources();

				// Missing resource extras default to 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int filesResId = workIntent.getIntExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = workIntent.getIntExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = workIntent.getIntExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = workIntent.getIntExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = workIntent.getStringExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean shouldSavePlaylist = !"".equals(filename) && workIntent.getBooleanExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Expand the given playlist
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;

				} else if (sourcePlaylist != null && resources != null) {

					expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder builder = expander;
						builder.description = sourcePlaylist.description;
						builder.creationTimestamp = sourcePlaylist.creationTimestamp;
						builder.title = sourcePlaylist.title;
						builder.shuffleMode = sourcePlaylist.shuffleMode;
						playlist = builder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}

				// Expanding completed or cancelled
				if (expander != null && expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the built playlist, not the one it was expanded from.
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast expanded playlist
					if (playlist != null) {
						// Set the intent and its action
						Intent intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");

						// Set the category to the intent
						intent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set the current playlist
						setCurrentPlaylist(playlist);

						intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						// Fire the intent
						broadcastManager.sendBroadcast(intent);
					}

					// Save after expanding ?
					if (shouldSavePlaylist) {
						// A save replaces EXPANDED with SAVED or ERROR_SAVING as the stored
						// status.
						savePlaylist(playlist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}

		// Attempts to save the current playlist
		if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(getCurrentPlaylist(), workIntent.getStringExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME"));
		}
	}


	/**
	 * Handles cancel requests right away, before they are queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag a load or expansion that onHandleIntent is
		// running. The CANCEL intent is still queued afterwards, where no action branch matches
		// it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				// Unlike onDestroy, this cancels the loader even while saving.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
