/*
 * Builds ExoPlayer progressive media sources for local video files, using the context given at
 * construction.
 */
package app.action;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

import java.io.File;

public class MediaSourceFactory {

    public Context context;

    public MediaSourceFactory(Context context) {
        this.context = context;
    }

    /**
     * Creates new factories on each call. The returned source reads the file through a file URI
     * and carries videoName as the media item tag.
     */
    public MediaSource createMediaSource(File videoFile, String videoName) {

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,"velvivel-agent");
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
        // 1024 * 1024 = 1,048,576 bytes, so after each mebibyte loaded the loader checks whether
        // it should keep loading.
        int continueLoadingCheckIntervalBytes = 1024 * 1024;
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).setContinueLoadingCheckIntervalBytes(continueLoadingCheckIntervalBytes)
                .createMediaSource(new MediaItem.Builder().setUri(Uri.fromFile(videoFile)).setTag(videoName).build());

       return mediaSource;

    }
}
