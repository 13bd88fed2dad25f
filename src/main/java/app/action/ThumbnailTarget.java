package app.action;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import app.util.DeviceUtil;

import i.b.a.r.b;
import i.b.a.r.h.g_2;
import i.b.a.r.h.h_2;

/**
 * Ignores every load and lifecycle event, holds no request and only answers size queries.
 */
public class ThumbnailTarget<T> implements h_2<T> {
    @Override
    public void a() {

    }

    @Override
    public void e() {

    }

    @Override
    public void f(@Nullable Drawable drawable) {

    }

    @Override
    public void h(@Nullable Drawable drawable) {

    }

    @Override
    public void k() {

    }

    @Nullable
    @Override
    public b g() {
        return null;
    }

    /**
     * Answers immediately, using the same dpToPx(48) value for width and height.
     */
    @Override
    public void i(g_2 callback) {
        int sizeInPx = DeviceUtil.dpToPx(48.0f);
        callback.a(sizeInPx, sizeInPx);
    }

    @Override
    public void b(g_2 callback) {

    }

    @Override
    public void j(@Nullable b request) {

    }
}
