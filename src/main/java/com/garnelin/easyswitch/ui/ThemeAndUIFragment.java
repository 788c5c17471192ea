/*
 * Two-tab screen: a ViewPager with a SlidingTabLayout shows CustomizeIconFragment on tab 0 and
 * CustomizePanelFragment on tab 1, and one TabPagerAdapter serves as the adapter and as the
 * page-change listener for both the pager and the tabs. Activity results reaching this fragment
 * are forwarded to the fragment of the current page, found by the tag makeFragmentTag builds.
 */
package com.garnelin.easyswitch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelin.appcommon.adapter.TabPagerAdapter;
import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.appcommon.widget.SlidingTabLayout;
import com.garnelin.easyswitch.R;

public class ThemeAndUIFragment extends Fragment {

	private ViewPager pager;
	
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
	}
	
	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_theme_and_ui, container, false);
		pager = (ViewPager) rootView.findViewById(R.id.pager);
		
		TabPagerAdapter adapter = new TabPagerAdapter(i(), l());
		
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(adapter);
		// A limit of 2 keeps both pages alive while either one is shown.
		pager.setOffscreenPageLimit(2);
		
		adapter.addTab(0, b(R.string.tab_theme), CustomizeIconFragment.class);
		adapter.addTab(1, b(R.string.tab_ui), CustomizePanelFragment.class);
		
		SlidingTabLayout tabs = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
		tabs.setCustomTabView(R.layout.tab_stripe_header, android.R.id.text1);
		tabs.setDistributeEvenly(true);
		tabs.setOnPageChangeListener(adapter);
		tabs.setViewPager(pager);
		
		// Only a fresh start forces the first tab; otherwise the pager keeps whatever page it
		// restores.
		if(savedInstanceState == null)
			pager.setCurrentItem(0);
		
		return rootView;
	}
	
	@Override
	public void q() {
		super.q();
		i().setTitle(R.string.app_theming_and_ui);
	
		((TitledActivity) i()).showUpButton(true);
	}
	
	@Override
	public void f() {
		super.f();
		// Relies on pager having been set when the view was built; the same holds for the result
		// forwarding below.
		pager.setAdapter(null);
	}
	
	@Override
	public void a(int requestCode, int resultCode, Intent data) {
		super.a(requestCode, resultCode, data);
		
		// pass the result on to the fragment of the current page
		String tag = makeFragmentTag(pager.getId(), pager.getCurrentItem());
		// If no fragment is registered under the current page's tag, the result goes no further.
		Fragment fragment = l().a(tag);
		
		if(fragment != null) {
			fragment.a(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Builds the tag under which the pager keeps the fragment of a page.
	 */
	public static String makeFragmentTag(int viewId, long index) {
		// For example pager ID 42 and page 1 give "android:switcher:42:1"; the lookup only
		// succeeds if the page fragment was added under this exact form.
		return "android:switcher:" + viewId + ":" + index;
	}
}
