package com.obreno.ui.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obreno.ui.dictionary.FaqFragment;

/**
 * Pages of the FAQ pager: one FaqFragment per position. The pages are framework fragments, so the
 * adapter adds and removes them itself over the framework FragmentManager, in one transaction per
 * pager update.
 */
public class SlidePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction = null;

    public SlidePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * A page that the fragment manager still holds (e.g. restored with the activity) is found by
     * its tag and reused.
     */
    private static String pageTag(int containerId, int position) {
        return "faq_page:" + containerId + ":" + position;
    }

    @Override
    public int getCount() {
        return FaqFragment.pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        String tag = pageTag(container.getId(), position);
        Fragment page = fragmentManager.findFragmentByTag(tag);
        if (page == null) {
            page = FaqFragment.newInstance(position);
            transaction.add(container.getId(), page, tag);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
