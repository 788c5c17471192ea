package com.garnelin.easyswitch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.l;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelin.appcommon.a.TabPagerAdapter;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.appcommon.widget.SlidingTabLayout;
import com.garnelin.easyswitch.R;

public class ThemeAndUIFragment extends l {
	
	private ViewPager viewPager;
	
	
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }
    

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.tabs_layout, container, false);
    	
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(i(), l());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pagerAdapter); 
        viewPager.setOffscreenPageLimit(2);
        
        // Add tabs.
        pagerAdapter.addTab(0, b(R.string.pref_category_floating_icon), CustomizeIconFragment.class);
        pagerAdapter.addTab(1, b(R.string.pref_category_floating_panel), CustomizePanelFragment.class);
        
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        slidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        slidingTabLayout.setDistributeEvenly(true);
        
        slidingTabLayout.setOnPageChangeListener(pagerAdapter);
        slidingTabLayout.setViewPager(viewPager);

        if (savedInstanceState == null) {
        	Bundle arg = g();
        	int tab = 0;
        	if (arg != null) tab = arg.getInt("tab", 0);
        	viewPager.setCurrentItem(tab);
        }
        
        return rootView;
    }
    
 
    @Override
    public void q() {
        super.q();
        
        i().setTitle(R.string.pref_theme_ui);
        ((BaseActivity) i()).setHomeAsUpEnabled(true);
    }
    
    
    @Override
    public void e() { 
        super.e();
        
        viewPager.setAdapter(null);
    }
    

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        String fragmentTag = makeFragmentTag(viewPager.getId(), viewPager.getCurrentItem());
        l fragment = l().a(fragmentTag);
        if (fragment != null) {
            fragment.a(requestCode, resultCode, data);
        }
    }
    
    public static String makeFragmentTag(int viewPagerId, long id) {
        return "android:switcher:" + viewPagerId + ":" + id;
    }
    
}
