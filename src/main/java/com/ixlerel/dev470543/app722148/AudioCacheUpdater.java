/*
 * Marks one key of an audio cache map file as downloaded and writes the file back on
 * IntentService's worker thread. It reports SAVED, CANCELLED or ERROR through local broadcasts
 * that carry the request's extras. A SET_DOWNLOADED intent needs non-empty AUDIO_CACHE_FILENAME,
 * KEY and PATH extras. The file is loaded into a new AudioCacheMap, the key gets its path,
 * availability and DOWNLOADED state, and the map is saved to the same file. On the main thread,
 * onStartCommand enters the foreground on Android O and later, and handles CANCEL by cancelling
 * the load or save signal held in cacheTask and stopping the service.
 */
package com.ixlerel.dev470543.app722148;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Holds the signal of whichever step is running, load first and then save; it is written on
     * the worker thread and cancelled from the main thread, hence volatile.
     */
    private volatile CancelSignal cacheTask;
    private boolean isForeground;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Both helpers copy the request's extras, such as KEY and PATH, so receivers can match a
     * result to its request; every call here passes a non-null intent.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.ixlerel.dev470543.app722148.AudioCacheUpdater.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(bcast);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.ixlerel.dev470543.app722148.AudioCacheUpdater.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(bcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // create channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            nm.createNotificationChannel(nc);
        }
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every path that has already broadcast leaves with break handled; failing one of the
        // inner checks falls through to the shared ERROR broadcast instead.
        handled:
        {
            if (intent != null) {
                final String action = intent.getAction();

                if ("com.ixlerel.dev470543.app722148.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                    final String mapFilename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.AUDIO_CACHE_FILENAME");
                    // Each of the three extras must be non-null and non-empty; for example, a
                    // request without PATH gets ERROR and the file is never read.
                    if (mapFilename != null && mapFilename.length() > 0) {
                        final String key = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.KEY");
                        if (key != null && key.length() > 0) {
                            final String path = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.PATH");
                            if (path != null && path.length() > 0) {
                                // handle action
                                AudioCacheMap map = new AudioCacheMap();

                                // load the existing map, if there is one
                                CancelSignal loadTask = cacheTask = new BasicCancelSignal();
                                try {
                                    // A FileNotFoundException lets the request go on with the
                                    // empty map, so the first key written creates the file; any
                                    // other IOException ends with ERROR. The FileNotFoundException
                                    // catch must come before the catch of its superclass
                                    // IOException, or Java rejects it as unreachable.
                                    map.load(this, mapFilename, loadTask);
                                    // The local reference is read, because onDestroy on the main
                                    // thread may clear the field while load runs.
                                    if (loadTask.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        // Cleared before leaving, so the signal of a finished load
                                        // does not stay in the field.
                                        cacheTask = null;
                                        break handled;
                                    }
                                    cacheTask = null;
                                } catch (FileNotFoundException e) {
                                    // no saved map yet
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    sendErrorBroadcast(intent);
                                    cacheTask = null;
                                    break handled;
                                }

                                // The key is updated on a map that already holds the file's other
                                // entries, so they are saved back together below.
                                map.setPath(key, path);
                                map.setAvailable(key, true);
                                map.setState(key, CacheItem.CacheState.DOWNLOADED);

                                if (mapFilename != null && mapFilename.length() > 0) {
                                    CancelSignal saveTask = cacheTask = new BasicCancelSignal();
                                    try {
                                        map.save(this, mapFilename, saveTask);
                                        // A save that returned but was cancelled is reported as
                                        // CANCELLED, not SAVED.
                                        if (saveTask.isCancelled()) {
                                            sendCancelledBroadcast(intent);
                                            break handled;
                                        } else {
                                            cacheTask = null;
                                            // send broadcast
                                            Intent bcast = new Intent();
                                            bcast.setAction("com.ixlerel.dev470543.app722148.AudioCacheUpdater.broadcast.SAVED");
                                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                            if (intent != null) {
                                                bcast.putExtras(intent.getExtras());
                                            }
                                            broadcastManager.sendBroadcast(bcast);
                                            break handled;
                                        }
                                    } catch (IOException e) {
                                        // An IOException from save falls out of the checks and
                                        // reaches the ERROR broadcast below.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Reached when an extra is missing or empty, or when save threw; load errors,
                    // cancels and successes have already broken out earlier.
                    sendErrorBroadcast(intent);
                } else if ("com.ixlerel.dev470543.app722148.AudioCacheUpdater.action.CANCEL".equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }

        // The foreground is dropped after every intent, including CANCEL and actions this service
        // does not handle.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // run in the foreground on Android O and later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                // On O and later this runs for every delivered intent, CANCEL included, which
                // leaves the foreground again just below.
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev470543.app722148.AudioCacheUpdater.action.CANCEL")) {
                if (cacheTask != null) {
                    // Cancels whichever step, load or save, the queued SET_DOWNLOADED request is
                    // running; that request then sends CANCELLED.
                    cacheTask.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so CANCEL arrives there too and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
