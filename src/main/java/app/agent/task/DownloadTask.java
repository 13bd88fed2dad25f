/*
 * Holds one file download's fixed parameters plus its changing status, progress and progress bar;
 * those three mutable fields are volatile, so a value written on one thread is visible to readers
 * on others.
 */
package app.agent.task;

import android.widget.ProgressBar;

public class DownloadTask
{

    public enum DownloadStatus
    {
        NOT_STARTED,
        QUEUED,
        DOWNLOADING,
        COMPLETE,
        FAILED,
        CANCELLED
    }


    /**
     * Starts at NOT_STARTED; nothing here enforces any order of moves between the states.
     */
    public volatile DownloadStatus status = DownloadStatus.NOT_STARTED;
    public volatile ProgressBar progressBar = null;
    public volatile Integer progress = 0;
    public final String url;
    public final String checksum;
    public final String destPath;
    public final String fileName;
    public final String mimeType;
    public final boolean wifiOnly;
    /**
     * Stored as an int, so the size can be at most 2,147,483,647 bytes.
     */
    public final int sizeBytes;
    public final String hash;

    public DownloadTask(String url, String destPath, String fileName, boolean wifiOnly,
                        String mimeType, String hash, String checksum, int sizeBytes)
    {
        this.url = url;
        this.destPath = destPath;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.wifiOnly = wifiOnly;
        this.hash = hash;
        this.checksum = checksum;
        this.sizeBytes = sizeBytes;
    }

}
