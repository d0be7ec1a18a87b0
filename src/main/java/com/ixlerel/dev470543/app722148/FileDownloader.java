/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras, then downloadFile works
 * out the target file, holds a Wi-Fi lock and hands the transfer to Downloader with a
 * ProgressTracker. onHandleIntent then broadcasts DOWNLOADED or CANCELLED, and failures go out as
 * ERROR. Cancel requests arrive through onStartCommand on the main thread, so the URI, timestamp
 * and cancelled flags are volatile: the main thread writes what the worker and the tracker read.
 * broadcastManager is set in onCreate and must exist before any broadcast.
 */
package com.ixlerel.dev470543.app722148;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

  /**
   * URI and timestamp of the request now being handled; onStartCommand checks each CANCEL against
   * them.
   */
  private volatile String currentUri;
  private volatile long requestTimestamp;
  /**
   * Set by a matching CANCEL or by onDestroy, and never set back to false in this class.
   */
  private volatile boolean cancelled;
  LocalBroadcastManager broadcastManager;
  /**
   * Replaced for each download, so a cancel reaches the tracker of the download that is running
   * now.
   */
  volatile ProgressTracker tracker;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Returns the downloaded file. If overwrite is false and the file already exists, it returns
   * that file. It returns null for a null argument or after an IOException, which is broadcast as
   * ERROR. When toPath is a directory the name is guessed from the URI, e.g. a directory plus a
   * URI ending in report.pdf gives that directory's report.pdf.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
    if (null == fromUri || null == toPath) {
      return null;
    }

    File file = new File(toPath);
    if (file.isDirectory()) {
      String filename = URLUtil.guessFileName(fromUri, null, null);
      if (null == filename) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      file = new File(file, filename);
    }

    // Returns before any network work and before the DOWNLOADING broadcast.
    if (!overwrite && file.exists())
      return file;

    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    try {
      if (null != wifiLock) {
        // Not reference-counted, so the single release in finally frees the lock.
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }

      // broadcast download initiated
      String toPathNormal = file.getAbsolutePath();
      Intent start = new Intent();
      start.setAction(BROADCAST_DOWNLOADING);
      start.addCategory(Intent.CATEGORY_DEFAULT);
      // The request's extras go in first, so the FROM_URI and absolute TO_PATH below replace the
      // caller's values.
      if (null != requestIntent) {
        start.putExtras(requestIntent.getExtras());
      }
      start.putExtra(EXTRA_FROM_URI, fromUri);
      start.putExtra(EXTRA_TO_PATH, toPathNormal);
      broadcastManager.sendBroadcast(start);

      // Keeps a copy of the request intent so each progress broadcast carries the request's
      // extras.
      tracker = new ProgressTracker(fromUri, new Intent(requestIntent));
      Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, tracker);

      return file;
    } catch (IOException e) {
      e.printStackTrace();
      broadcastError(fromUri, e.getMessage(), requestIntent);
      return null;
    } finally {
      // Runs on every exit path, including the IOException return.
      if (null != wifiLock && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }
  }

  private void broadcastCancelled(String uri, Intent intent) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_CANCELLED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    if (null != intent) {
      broadcast.putExtras(intent.getExtras());
    }
    broadcast.putExtra(EXTRA_FROM_URI, uri);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastError(String uri, String errorMessage, Intent intent) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    if (null != intent) {
      broadcast.putExtras(intent.getExtras());
    }
    broadcast.putExtra(EXTRA_FROM_URI, uri);
    broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Lets a download still running on the worker see that it has stopped; the tracker hands the
    // flag back on its next progress call.
    cancelled = true;
    if (null != tracker) {
      tracker.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A CANCEL was answered in onStartCommand; it names no download to run.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    currentUri = intent.getStringExtra(EXTRA_FROM_URI);
    requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // Overwrite defaults to true when the extra is absent.
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if (null == currentUri || null == toPath) {
      broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    File resultFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // Checked before the result, so a cancelled download reports CANCELLED and not DOWNLOADED,
    // even when a file was returned.
    if (cancelled) {
      broadcastCancelled(currentUri, intent);
      return;
    }

    if (null != resultFile) {
      // broadcast download finished
      String toPathNormal = resultFile.getAbsolutePath();
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_DOWNLOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      if (null != intent) {
        broadcast.putExtras(intent.getExtras());
      }
      broadcast.putExtra(EXTRA_FROM_URI, currentUri);
      broadcast.putExtra(EXTRA_TO_PATH, toPathNormal);
      broadcastManager.sendBroadcast(broadcast);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent) {
      String action = intent.getAction();
      if (null != action && action.equals(ACTION_CANCEL)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        // A zero on either side skips the check. Otherwise the cancel must not be older than the
        // request: a cancel at 200 against a request at 150 passes, while a cancel at 100 is
        // ignored.
        boolean timestampOk = timestamp == 0L || requestTimestamp == 0L || timestamp >= requestTimestamp;
        // A null URI cancels whatever is running; an empty URI never matches.
        if (null == uri || (uri.length() > 0 && uri.equals(currentUri) && timestampOk)) {
          cancelled = true;
          if (null != tracker) {
            tracker.cancelled = true;
          }
          broadcastCancelled(currentUri, intent);
          stopSelf();
        }
      }
    }
    // The CANCEL intent is still queued here, which is why onHandleIntent returns early for it.
    return super.onStartCommand(intent, flags, startId);
  }

  private static final String ACTION_CANCEL = "com.ixlerel.dev470543.app722148.FileDownloader.action.CANCEL";
  private static final String EXTRA_FROM_URI = "com.ixlerel.dev470543.app722148.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.ixlerel.dev470543.app722148.extra.TO_PATH";
  private static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev470543.app722148.extra.ACCEPT_HEADER";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev470543.app722148.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_OVERWRITE = "com.ixlerel.dev470543.app722148.extra.OVERWRITE";
  private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev470543.app722148.extra.ERROR_MESSAGE";
  private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev470543.app722148.extra.TIMESTAMP";
  private static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev470543.app722148.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev470543.app722148.extra.TOTAL_BYTES";
  public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev470543.app722148.FileDownloader.broadcast.DOWNLOADED";
  public static final String BROADCAST_CANCELLED = "com.ixlerel.dev470543.app722148.FileDownloader.broadcast.CANCELLED";
  public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev470543.app722148.FileDownloader.broadcast.DOWNLOADING";
  public static final String BROADCAST_ERROR = "com.ixlerel.dev470543.app722148.FileDownloader.broadcast.ERROR";
  public static final String BROADCAST_PROGRESS = "com.ixlerel.dev470543.app722148.FileDownloader.broadcast.PROGRESS";

  final class ProgressTracker implements Downloader.ProgressListener {

    /**
     * Written from the main thread by onStartCommand or onDestroy.
     */
    volatile boolean cancelled;
    private long totalBytes;
    private String fromUri;
    private Intent requestIntent;

    ProgressTracker(String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.requestIntent = intent;
    }

    @Override
    public final boolean onProgress(long progressBytes) {
      if (!cancelled) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != requestIntent) {
          broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
      }
      // Returns the flag to Downloader; once it is set, no more progress is broadcast.
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    @Override
    public final int getBufferSize() {
      // For 100,000,000 total bytes this gives 5,000,000. For 10,000,000 bytes the 5% is 500,000,
      // so the 2,097,152 floor applies, as it also does while totalBytes is still 0.
      return Math.max((int) (totalBytes * 0.05d), 2097152); // 0.05 of total bytes, minimum 2MB
    }
  }
}
