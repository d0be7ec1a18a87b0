/*
 * Handles load requests in the background, one after another. A request without a file name fails
 * at once; otherwise a fresh map of AudioCacheService.getDefaultSize() entries is filled from the
 * file and, unless the load was cancelled, registered with AudioCacheService under that name. The
 * outcome becomes the suffix of a local broadcast action that echoes the request's extras back.
 * cacheTask links the running load to onDestroy, so tearing the service down cancels it.
 */
package com.ixlerel.dev470543.app722148;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map file named by the FILENAME extra, one request at a time on the worker
 * thread, and registers the map under that name with AudioCacheService. It reports the outcome as
 * a local LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private CancelSignal cacheTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running on the worker thread stops early once the service is torn down.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FILENAME");
        // Stays ERROR for a missing or empty file name and for any read or parse failure other
        // than a missing file.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            CancelSignal task = new BasicCancelSignal();
            cacheTask = task;
            // A new map is filled rather than the registered one, so a failed or cancelled load
            // leaves the map in use untouched.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
            try {
                map.load(this, filename, task);
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cacheTask = null;
        }
        Intent bcast = new Intent();
        bcast.setAction("com.ixlerel.dev470543.app722148.AudioCacheLoader.broadcast." + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the request's extras lets a receiver match the reply to its request, for example
        // by the FILENAME extra.
        if (intent.getExtras() != null)
            bcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(bcast);
    }
}
