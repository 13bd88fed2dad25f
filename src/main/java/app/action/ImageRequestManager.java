/*
 * Subclass of i_2 whose typed requests come back as ImageRequestBuilder and whose options are kept
 * as ImageRequestOptions.
 */
package app.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import i.b.a.c;
import i.b.a.i_2;
import i.b.a.o.h_2;
import i.b.a.o.m_2;
import i.b.a.r.e;

public class ImageRequestManager extends i_2 {
    public ImageRequestManager(c glide, h_2 lifecycle, m_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> i.b.a.h_2<ResourceType> l(Class<ResourceType> resourceClass) {
        // Passes the inherited k and l fields, plus this manager, into each new builder.
        return new ImageRequestBuilder<>(k, this, resourceClass, l);
    }

    @Override
    public i.b.a.h_2<Bitmap> m() {
        // Goes through the override above for Bitmap, then applies the static i_2.v via x_3 before
        // casting.
        return (ImageRequestBuilder<Bitmap>) l(Bitmap.class).x_3(i_2.v);
    }

    @Override
    public i.b.a.h_2<Drawable> n() {
        return (ImageRequestBuilder<Drawable>) super.n();
    }

    @Override
    public void r(e options) {
        // Options already of the own type go straight to super.r; any other e is first wrapped
        // through applyOptions.
        if (options instanceof ImageRequestOptions) {
            super.r(options);
        } else {
            super.r(new ImageRequestOptions().applyOptions(options));
        }
    }
}
