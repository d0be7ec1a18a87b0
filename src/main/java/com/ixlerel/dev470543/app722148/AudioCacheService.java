/*
 * Keeps the AudioCacheMap of the cache file named by currentFilename in memory and hands disk and
 * network work to other services. AudioCacheSaver and AudioCacheLoader write and read cache files,
 * FileDownloader fetches audio, and AudioCacheUpdater records downloads that were started for a
 * cache file other than the current one. Requests arrive as start-command actions or as
 * CacheCallback calls on the bound service. Results come back as local broadcasts to four
 * receivers; these update the current map, clear the in-flight markers (savingFilename,
 * loadingFilename, pendingDownloads) and re-announce each result as an AudioCache broadcast. Maps
 * are shared by filename through a static registry. A change timestamp, compared with the time of
 * the last successful save, decides whether a save is due. A count of active downloads keeps a
 * progress notification in the foreground; when the count reaches zero the map is saved if it
 * changed and the notification is removed.
 */
package com.ixlerel.dev470543.app722148;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps a cache map of downloaded audio files, downloads new ones and
// persists the map through the saver, loader and updater services.
public class AudioCacheService extends Service implements CacheCallback {

    /**
     * Name of the SharedPreferences file that holds one "notfound_" + filename flag per cache
     * file. markNotFound sets these flags and loadCache reads them.
     */
    static final String PREFS_NAME = "AudioCacheService";

    /**
     * Name of the cache file that currentMap belongs to. An empty value means no file has been
     * selected yet, and switchCache then adopts the first requested file directly, merging into
     * it.
     */
    private String currentFilename = "";
    /**
     * A cache file waiting to be loaded. When a save reports saved, cancelled or error, the saver
     * receiver starts the loader for it and clears it. startLoader and the loader receiver also
     * clear it once that same name is being loaded or has loaded.
     */
    private String pendingFilename = "";
    /**
     * File name of the save in flight. startSaver uses it to refuse a repeat request for the same
     * name, and the saver receiver ignores broadcasts for any other name. It is empty while no
     * save is running; it is null only until onCreate sets it.
     */
    private String savingFilename;
    /**
     * File name of the load in flight. startLoader uses it to refuse a repeat request, and the
     * cancel and error branches of the loader receiver act only on a matching name.
     */
    private String loadingFilename;

    /**
     * In-process broadcast hub. It carries both the worker services' results into the receivers
     * and this service's own AudioCache broadcasts out to listeners.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs of downloads this service is tracking. Each removal sets the field to null once the set
     * is empty, so every reader goes through isPending or checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Receives each status change after it has been broadcast, when set.
     */
    private CacheCallback.StatusListener listener;
    /**
     * Set to saveRequestTime only when a save succeeds. hasUnsavedChanges compares it against
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Raised on every item status change, on a merge and on a load. Example: a change at 1000 ms,
     * a save requested at 1500 and another change at 1700 leave lastSaveTime at 1500 after the
     * save, so 1700 > 1500 still counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Time the running save was requested. It is copied into lastSaveTime when that save reports
     * success.
     */
    private long saveRequestTime;
    /**
     * Number of outstanding foreground holds. Each download call that passes the pending check
     * adds one; each finish, cancel, error or early return removes one. decreaseActiveCount clamps
     * the value at zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so every progress update rebuilds the same notification under the
     * same id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Process-wide map from cache filename to AudioCacheMap. It is static, so entries outlive a
     * destroyed service instance. It is created lazily as a ConcurrentHashMap by registerMap, and
     * getMap and removeMap treat a null registry as empty.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Size passed to every AudioCacheMap this service constructs.
     */
    static int getDefaultSize() { return 1024; }

