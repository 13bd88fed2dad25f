/*
 * Queries DownloadManager for the monitored download, turns bytes_so_far over total_size into a
 * fraction, rescales it and reports it through the owner callback of the listener, which must be a
 * DownloadProgressForwarder or the cast throws. It then reposts itself on the monitor's handler
 * after 1000 ms. Polling stops once the monitor is finished or when the query finds no row,
 * because neither path reposts.
 */
package dpc.support;

import android.app.DownloadManager;
import android.database.Cursor;

import com.google.android.apps.work.dpcsupport.DownloadMonitor.DownloadProgressListener;
import com.google.android.apps.work.dpcsupport.*;

/**
 * A runnable that polls the progress of a download every second until the monitor is finished.
 */
public class DownloadProgressPoller implements Runnable {

  public final DownloadMonitor monitor;
  public final DownloadProgressListener listener;

  public DownloadProgressPoller(final DownloadMonitor monitor,
                                final DownloadProgressListener listener) {
    this.monitor = monitor;
    this.listener = listener;
  }

  @Override
  public void run() {
    if (monitor.finished) {
      return;
    }
    Cursor cursor = null;
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(monitor.downloadId);
    float progress;
    try {
      cursor = monitor.downloadManager.query(query);
      if (!cursor.moveToFirst()) {
        return;
      }
      int bytesSoFar = cursor.getInt(cursor.getColumnIndex("bytes_so_far"));
      int totalSize = cursor.getInt(cursor.getColumnIndex("total_size"));
      // A total size of zero or less gives 0 instead of dividing; for example, 50 of 200 bytes
      // gives 0.25, which is reported as 0.25 × 0.2 + 0.05 = 0.1.
      progress = totalSize > 0 ? (float) bytesSoFar / totalSize : 0.0F;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    if (progress < 0.0F) {
      progress = 0.0F;
    }
    // The download covers the range from 5% to 25% of the overall progress.
    ((DownloadProgressForwarder) listener).owner.callback.onProgress(progress * 0.2F + 0.05F);
    monitor.handler.postDelayed(this, 1_000);
  }
}
