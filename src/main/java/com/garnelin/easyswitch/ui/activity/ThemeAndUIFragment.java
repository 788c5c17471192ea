/*
 * Builds a two-page tab view in which a ViewPager holds CustomizeIconFragment at index 0 and
 * CustomizePanelFragment at index 1. A SlidingTabLayout draws evenly spaced tabs bound to the
 * pager. The starting page comes from the "tab" argument, and only on first creation. Activity
 * results are forwarded to the page currently shown, found by a tag built from the pager id and
 * position.
 */
package com.garnelin.easyswitch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelin.appcommon.a.TabPagerAdapter;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.appcommon.widget.SlidingTabLayout;
import com.garnelin.easyswitch.R;

public class ThemeAndUIFragment extends Fragment {
	
	/**
	 * Kept as a field because onDestroyView and onActivityResult both need the pager after
	 * onCreateView returns.
	 */
	private ViewPager viewPager;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.tabs_layout, container, false);
    	
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getActivity(), getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The adapter also listens for page changes. It is registered again on the tab layout
        // below, which replaces the pager's listener once setViewPager binds them.
        viewPager.setOnPageChangeListener(pagerAdapter); 
        // With only two pages, a limit of 2 keeps both page fragments alive, so switching tabs
        // does not destroy the hidden one.
        viewPager.setOffscreenPageLimit(2);
        
        // Add tabs.
        pagerAdapter.addTab(0, getString(R.string.pref_category_floating_icon), CustomizeIconFragment.class);
        pagerAdapter.addTab(1, getString(R.string.pref_category_floating_panel), CustomizePanelFragment.class);
        
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        slidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        slidingTabLayout.setDistributeEvenly(true);
        
        slidingTabLayout.setOnPageChangeListener(pagerAdapter);
        slidingTabLayout.setViewPager(viewPager);

        // Skipped on recreation so the position the pager restored is not overwritten by the
        // argument.
        if (savedInstanceState == null) {
        	Bundle arg = getArguments();
        	int tab = 0;
        	// A missing bundle or missing key both give page 0. ThemeAndUIActivity passes 1.
        	if (arg != null) tab = arg.getInt("tab", 0);
        	viewPager.setCurrentItem(tab);
        }
        
        return rootView;
    }
    
 
    @Override
    public void onResume() {
        super.onResume();
        
        getActivity().setTitle(R.string.pref_theme_ui);
        ((BaseActivity) getActivity()).setHomeAsUpEnabled(true);
    }
    
    
    @Override
    public void onDestroyView() { 
        super.onDestroyView();
        
        // Drops the adapter so the destroyed pager no longer holds it and its fragment manager.
        viewPager.setAdapter(null);
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The current position serves as the id. For example, pager id P on page 1 gives
        // "android:switcher:P:1". If no child fragment has that tag, the result is silently
        // dropped.
        String fragmentTag = makeFragmentTag(viewPager.getId(), viewPager.getCurrentItem());
        Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Builds "android:switcher:<viewPagerId>:<id>". The lookup above relies on page fragments
     * being registered in the child fragment manager under exactly this tag.
     */
    public static String makeFragmentTag(int viewPagerId, long id) {
        return "android:switcher:" + viewPagerId + ":" + id;
    }
    
}
