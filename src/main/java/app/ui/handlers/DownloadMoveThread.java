/*
 * Background thread that copies a downloaded file to a new location, then deletes the source and
 * can open the result. The parent directory is created and any existing destination is replaced
 * before the copy starts. If any step of the copy throws, the error is logged and, when
 * openOnFinish is set, the untouched source file is opened instead, so the user still reaches the
 * download.
 */
package app.ui.handlers;

import android.util.Log;

import androidx.annotation.NonNull;

import com.velvivel.mdm.ui.WebViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DownloadMoveThread extends Thread {

    private final File destFile;
    private final File srcFile;
    private final boolean openOnFinish;
    private final WebViewActivity activity;

    public DownloadMoveThread(@NonNull WebViewActivity activity, File destination, File source, boolean openOnFinish) {
        this.activity = activity;
        this.destFile = destination;
        this.srcFile = source;
        this.openOnFinish = openOnFinish;
    }

    @Override
    public void run() {
        FileInputStream inFile;
        boolean success = false;
        try {
            if (!destFile.getParentFile().exists()) {
                destFile.getParentFile().mkdirs();
            }
            // Removing an old file first means the copy never mixes with leftover content at that
            // path.
            if (destFile.exists()) {
                if (destFile.delete())
                    Log.i("WebViewActivity", "moveAndOpenDownloadFile -> run: Destination file deleted");
            }
            if (destFile.createNewFile()) {
                Log.i("WebViewActivity", "moveAndOpenDownloadFile -> run: New file created");
            }
            inFile = new FileInputStream(srcFile);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(destFile);
                try {
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    // read returns -1 at end of stream, which ends the loop; a chunk of up to 1024
                    // bytes is written on each pass.
                    while ((read = inFile.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, read);
                    }
                    // success is set only once every byte is written; a failure while closing
                    // after this point is logged but leaves success true.
                    success = true;
                } finally {
                    fileOutputStream.close();
                }
            } finally {
                inFile.close();
            }
        } catch (Exception e) {
            Log.e("WebViewActivity", "moveAndOpenDownloadFile -> run: ", e);
        }
        if (success) {
            // The source is removed only after a complete copy, so a failed move never loses the
            // file.
            if (srcFile.delete()) {
                Log.i("WebViewActivity", "run: File Deleted");
            }
            if (openOnFinish) {
                WebViewActivity.openDownloadedFile(activity, destFile);
            }
        } else {
            if (openOnFinish) {
                WebViewActivity.openDownloadedFile(activity, srcFile);
            }
        }
    }
}
