/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND rebuilds the shared current playlist with tracks from four string array resources.
 * SAVE writes the current playlist to a file. Each step stores its PlaylistStatus in a private
 * preference file, so the static isLoading, isExpanding and isSaving checks can read progress from
 * any context. Results go out as local broadcasts with filename, playlist ID or status extras.
 * CANCEL is handled in onStartCommand on the main thread, which flags the service and the active
 * loader or builder while onHandleIntent is still working.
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

public class Audioplayer_1588639699_46f8cebcfc_PlaylistManager extends IntentService {

	// Actions handled by this service
	public static final String ACTION_LOAD = "com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.action.LOAD",
			ACTION_EXPAND = "com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.action.EXPAND",
			ACTION_SAVE = "com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.action.SAVE",
			ACTION_CANCEL = "com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.action.CANCEL",
			
	// Broadcast intents sent by this service
			BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = "com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.ERROR",
			
			EXTRA_PLAYLIST_ID = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILENAME = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME",
			EXTRA_STATUS = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.STATUS",
			EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev470543.app722148.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

	// Preference file used to remember the status of the service
			PREFERENCE_FILE_NAME = "com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager",
			PREFERENCE_KEY_STATUS = "STATUS";
	
	/**
	 * Shared by every instance of the service and by callers through the static accessors. It is
	 * replaced only after a successful LOAD or EXPAND, and both EXPAND and SAVE read it as their
	 * source.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader that ran last, the reader during LOAD or the writer during SAVE, so a
	 * cancel reaches the current one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1588639699_46f8cebcfc_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super(Audioplayer_1588639699_46f8cebcfc_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
	 * Without this extra the handler would use one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1588639699_46f8cebcfc_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ name, but not the EXTRA_ names, which use
	 * a shorter prefix.
	 */
	public static String getNamePrefix() {
		return "com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.";
	}
	
	/**
	 * Returns null on every failure path. Status becomes STALE, NOT_FOUND or ERROR_LOADING (also
	 * when the loader reports failed), but stays LOADING when the loader reports cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		try {
			final long now = System.currentTimeMillis();

			this.loader.openFile(this, filename);

			// Failure is recorded before the cancel check, so a loader that is both failed and
			// cancelled still ends in ERROR_LOADING.
			if (this.loader.hasFailed())
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			if (this.loader.isCancelled() || this.loader.hasFailed())
				return playlist;

			// Example: a timestamp 3600000 ms before now with a max age of one day is fresh. A
			// negative diff means the timestamp lies in the future, which also counts as stale.
			final long diff = now - this.loader.timestamp;

			// A max age of 0 or less skips the check. Example: with a max age of 86400000 ms and a
			// timestamp 90000000 ms old, diff exceeds maxAge and the file is STALE.
			if (maxAge > 0) {
				if (diff < 0 || diff > maxAge) {
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}

			// Only reached for a file that passed the age check. FRESH is set after reading, so
			// isLoading stays true until the playlist has been read.
			playlist = this.loader.readPlaylist(this);

			this.setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist before onHandleIntent sets currentPlaylist and
            // sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException e) {
			// FileNotFoundException extends IOException, so it is caught first to report a missing
			// file as NOT_FOUND rather than ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Null or empty input fails at once with ERROR_SAVING and an error broadcast, which then may
	 * carry no filename. Otherwise the status moves from SAVING to SAVED or ERROR_SAVING, and a
	 * saved or error broadcast follows.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		// Replacing the loader makes this writer the target of CANCEL, while onDestroy leaves it
		// alone as long as the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);

		try {
			this.loader.writePlaylist(this, filename);

			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();

		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * The status extra is read when the broadcast is built, so each caller sets the failure status
	 * first, as every caller here does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();

		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Each change is written with commit, which stores it before returning, so readStatus in
	 * another component sees it at once.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatus(PREFERENCE_KEY_STATUS, this.status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

		if (prefs == null)
			return;

		final SharedPreferences.Editor editor = prefs.edit();

		if (editor == null)
			return;

		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFERENCE_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expansion all three
	 * checks report true.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every result broadcast is sent through this manager, so it has to exist before any
		// intent is handled.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is in progress, a pending or running loader is cancelled by setting its
		// state directly. An active builder is cancelled in every case, so an expansion stops when
		// the service is destroyed.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning()))
			this.builder.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * builder while an earlier intent is still being handled. The intent is still passed to super,
	 * and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.builder != null) {
					this.builder.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoading reports true for the whole load.
			this.setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, one day is used. createLoadIntent sets 0 instead.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// A missing or empty filename fails before any loader is created.
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			final Playlist playlist = this.loadPlaylist(filename, maxAge);

			// Loading counts as cancelled if the service, the loader or the builder was cancelled.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
			} else if (playlist != null) {
				// Notify receivers that the playlist has been loaded.
				if (playlist != null) {
					final Intent i = new Intent();

					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);

					// Set before the broadcast, so receivers that call getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = playlist;

					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					localBroadcastManager.sendBroadcast(i);
				}
			} else {
				// Notify receivers that the playlist has not been loaded.
				final Intent i = new Intent();

				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);

				// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
				// receivers can tell a stale file from a missing one.
				i.putExtra(EXTRA_STATUS, this.status.name());
				i.putExtra(EXTRA_FILENAME, filename);

				localBroadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);

			// The local copy keeps the source fixed even if setCurrentPlaylist is called during
			// the expansion.
			final Playlist sourcePlaylist = currentPlaylist;
			String playlistId = null;

			if (sourcePlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			
			playlistId = sourcePlaylist.id;

			// String array resource IDs holding the tracks to add to the playlist.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null one does not, and savePlaylist then fails
			// it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;

			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				final Resources resources = this.getResources();

				if (resources != null) {
					this.builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

					if (this.builder != null) {
						final String files[] = resources.getStringArray(filesResId),
								titles[] = resources.getStringArray(titlesResId),
								descriptions[] = resources.getStringArray(descriptionsResId),
								trackTypes[] = resources.getStringArray(trackTypesResId);

						// Metadata beyond the ID and title is copied from the source field by
						// field.
						this.builder.description = sourcePlaylist.description;
						this.builder.category = sourcePlaylist.category;
						this.builder.author = sourcePlaylist.author;
						this.builder.imageUrl = sourcePlaylist.imageUrl;

						expanded = this.builder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// A cancel that arrives while the builder works is caught here, before any result is
			// published or saved.
			if (this.builder != null && this.builder.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}

			if (expanded != null) {
				// AudioService is notified, currentPlaylist is replaced and the broadcast is sent
				// before any save, so a failed save leaves the expanded playlist in place.
				this.setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expanded);

				// Notify receivers that the playlist has been expanded.
				if (expanded != null) {
					final Intent i = new Intent();

					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = expanded;

					i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					
					localBroadcastManager.sendBroadcast(i);
				}

				if (saveAfterExpanding) {
					// The status then moves from EXPANDED to SAVING, and then to SAVED or
					// ERROR_SAVING.
					this.savePlaylist(expanded, filename);
				}
			} else {
				// Reached when nothing was built, including when getResources returned null.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
}
