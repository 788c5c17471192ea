/*
 * Feeds a ViewPager with one fragment per tab, each built from a stored fragment class, title and
 * argument bundle. addTab fills or replaces slots in the tab list and notifies the pager, and
 * getItem instantiates the stored class for a position. The page change callbacks do nothing.
 */
package com.garnelin.appcommon.a;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * Pager adapter that keeps multiple Fragment layers and scrolls between
 * them for a tab-like UI.
 */
public class TabPagerAdapter extends FragmentPagerAdapter
        implements ViewPager.OnPageChangeListener{

    private final Context context;
    private final ArrayList<TabInfo> tabs = new ArrayList<>();

    /**
     * Each tab gets its own empty Bundle, passed as the arguments of every fragment created for
     * it.
     */
    final class TabInfo {
        private final CharSequence title;
        private final Class<?> clazz;
        private final Bundle args;

        TabInfo(CharSequence title, Class<?> clazz) {
            this.title = title;
            this.clazz = clazz;
            this.args = new Bundle();
        }
    }

    public TabPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        this.context = context;
    }

    public void addTab(int index, CharSequence title, Class<?> clazz ) {
        TabInfo info = new TabInfo(title, clazz);
        // An index at or past the end appends, so with two tabs addTab(5, ...) lands at position
        // 2; a smaller index replaces that tab.
        if( index >= tabs.size() )
        tabs.add(info);
        else
            tabs.set(index, info);
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int pos) {
        TabInfo info = tabs.get(pos);
        // Creates a new fragment instance on each call; the pager asks for one only when the
        // fragment manager has none for that position.
        return Fragment.instantiate(context, info.clazz.getName(), info.args);
    }

    // ViewPager.OnPageChangeListener implementation

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
