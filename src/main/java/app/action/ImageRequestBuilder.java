/*
 * Narrows the chaining methods of h_2 so that they return ImageRequestBuilder. Each override calls
 * the superclass method and casts the result, so a chain of calls keeps this type. Two overrides
 * skip the superclass: C stores its argument in P and sets S, and w collects listeners in Q. The
 * casts hold only while the superclass returns an ImageRequestBuilder, whether this instance or a
 * copy of it; any other object makes the cast throw ClassCastException.
 */
package app.action;

import android.content.Context;

import i.b.a.c;
import i.b.a.f_2;
import i.b.a.h_2;
import i.b.a.i_2;
import i.b.a.n.l_2;
import i.b.a.n.m_2;
import i.b.a.n.t.k_2;
import i.b.a.r.a_2;
import i.b.a.r.d;

import java.util.ArrayList;

public class ImageRequestBuilder<TranscodeType> extends h_2<TranscodeType> implements Cloneable {

    public ImageRequestBuilder(c glide, i_2 requestManager, Class<TranscodeType> transcodedClass, Context context) {
        super(glide, requestManager, transcodedClass, context);

    }

    public ImageRequestBuilder<TranscodeType> applyOptions(a_2<?> options) {
        return (ImageRequestBuilder) super.x_3(options);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> c_4() {
        return (ImageRequestBuilder) super.c_4();
    }

    /**
     * Sets P and S directly without calling the superclass version, then returns this instance.
     */
    @Override
    public h_2 C(Object model) {
        P = model;
        S = true;
        return this;
    }

    /**
     * Null listeners are ignored. The list Q is created when the first non-null listener arrives,
     * and each call appends to it, so adding the same listener twice keeps two entries.
     */
    @Override
    public h_2 w(d requestListener) {
        if (requestListener != null) {
            if (Q == null) {
                Q = new ArrayList<>();
            }
            Q.add(requestListener);
        }
        return this;
    }

    @Override
    public h_2 x_3(a_2<?> other) {
        return (ImageRequestBuilder) super.x_3(other);
    }

    /**
     * Delegates to the superclass x_3, not to its a, so a and x_3 give the same result here.
     */
    @Override
    public a_2 a(a_2 other) {
        return (ImageRequestBuilder) super.x_3(other);
    }

    /**
     * Returns the result of c_4 instead of using Object.clone, so cloning goes through c_4.
     */
    @Override
    public Object clone() {
        return c_4();
    }

    @Override
    public a_2 i() {
        return (ImageRequestBuilder) super.i();
    }

    @Override
    public a_2 k() {
        return (ImageRequestBuilder) super.k();
    }

    @Override
    public a_2 j() {
        return (ImageRequestBuilder) super.j();
    }

    @Override
    public a_2 m(int width, int height) {
        return (ImageRequestBuilder) super.m(width, height);
    }

    @Override
    public a_2 o(f_2 priority) {
        return (ImageRequestBuilder) super.o(priority);
    }


    @Override
    public a_2 s(boolean skip) {
        return (ImageRequestBuilder) super.s(skip);
    }

    @Override
    public a_2 v(boolean isCacheable) {
        return (ImageRequestBuilder) super.v(isCacheable);
    }

    @Override
    public <Y> a_2 q(m_2<Y> option, Y y) {
        return (ImageRequestBuilder) super.q(option, y);
    }

    @Override
    public a_2 r(l_2 key) {
        return (ImageRequestBuilder) super.r(key);
    }

    @Override
    public a_2 d(Class<?> clazz) {
        return (ImageRequestBuilder) super.d(clazz);
    }

    @Override
    public a_2 e(k_2 diskCacheStrategy) {
        return (ImageRequestBuilder) super.e(diskCacheStrategy);
    }

    @Override
    public a_2 f(i.b.a.n.v.c.k_2 downsampleStrategy) {
        return (ImageRequestBuilder) super.f(downsampleStrategy);
    }
}
