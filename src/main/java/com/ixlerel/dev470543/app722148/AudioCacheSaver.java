/*
 * Saves an audio cache map to a file on IntentService's worker thread and reports the outcome
 * through local broadcasts. onStartCommand runs on the main thread for each start intent. On
 * Android O and later it puts the service in the foreground with a low-importance notification. A
 * CANCEL action cancels the running save's signal and stops the service. Each intent is then
 * queued for onHandleIntent, which looks up the map by the FILENAME extra, saves it with a fresh
 * cancel signal, and sends SAVED, CANCELLED or ERROR carrying the request's extras.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater declares the same channel id and notification id, so both services post
     * under one channel and one notification id.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Set on the worker thread in onHandleIntent and cancelled from the main thread in
     * onStartCommand and onDestroy; volatile makes each new signal visible across those threads.
     */
    private volatile CancelSignal cacheTask;
    private boolean isForeground;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        // This lets a save still running on the worker thread stop early once the service is torn
        // down; the worker keeps its own reference to the signal.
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
        // CANCEL was handled in onStartCommand; it is no save request.
        if ("com.ixlerel.dev470543.app722148.AudioCacheSaver.action.CANCEL".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.FILENAME");
        // The map is looked up through AudioCacheService by file name; a null result ends the
        // request with the ERROR broadcast below.
        AudioCacheMap map = AudioCacheService.getMap(filename);

        // The success and cancel paths leave with break handled, so the ERROR broadcast at the end
        // of the block runs only for a null map, a null or empty filename, or an IOException from
        // save.
        handled:
        {
            if (map != null && filename != null && filename.length() > 0) {
                // The same signal sits in the field, where CANCEL or onDestroy can cancel it while
                // save runs.
                CancelSignal saveTask = cacheTask = new BasicCancelSignal();
                try {
                    map.save(this, filename, saveTask);

                    // send broadcast
                    Intent bcast;
                    // save returning without an exception does not mean it finished; the signal
                    // decides between CANCELLED and SAVED.
                    if (saveTask.isCancelled()) {
                        bcast = new Intent();
                        bcast.setAction("com.ixlerel.dev470543.app722148.AudioCacheSaver.broadcast.CANCELLED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            // Copying the request's extras, FILENAME among them, lets receivers
                            // tell which save the result belongs to.
                            bcast.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(bcast);
                    } else {
                        bcast = new Intent();
                        bcast.setAction("com.ixlerel.dev470543.app722148.AudioCacheSaver.broadcast.SAVED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            bcast.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(bcast);
                    }
                    break handled;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // send broadcast
            final Intent bcast = new Intent();
            bcast.setAction("com.ixlerel.dev470543.app722148.AudioCacheSaver.broadcast.ERROR");
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                bcast.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(bcast);
        }

        // The foreground is left after each intent, whatever its outcome; onStartCommand enters it
        // again for the next one.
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
                // On O and later this happens for every delivered intent, even CANCEL, which
                // leaves the foreground again just below.
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev470543.app722148.AudioCacheSaver.action.CANCEL")) {
                if (cacheTask != null) {
                    // Only the save currently running holds this signal; cancelling it makes that
                    // save report CANCELLED.
                    cacheTask.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so CANCEL reaches it too and is
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