    /**
     * Turns a map's delete result into a DELETED broadcast on success, or into an ERROR broadcast
     * carrying the key and the unable_to_delete_file message. Every map made current here gets
     * this listener.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            // result is true when the file was removed.
            if (result)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,path));
        }
    };

    /**
     * Built with the instance. onCreate replaces it again if it is null or the shared EMPTY map.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultSize(), mapListener);

    /**
     * Hands bound clients a binder that wraps this service, which is how callers reach the
     * CacheCallback methods. A new binder is made for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. On older systems the channel id given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one used in getNotificationBuilder, or
            // the download notification would post to a missing channel on API 26 and later.
            NotificationChannel notificationChannel = new
                    NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Progress is hidden on the lock screen, and the channel shows no badge, light or
            // vibration, matching IMPORTANCE_LOW.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Guarantees a usable map before any request arrives, even if the field was cleared or set
        // to the shared EMPTY map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(getDefaultSize(), mapListener);
        // Without this listener, status changes on the map would not raise lastChangeTime, so
        // saveCurrent would skip them.
        currentMap.statusListener = statusListener;
        // Each receiver is registered at most once, guarded by its null check. onDestroy
        // unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixlerel.dev470543.app722148.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixlerel.dev470543.app722148.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixlerel.dev470543.app722148.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixlerel.dev470543.app722148.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixlerel.dev470543.app722148.FileDownloader.broadcast.ERROR");
            // An intent filter that lists a category still matches broadcasts that carry no
            // category, so the DEFAULT category here does not exclude plain broadcasts.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev470543.app722148.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlerel.dev470543.app722148.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlerel.dev470543.app722148.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Starts with no save in flight, so the first startSaver call for any name goes ahead.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev470543.app722148.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlerel.dev470543.app722148.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlerel.dev470543.app722148.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlerel.dev470543.app722148.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Starts with no load in flight, so the first startLoader call for any name goes
            // ahead.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev470543.app722148.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlerel.dev470543.app722148.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlerel.dev470543.app722148.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Dispatches on the intent action; an action that matches none of the branches is ignored.
     * START_NOT_STICKY means that if the process is killed, the system does not restart the
     * service just to redeliver a command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev470543.app722148.AudioCache.action.START")) {
            // Nothing to do.
        }
        else
        if (action.equals("com.ixlerel.dev470543.app722148.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean saveIfChanged = intent.getBooleanExtra("com.ixlerel.dev470543.app722148.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is later than
            // lastSaveTime. Without it the map is written unconditionally.
            if (!saveIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else
        if (action.equals("com.ixlerel.dev470543.app722148.AudioCache.action.LOAD_CACHE")) {
            // The same fallback to currentFilename applies here; startLoader drops empty names and
            // repeats of the load already in flight.
            String filename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoader(filename);
        }
        else
        if (action.equals("com.ixlerel.dev470543.app722148.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else
        if (action.equals("com.ixlerel.dev470543.app722148.AudioCache.action.DOWNLOAD")) {
            // download() receives the extras unchanged. A missing OVERWRITE or AUTOPLAY flag
            // counts as false, and a missing AUTOPLAY_INTENT is null.
            String from_uri = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev470543.app722148.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev470543.app722148.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev470543.app722148.extra.AUTOPLAY_INTENT");
            download(from_uri, overwrite, autoplay, autoplayIntent);
        }
        else
        if (action.equals("com.ixlerel.dev470543.app722148.AudioCache.action.DELETE")) {
            // The key for a delete is the same source URI that download stored the file under.
            String from_uri = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI");
            deleteCached(from_uri);
        }
        // Every action, including the no-op START and SET_ITEM, returns the same restart policy.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, instead of onBind, when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before saveCurrent. Clearing savingFilename first lets startSaver
     * issue the final save even if an earlier save for the same file had not reported back; that
     * save's result reaches no receiver of this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        // The map stays reachable through the static registry, so its listeners are detached to
        // stop it calling back into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Reacts to the outcome of the save named by savingFilename; broadcasts for any other file
     * name are ignored. Every outcome frees the save slot and then starts any pending load, so a
     * load requested during a save runs only after the file has been written.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev470543.app722148.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, to the time the save was asked
                    // for, so changes made while it ran still count as unsaved. Cancel and error
                    // leave the changes counted as unsaved, so a later saveCurrent tries again.
                    lastSaveTime = saveRequestTime;
                    // Listeners learn of the save only after lastSaveTime has moved.
                    broadcastSaved(filename);
                    savingFilename = "";
                    // The pending load starts once the save slot is free.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else
            if ("com.ixlerel.dev470543.app722148.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else
            if ("com.ixlerel.dev470543.app722148.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE (started by loadCache), another
     * cache file's map is folded into the current one and that file is removed. Without it, a load
     * of the current file makes the loaded map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev470543.app722148.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FILENAME");
                // A LOADED broadcast without a file name is dropped.
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev470543.app722148.extra.MERGE_AND_DELETE",false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the shared registry by its file name.
                            // If nothing is registered under that name, no merge happens and no
                            // broadcast is sent.
                            AudioCacheMap cacheMap = getMap(filename);
                            if (cacheMap != null) {
                                // The merged map becomes current, so it needs this service's
                                // delete and status listeners.
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = statusListener;
                                // Merge change(s) to the new cache then switch to it
                                if (cacheMap != currentMap && currentMap != null) {
                                    // mergeFrom is called on the loaded map with the in-memory
                                    // current map as its argument, before the loaded map replaces
                                    // currentMap.
                                    cacheMap.mergeFrom(currentMap);
                                }
                                currentMap = cacheMap;
                                // The merged map is registered under the current file name, not
                                // the loaded one, so the next save writes it to the current file.
                                registerMap(currentFilename, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged-in cache file is deleted in
                                // the background.
                                File deleteFile = getFileStreamPath(filename);
                                String path = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // No action needed after the delete.
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flags the merged file, so a later loadCache for the same name
                                // skips the loader even though the file is gone.
                                markNotFound(AudioCacheService.this, filename);
                                // Drops the registry entry for the absorbed file name. The map
                                // object itself stays registered under currentFilename.
                                if (filename.length() > 0)
                                    removeMap(filename);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Counts the merge as a change, so the next saveCurrent writes the
                            // combined map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    if (filename.equals(currentFilename)) {
                        // Select a loaded filename to be the current file
                        selectFilename(filename, true);
                        // The pending load is done, so the saver receiver must not start it again.
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        // Marks the map changed, so a later saveCurrent writes it even if nothing
                        // else changes.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Frees the load slot, so a later startLoader for the same name is not
                        // refused.
                        loadingFilename = "";
                    }
                }
            }
            else
            if ("com.ixlerel.dev470543.app722148.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FILENAME");
                // Only the load in flight is reported as cancelled; merge loads never set
                // loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else
            if ("com.ixlerel.dev470543.app722148.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev470543.app722148.extra.MERGE_AND_DELETE",false);
                // For a merge load, a missing file is only flagged so loadCache will not ask for
                // it again; nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                if (filename != null && filename.equals(loadingFilename)) {
                    // A missing current file surfaces as the generic ERROR broadcast.
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else
            if ("com.ixlerel.dev470543.app722148.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev470543.app722148.extra.MERGE_AND_DELETE",false);
                // Errors from merge loads are dropped; only the tracked load is reported and its
                // slot freed.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Follows FileDownloader broadcasts. AUDIO_CACHE_FILENAME names the cache file that was
     * current when the download started. Events for that file, or for URIs the current map already
     * caches, update the current map; a finished download for another file is handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.AUDIO_CACHE_FILENAME");
            // isCaching is true only when the download belongs to the cache file that is still
            // current, so it is false after a switchCache.
            boolean isCaching = (filename != null && filename.equals(currentFilename));
            if ("com.ixlerel.dev470543.app722148.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    // DOWNLOADING can arrive for a download this service did not queue itself, so
                    // the URI is added to the pending set here as well; the set ignores
                    // duplicates.
                    if (isCaching || currentMap.isCached(from_uri)) {
                        final String to_path = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.TO_PATH");
                        currentMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
                        addPending(from_uri);
                        broadcastDownloading(from_uri, to_path);
                    }
                }
            }
            // This branch is a separate if, not an else, so a DOWNLOADING action falls through its
            // test harmlessly before the else chain below.
            if ("com.ixlerel.dev470543.app722148.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    // Downloaded files are pinned and marked DOWNLOADED in the current map.
                    if (isCaching || currentMap.isCached(from_uri)) {
                        final String to_path = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.TO_PATH");
                        currentMap.setPinned(from_uri, true);
                        currentMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires only when the downloader echoes AUTOPLAY back, and only
                        // once the file is complete.
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev470543.app722148.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev470543.app722148.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A CanceledException means the PendingIntent is no longer valid,
                                // so playback is silently skipped.
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the URI is removed, because after removal isPending
                        // would be false and the active count would never drop.
                        boolean isActive = isCaching || isPending(from_uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // Only downloads that took a foreground hold release one, keeping
                        // activeDownloads matched to download calls.
                        if (isActive)
                            decreaseActiveCount();
                    }
                    // For a download started under another cache file, that file's record is
                    // updated by AudioCacheUpdater. Its SAVED broadcast later reaches
                    // AudioCacheUpdaterReceiver.
                    if (!isCaching) {
                        final String to_path = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.TO_PATH");
                        // All three values are required to address the record; without them the
                        // result for the other file is dropped.
                        if (filename != null && filename.length() > 0 &&
                            from_uri != null && from_uri.length() > 0 &&
                            to_path != null && to_path.length() > 0) {
                            // Record the download in the cache file it was started for
                            Intent updaterIntent = new Intent("com.ixlerel.dev470543.app722148.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first. These explicit extras are then added under the names
                            // the updater reads.
                            updaterIntent.putExtra("com.ixlerel.dev470543.app722148.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.ixlerel.dev470543.app722148.extra.KEY", from_uri);
                            updaterIntent.putExtra("com.ixlerel.dev470543.app722148.extra.PATH", to_path);
                            // ContextCompat uses startForegroundService on API 26 and later, where
                            // the started service must call startForeground promptly, and plain
                            // startService on older systems.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else
            if ("com.ixlerel.dev470543.app722148.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS is shown only for downloads that belong to the current cache.
                String from_uri = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCaching || currentMap.isCached(from_uri)) {
                        // Missing byte counts default to 0. setProgress takes ints, so both values
                        // are cast.
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev470543.app722148.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev470543.app722148.extra.TOTAL_BYTES", 0);

                        // Only the last path segment is shown. Example: "/data/x/cache/a.mp3"
                        // becomes "a.mp3"; a path with no '/' but with backslashes, such as
                        // "d\b.ogg", becomes "b.ogg"; a name with neither stays whole.
                        String path = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.TO_PATH");
                        if (path == null)
                            path = "";
                        else {
                            int index = path.lastIndexOf('/');
                            if (index < 0)
                                index = path.lastIndexOf('\\');
                            if (index >= 0)
                                path = path.substring(index + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification
                        // itself shows the progress.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else
            if ("com.ixlerel.dev470543.app722148.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download is marked CANCELLED in the current map. The pending entry
                // and the foreground hold are released only when this service was tracking the
                // download.
                String from_uri = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    // A URI the current map does not hold, from a download for another cache file,
                    // is ignored here.
                    if (isCaching || currentMap.isCached(from_uri)) {
                        currentMap.setStatus(from_uri, CacheItem.CacheState.CANCELLED);
                        if (isCaching || isPending(from_uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            decreaseActiveCount();
                        }
                    }
                }
            }
            else
            if ("com.ixlerel.dev470543.app722148.FileDownloader.broadcast.ERROR".equals(action)) {
                // An error marks the item ERROR, then reports it with the downloader's message if
                // one was sent, or as the generic ERROR otherwise.
                String from_uri = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCaching || currentMap.isCached(from_uri)) {
                        currentMap.setStatus(from_uri, CacheItem.CacheState.ERROR);
                        String errmsg = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.ERROR_MESSAGE");
                        // The message is forwarded without the FILE extra, unlike
                        // broadcastErrorMessage.
                        if (errmsg != null && errmsg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev470543.app722148.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlerel.dev470543.app722148.extra.ERROR_MESSAGE", errmsg);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        // As with cancel, only tracked downloads release their foreground hold.
                        if (isCaching || isPending(from_uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            decreaseActiveCount();
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that were handed to AudioCacheUpdater. Autoplay is honored on SAVED,
     * DOWNLOADED is re-announced, and a tracked URI releases its pending entry and foreground
     * hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev470543.app722148.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get the item key and the file path.
                String key = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.KEY");
                // A SAVED broadcast with no key is dropped.
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.PATH");
                    // The updater echoes back the autoplay extras copied from the downloader
                    // broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev470543.app722148.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev470543.app722148.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only the pending bookkeeping and the
                    // count change depend on tracking.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        decreaseActiveCount();
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else
            if ("com.ixlerel.dev470543.app722148.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Get the item key and decrease the active downloads count.
                String key = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.KEY");
                // Untracked keys change nothing on cancel, so the active count is not decreased
                // twice.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    decreaseActiveCount();
                }
            }
            else
            if ("com.ixlerel.dev470543.app722148.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Get the item key and decrease the active downloads count.
                String key = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.KEY");
                // The same rule applies to updater errors: nothing is broadcast, and only a
                // tracked key releases its hold.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    decreaseActiveCount();
                }
            }
        }
    }

    /**
     * Each call adds one hold. Calling startForeground again with the same id replaces the
     * notification rather than adding a second one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Releases one hold. When the last hold is released, the map is saved if it changed and the
     * notification is removed.
     */
    private void decreaseActiveCount() {
        activeDownloads--;
        // The clamp stops extra release events from driving the count below zero, which would make
        // later downloads unable to bring it back to zero.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Public and static, so other code can publish a map under a file name. A null map removes the
     * entry, and an empty or null name is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            // The registry is created on first registration; until then lookups return null.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Removes the entry for a name; it does nothing when the name is empty or no registry exists.
     */
    private static void removeMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, an unknown name or a registry that was never created.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null)
                return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Records that a cache file is gone, so that loadCache skips it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes the flag asynchronously, but later reads from the same
                    // SharedPreferences object already see it.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFilename, so nothing is written while that name is empty.
     */
    private void saveCurrent() {
        // Save the current map only if it changed since the last save.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * Always writes the current map, even when the name given differs from currentFilename. That
     * lets SAVE_CACHE store the current map under another file name.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Requires a non-empty name and a map. Example: two SAVE_CACHE requests for "a" before the
     * first reports back start only one saver, because the second finds "a" in savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // No double-saves in a row for the same filename.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the target name before the saver starts.
                registerMap(filename, cacheMap);
                intent.putExtra("com.ixlerel.dev470543.app722148.extra.FILENAME", filename);
                savingFilename = filename;
                // Taking the time here, rather than on completion, keeps changes made during the
                // save counted as unsaved.
                saveRequestTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a name unless it is empty or is already the load in flight. Its
     * result arrives in AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // No double-loads in a row for the same filename.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev470543.app722148.extra.FILENAME", filename);
                loadingFilename = filename;
                // Loads use plain startService, while saves and updates use
                // startForegroundService.
                startService(intent);
                // If the loading filename is the same as the pending filename, reset the pending filename.
                if (filename.equals(pendingFilename))
                    pendingFilename = "";
            }
        }
    }

    /**
     * Makes the named file current. A map already registered under that name is reused, optionally
     * absorbing the present map's items; otherwise a fresh empty map is registered and a load is
     * started. When that load reports LOADED for this name, the receiver calls back here with
     * allowMerge true, folding the changes made meanwhile into the map then registered.
     */
    private void selectFilename(String filename, boolean allowMerge) {
        // The registry may already hold the map from an earlier save, load or registerMap call.
        AudioCacheMap cacheMap = getMap(filename);
        if (cacheMap != null) {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = statusListener;
            // Merge change(s) to the new cache then switch to it
            if (allowMerge && currentMap != null && cacheMap != currentMap) {
                // Items added to the old current map are copied into the map being selected, so
                // nothing is lost when the file changes.
                cacheMap.mergeFrom(currentMap);
            }
            currentMap = cacheMap;
        }
        else {
            // Activate a new map by filename.
            currentMap = new AudioCacheMap(getDefaultSize(), mapListener);
            // The empty map needs the status listener so that changes made before the load
            // completes mark it unsaved.
            currentMap.statusListener = statusListener;
            // Registering before startLoader means a later getMap for this name finds a map even
            // while the load is still running.
            registerMap(filename, currentMap);
            // Begin loading the cache map into memory.
            startLoader(filename);
        }
        // Set last, so currentFilename names the file whose map is now current.
        currentFilename = filename;
    }

    /**
     * The map calls this on every item status change. It marks the cache unsaved, broadcasts
     * STATUS_CHANGE, then forwards the change to listener when one is set.
     */
    private CacheCallback.StatusListener statusListener = new CacheCallback.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Creates the set on first use; adding a URI that is already present changes nothing.
     */
    private void addPending(String from_uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(from_uri);
    }

    /**
     * Built lazily, because getString and getApplicationContext need the service to be attached to
     * its context.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing, silent after the first alert, and without a timestamp, so frequent progress
            // updates do not re-alert or reorder the notification.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /* Broadcasters */

    private void broadcastSaved(String filename) {
        // Each broadcaster below sends a local intent with the DEFAULT category, which matches
        // filters that list that category.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app722148.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a current-file load and after a merge; in both cases it carries the name of the
     * file that was loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app722148.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or load; FILENAME tells receivers which file the cancel refers to.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app722148.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error without a message; FILE is set to an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app722148.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to an item. FILE carries the item key, not a cache file name.
     */
    final void broadcastErrorMessage(String key, String errmsg) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app722148.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.ERROR_MESSAGE", errmsg);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String key, CacheItem.CacheState state) {
        // The state travels as its enum constant name, so receivers can rebuild it with
        // CacheState.valueOf.
        String status = state.name();
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app722148.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.STATUS", status);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the file already exists and overwrite is off; no download is started.
     */
    private void broadcastAlreadyInCache(String from_uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app722148.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI", from_uri);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Relays the downloader's DOWNLOADING event, with the target path, for an item in the current
     * cache.
     */
    private void broadcastDownloading(String from_uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app722148.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI", from_uri);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads recorded in the current map and for those recorded by
     * AudioCacheUpdater in another cache file.
     */
    final void broadcastDownloaded(String from_uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app722148.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI", from_uri);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after the file for a key has been deleted, either through a map's delete listener or
     * through deleteCached.
     */
    final void broadcastDeleted(String from_uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app722148.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI", from_uri);
        intent.putExtra("com.ixlerel.dev470543.app722148.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so with both times at 0 a new service reports no unsaved changes until
     * something changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Asks for another cache file to be merged into the current one. Names flagged as not found,
     * or equal to currentFilename, are skipped without starting the loader.
     */
    @Override
    public final void loadCache(String filename) {
        // The inner length test repeats this one and is always true when reached.
        if (filename.length() > 0) {
            boolean skip = false;
            if (filename.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // A missing flag reads as false, so files never marked are loaded.
                if (prefs != null)
                    skip = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!skip && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev470543.app722148.extra.FILENAME", filename);
                // This flag routes the result to the merge branch of AudioCacheLoaderReceiver,
                // which folds the file into the current map and then deletes it.
                intent.putExtra("com.ixlerel.dev470543.app722148.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Example: switching from "a" to "b" registers and saves a's map under "a", then selects "b"
     * without merging, so a's items stay in a's file. With no current file name, "b" is selected
     * with merging, so items gathered before any file was chosen end up in b's map.
     */
    @Override
    public final void switchCache(String filename) {
        // Save the current map before switching to the new one,
        // or select the new one directly when there is no current filename.
        if (filename.length() > 0) {
            if (currentMap != null) {
                // Switching to the file already current does nothing.
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Register any map changes.
                    registerMap(currentFilename, currentMap);
                    // saveFile is used rather than saveCurrent, so a's map is written even when
                    // hasUnsavedChanges is false.
                    saveFile(currentFilename);
                } else {
                    selectFilename(filename, true);
                    return;
                }
            }
            // Also reached when currentMap is null; no merge is attempted.
            selectFilename(filename, false);
        }
    }

    /**
     * False for a null URI and while no downloads are tracked.
     */
    final boolean isPending(String from_uri) {
        return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
    }

    /**
     * Starts or answers one download. A URI already pending returns true without taking another
     * hold. Every other path takes one foreground hold first and gives it back unless a download
     * was queued; a queued download keeps its hold until a downloader or updater broadcast for the
     * URI releases it. Example: a file already on disk raises the count to 1 and lowers it
     * straight back to 0, which saves the map if changed and removes the notification.
     */
    @Override
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(from_uri))
            return true;
        // The foreground notification is posted before any checks, so even an immediate answer
        // briefly shows it.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        if (currentMap != null && from_uri != null && from_uri.length() > 0) {
            // If the overwrite option is not true, check the map for an entry with the same link.
            if (!overwrite && currentMap.hasFile(from_uri)) {
                // The cached path is checked on disk, because an entry in the map alone does not
                // prove the file still exists.
                String to_path = currentMap.getFilePath(from_uri);
                File file = new File(to_path);
                if (file.exists()) {
                    // Mark this item as ready and return its path
                    currentMap.setStatus(from_uri, CacheItem.CacheState.READY);
                    // An existing file is marked READY in the map before ALREADY_IN_CACHE is
                    // broadcast, and then the hold is released.
                    broadcastAlreadyInCache(from_uri, to_path);
                    // Nothing will be downloaded, so the hold taken above is given back before
                    // returning.
                    decreaseActiveCount();
                    return true;
                }
            }
            // When CachePrefs refuses downloads, or the URI is empty, or there is no map, the
            // method falls through to release the hold and return false.
            if (CachePrefs.isDownloadAllowed()) {
                // The item is marked QUEUED until the downloader's DOWNLOADING broadcast moves it
                // on.
                currentMap.setStatus(from_uri, CacheItem.CacheState.QUEUED);
                // The cache directory is created if missing; mkdirs returns false when it already
                // exists, which is ignored.
                new File(currentMap.getDirectory()).mkdirs();
                // Assign a temporary path.
                currentMap.setTempPath(from_uri, currentMap.createTempPath(from_uri));
                // The temp path is set in the map before the intent is built, which then reads
                // getFilePath for the target.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI", from_uri);
                intent.putExtra("com.ixlerel.dev470543.app722148.extra.TO_PATH", currentMap.getFilePath(from_uri));
                intent.putExtra("com.ixlerel.dev470543.app722148.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev470543.app722148.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell whether the download still belongs to the
                // current file after a switchCache.
                intent.putExtra("com.ixlerel.dev470543.app722148.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ixlerel.dev470543.app722148.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.ixlerel.dev470543.app722148.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The caller's overwrite flag only bypasses the already-cached check above; the
                // downloader is always sent false.
                intent.putExtra("com.ixlerel.dev470543.app722148.extra.OVERWRITE", false);
                // list of unacceptable mime types
                ArrayList<String> mime_types = new ArrayList<>();
                // A response with this MIME type is one the downloader is told to refuse.
                mime_types.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev470543.app722148.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
                startService(intent);
                // The URI is tracked so that its finish, cancel or error releases the foreground
                // hold.
                addPending(from_uri);
                return true;
            }
        }
        // Reached when nothing was queued, so the hold taken at the start is released.
        decreaseActiveCount();
        return false;
    }

    /**
     * Queues a plain download: no overwrite, no autoplay.
     */
    @Override
    public final boolean enqueueDownload(String from_uri) {
        return download(from_uri, false, false, null);
    }

    /**
     * Does nothing while there is no current map.
     */
    @Override
    public final void setItemSize(String from_uri, int fileSize) {
        if (currentMap != null)
            currentMap.setSize(from_uri,fileSize);
    }

    /**
     * Only status is passed on to the map; the int state argument is not used.
     */
    @Override
    public final void setItemState(String from_uri, int state, CacheItem.CacheState status) {
        if (currentMap != null)
            currentMap.setState(from_uri, status);
    }

    /**
     * Goes through the map, which calls statusListener for status changes; that marks the cache
     * unsaved and broadcasts the change.
     */
    @Override
    public final void setItemStatus(String from_uri, CacheItem.CacheState status) {
        if (currentMap != null)
            currentMap.setStatus(from_uri, status);
    }

    /**
     * Pinning is also set on the current map by FileDownloaderReceiver when a download finishes.
     */
    @Override
    public final void setItemPinned(String from_uri, boolean enable) {
        if (currentMap != null)
            currentMap.setPinned(from_uri, enable);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader later sends CANCELLED, which
     * marks the item and releases its hold.
     */
    @Override
    public final void cancelDownload(String from_uri) {
        if (currentMap != null && from_uri != null && from_uri.length() > 0) {
            CacheItem.CacheState status = currentMap.getStatus(from_uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.ixlerel.dev470543.app722148.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI", from_uri);
                cancelIntent.putExtra("com.ixlerel.dev470543.app722148.extra.TIMESTAMP", System.currentTimeMillis());
                // The cache file name lets the downloader's CANCELLED broadcast be matched against
                // the current file again.
                cancelIntent.putExtra("com.ixlerel.dev470543.app722148.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when downloads are allowed and the map has a file for the key, even if the
     * stored path is empty. Returns false otherwise. A file still on disk is deleted in the
     * background and reported when done; an entry whose file is already gone is unpinned and set
     * READY at once, with no broadcast.
     */
    @Override
    public final boolean deleteCached(final String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            // While downloads are refused, cached files are not deleted either.
            if (CachePrefs.isDownloadAllowed()) {
                if (currentMap.hasFile(key)) {
                    final String path = currentMap.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The map is captured at this point, so the callback acts on it even
                            // if currentMap changes before the delete finishes.
                            final AudioCacheMap map = currentMap;
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    // The map that held the file is updated, even after a switch
                                    // to another map or after the service is destroyed.
                                    if (result) {
                                        // Unpin the item and mark it ready
                                        map.setPinned(key, false);
                                        map.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            });
                            // The method returns before the delete finishes; the result arrives
                            // through the callback.
                            deleteTask.execute(path);
                        }
                        else {
                            // Unpin the item and mark it ready
                            currentMap.setPinned(key, false);
                            // The item is still marked READY, as after a successful delete, so the
                            // UI sees the same end state.
                            currentMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    @Override
    public final CacheItem getItem(final String key) {
        if (currentMap != null)
            return currentMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * False while there is no current map.
     */
    @Override
    public final boolean isItemCached(final String key) {
        if (currentMap != null)
            return currentMap.isCached(key);
        return false;
    }

    /**
     * hasFile is what download checks before skipping an existing file.
     */
    @Override
    public final boolean hasFile(String from_uri) {
        if (currentMap != null)
            return currentMap.hasFile(from_uri);
        return false;
    }

    /**
     * Returns an empty string, not null, when there is no current map.
     */
    @Override
    public final String getFilePath(String from_uri) {
        if (currentMap != null)
            return currentMap.getFilePath(from_uri);
        return "";
    }

    /**
     * The temp path is the one download assigned through setTempPath.
     */
    @Override
    public final String getTempPath(String from_uri) {
        if (currentMap != null)
            return currentMap.getTempPath(from_uri);
        return "";
    }

    /**
     * This directory is created by download before each download is queued.
     */
    @Override
    public final String getCacheDirectory() {
        if (currentMap != null)
            return currentMap.getDirectory();
        return "";
    }

    /**
     * The absolute path of a cached file from the path its CacheItem stores (relative to the
     * cache directory).
     */
    public final String getCachedFilePath(String path) {
        // The current map resolves the stored relative path against its cache directory.
        if (currentMap != null)
            return currentMap.resolvePath(path);
        // As with the other getters, there is no map to resolve against, so an empty string is
        // returned.
        return "";
    }
}
