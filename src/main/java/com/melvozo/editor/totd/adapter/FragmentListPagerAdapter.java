/*
 * Supplies a list of BaseFragment pages to a ViewPager through FragmentPagerAdapter. The page
 * count and each page come straight from the list. A title comes from the separate titles list
 * only when that list is non-null and has exactly one entry per page.
 */
package com.melvozo.editor.totd.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.melvozo.editor.totd.base.BaseFragment;

import java.util.ArrayList;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<BaseFragment> fragments;
    private ArrayList<String> titles;

    /**
     * A null list is replaced by an empty one, so getCount returns 0 and the pager shows no pages
     * instead of throwing.
     */
    public FragmentListPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
        if (this.fragments == null) {
            this.fragments = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // When the titles list is missing or its size differs from the page count, the base class
        // default title is used for every page.
        if (titles != null && titles.size() == fragments.size()) {
            return titles.get(position);
        }
        return super.getPageTitle(position);
    }
}
