/*
 * Supplies pager tabs from three lists kept aligned by index: fragments, titles and item types.
 * The constructor removes every fragment already in the fragment manager, and saveState returns
 * null, so tabs are built afresh. Each tab's id is its fragment's identity hash, and only
 * sound-record tabs keep their position on a data change; others are recreated.
 */
package com.vellatro.soundrecorder.ui;

import android.content.Context;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.recording.RecorderItem;

public class RecordPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private List<RecorderItem.AppItemType> itemTypes;
    private FragmentManager fragmentManager;
    private List<String> titles;

    public RecordPagerAdapter(FragmentManager fragmentManager2, Context context) {
        // Behaviour 1 resumes only the current page's fragment.
        super(fragmentManager2, 1);
        fragments = new ArrayList<>();
        titles = new ArrayList<>();
        itemTypes = new ArrayList<>();
        fragmentManager = fragmentManager2;
        clearExistingFragments();
    }

    public final void clearExistingFragments() {
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentManager.getFragments()) {
                transaction.remove(fragment);
            }
            transaction.commitNowAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addTab(Fragment fragment, String title, RecorderItem.AppItemType itemType, int index) {
        // An index of -1 appends; any other index inserts into all three lists at that place.
        if (index == -1) {
            fragments.add(fragment);
            titles.add(title);
            itemTypes.add(itemType);
        } else {
            fragments.add(index, fragment);
            titles.add(index, title);
            itemTypes.add(index, itemType);
        }
    }

    @Override
    public Fragment getItem(int index) {
        return fragments.get(index);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(fragments.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        TabFragment fragment;
        if (object instanceof TabFragment) {
            fragment = (TabFragment) object;
        } else {
            fragment = null;
        }
        if (fragment == null) {
            // -2 is POSITION_NONE, so the pager destroys and recreates that page.
            return -2;
        }
        return fragment.getAppItemType() == RecorderItem.AppItemType.APPITEM_SOUNDRECORD ? super.getItemPosition(object) : -2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The manager may return an existing fragment found by item id, so the stored list is made
        // to hold that instance.
        Object instance = super.instantiateItem(container, position);
        if (instance != null) {
            fragments.remove(position);
            fragments.add(position, (Fragment) instance);
        }
        return instance;
    }

    public void removeTab(int index) {
        fragments.remove(index);
        titles.remove(index);
        itemTypes.remove(index);
    }

    public List<RecorderItem.AppItemType> getAppItems() {
        return itemTypes;
    }

    public void release() {
        fragments.clear();
        titles.clear();
        itemTypes.clear();
    }
}
