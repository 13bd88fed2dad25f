/*
 * Subclass of e that overrides its chaining methods to cast each superclass result back to
 * ImageRequestOptions, so chained option calls keep this type. applyOptions is a typed alias for
 * a. A cast throws ClassCastException if the superclass returns an object of another class.
 */
package app.action;

import i.b.a.f_2;
import i.b.a.n.l_2;
import i.b.a.n.m_2;
import i.b.a.n.t.k_2;
import i.b.a.r.a_2;
import i.b.a.r.e;

public final class ImageRequestOptions extends e implements Cloneable {

    /**
     * Same as a(options), but typed as ImageRequestOptions.
     */
    public ImageRequestOptions applyOptions(a_2<?> options) {
        return (ImageRequestOptions) super.a(options);
    }

    /*
     * <======= Override Options methods to return ImageRequestOptions for chaining ======;
     */

    @Override
    public a_2 a(a_2<?> other) {
        return (ImageRequestOptions) super.a(other);
    }

    @Override
    public a_2 i() {
        return (ImageRequestOptions) super.i();
    }

    @Override
    public a_2 k() {
        return (ImageRequestOptions) super.k();
    }

    @Override
    public a_2 j() {
        return (ImageRequestOptions) super.j();
    }

    @Override
    public a_2 m(int width, int height) {
        return (ImageRequestOptions) super.m(width, height);
    }

    @Override
    public a_2 o(f_2 priority) {
        return (ImageRequestOptions) super.o(priority);
    }


    @Override
    public a_2 s(boolean skip) {
        return (ImageRequestOptions) super.s(skip);
    }

    @Override
    public a_2 c_4() {
        return (ImageRequestOptions) super.c_4();
    }

    /**
     * Returns the superclass c_4 result rather than using Object.clone, so clone and c_4 follow
     * the same path.
     */
    @Override
    public Object clone() {
        return (ImageRequestOptions) super.c_4();
    }

    @Override
    public a_2 b() {
        return (ImageRequestOptions) super.b();
    }

    @Override
    public a_2 v(boolean isCacheable) {
        return (ImageRequestOptions) super.v(isCacheable);
    }

    /**
     * Sets D and returns this instance; unlike the other overrides, it does not call the
     * superclass h.
     */
    @Override
    public a_2 h() {
        D = true;
        return this;
    }

    @Override
    public <Y> a_2 q(m_2<Y> option, Y y) {
        return (ImageRequestOptions) super.q(option, y);
    }

    @Override
    public a_2 r(l_2 key) {
        return (ImageRequestOptions) super.r(key);
    }

    @Override
    public a_2 d(Class<?> clazz) {
        return (ImageRequestOptions) super.d(clazz);
    }

    @Override
    public a_2 e(k_2 diskCacheStrategy) {
        return (ImageRequestOptions) super.e(diskCacheStrategy);
    }

    @Override
    public a_2 f(i.b.a.n.v.c.k_2 downsampleStrategy) {
        return (ImageRequestOptions) super.f(downsampleStrategy);
    }

}
