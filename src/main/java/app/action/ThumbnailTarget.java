/*
 * Base image target whose lifecycle, request and callback-removal methods all do nothing, leaving
 * subclasses to handle the loaded resource.
 */
package app.action;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import app.util.DeviceUtil;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

public abstract class ThumbnailTarget<T> implements Target<T> {
    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onLoadStarted(@Nullable Drawable drawable) {

    }

    @Override
    public void onLoadCleared(@Nullable Drawable drawable) {

    }

    @Override
    public void onDestroy() {

    }

    @Nullable
    @Override
    public Request getRequest() {
        // No request is kept, so this always returns null and setRequest discards its argument.
        return null;
    }

    @Override
    public void getSize(SizeReadyCallback callback) {
        // Reports a fixed 48dp square at once, converted to pixels; for example, 144 by 144 at a
        // density of 3.
        int sizeInPx = DeviceUtil.dpToPx(48.0f);
        callback.onSizeReady(sizeInPx, sizeInPx);
    }

    @Override
    public void removeCallback(SizeReadyCallback callback) {

    }

    @Override
    public void setRequest(@Nullable Request request) {

    }
}
