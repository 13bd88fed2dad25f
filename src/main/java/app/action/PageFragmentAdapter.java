package app.action;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import h.b0.a.a_2;
import h.m.a.i_2;
import h.m.a.j_2;

import app.fragments.LauncherFragment;

/**
 * Every page is a LauncherFragment. A fragment already registered under its tag is reused. All
 * add, attach and detach steps of one pass share a single transaction, which is committed in b.
 */
public class PageFragmentAdapter extends a_2 {
    public final i_2 fragmentManager;
    public h.m.a.r transaction = null;
    public Fragment currentFragment = null;
    public int pageCount = 1;

    public PageFragmentAdapter(i_2 fragmentManager, Context context, int pageCount) {
        this.fragmentManager = fragmentManager;
        this.pageCount = pageCount;
    }

    @Override
    public void k(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object e(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = new h.m.a.a_2((j_2) fragmentManager);
        }

        // The position doubles as the item id in the tag. For example, container id 5 and page 2
        // give "android:switcher:5:2".
        final long itemId = position;

        final String name = makeFragmentTag(container.getId(), itemId);

        Fragment fragment = fragmentManager.c(name);
        if (fragment != null) {
            // attach
            ((h.m.a.a_2) transaction).e(new h.m.a.a_2.a_3(7, fragment));
        } else {
            fragment = new LauncherFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("page", position);
            bundle.putString("title", "");
            fragment.j0(bundle);
            ((h.m.a.a_2) transaction).h(container.getId(), fragment, makeFragmentTag(container.getId(), itemId), 1);
        }
        // A page that is not the current one starts with both flags off. j turns them on when the
        // page becomes primary.
        if (fragment != currentFragment) {
            fragment.m0(false);
            fragment.p0(false);
        }

        return fragment;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = new h.m.a.a_2((j_2) fragmentManager);
        }
        // detach
        ((h.m.a.a_2) transaction).e(new h.m.a.a_2.a_3(6, (Fragment) object));
    }

    @Override
    public void b(ViewGroup container) {
        // Commits the batched steps, then clears the transaction so the next pass opens a new one.
        if (transaction != null) {
            transaction.d();
            transaction = null;
        }
    }


    @Override
    public int c() {
        return this.pageCount;
    }


    @Override
    public boolean f(View view, Object object) {
        return ((Fragment) object).S == view;
    }

    @Override
    public Parcelable i() {
        return null;
    }

    @Override
    public void h(Parcelable state, ClassLoader loader) {
    }

    @Override
    public void j(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Only a change of primary page flips the flags: off on the old page, on on the new one.
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.m0(false);
                currentFragment.p0(false);
            }
            fragment.m0(true);
            fragment.p0(true);
            currentFragment = fragment;
        }
    }

    public static String makeFragmentTag(int pagerId, long index) {
        return "android:switcher:" + pagerId + ":" + index;
    }

    @Override
    public int d(Object object) {
        return -2;
    }
}
