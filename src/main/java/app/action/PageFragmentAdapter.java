/*
 * Supplies ViewPager pages as LauncherFragment instances, one for each page index, and manages
 * their FragmentTransaction itself. Calls between startUpdate and finishUpdate share one
 * transaction that is started lazily. instantiateItem attaches a fragment found by tag or adds a
 * new one, destroyItem detaches one, and finishUpdate commits them all at once. setPrimaryItem
 * turns the menu visibility and the user-visible hint on only for the current page.
 */
package app.action;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import app.fragments.LauncherFragment;

public class PageFragmentAdapter extends PagerAdapter {
    public final FragmentManager fragmentManager;
    /**
     * Opened by the first instantiateItem or destroyItem of an update and cleared by finishUpdate;
     * null at other times.
     */
    public FragmentTransaction transaction = null;
    public Fragment currentFragment = null;
    /**
     * Page count, fixed at construction; the Context argument is not kept.
     */
    public int pageCount = 1;

    public PageFragmentAdapter(FragmentManager fragmentManager, Context context, int pageCount) {
        this.fragmentManager = fragmentManager;
        this.pageCount = pageCount;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Fragment tags are built from the container id, so a pager without an id is refused.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        final long itemId = position;

        final String name = makeFragmentTag(container.getId(), itemId);

        // A fragment still held by the FragmentManager is reattached with its state instead of
        // being created again.
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            // attach
            transaction.attach(fragment);
        } else {
            // A new page receives its index as the "page" argument and an empty title.
            fragment = new LauncherFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("page", position);
            bundle.putString("title", "");
            fragment.setArguments(bundle);
            transaction.add(container.getId(), fragment, makeFragmentTag(container.getId(), itemId));
        }
        // Pages other than the current one start hidden; setPrimaryItem shows the right page
        // later.
        if (fragment != currentFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page is detached, not removed, so it stays under its tag and instantiateItem can
        // reattach it.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // detach
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // The commit is synchronous and allows state loss, so it does not throw after the host
            // has saved its state.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }


    @Override
    public int getCount() {
        return this.pageCount;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // No adapter state is saved; fragments are found again by their tags.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            currentFragment = fragment;
        }
    }

    /**
     * For container id 2131 and page 0, this gives "android:switcher:2131:0".
     */
    public static String makeFragmentTag(int pagerId, long index) {
        return "android:switcher:" + pagerId + ":" + index;
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so each notifyDataSetChanged makes the pager destroy
        // and re-create every page.
        return -2;
    }
}
