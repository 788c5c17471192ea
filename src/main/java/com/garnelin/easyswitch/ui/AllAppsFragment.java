/*
 * Shows launcher apps in a two-section list fed from the static appCache. reloadData rebuilds
 * appCache from the package manager: every entry gets flag 2, and apps installed or updated in the
 * last five days also get flag 1 and a recentAge. refreshAdapter then makes the AppListAdapter
 * re-read. On q, cached entries are shown at once and a LoadAppsTask is started unless one is
 * still running. An AppLoader is started in a and stopped in s.
 */
package com.garnelin.easyswitch.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelin.appcommon.adapter.SectionedListAdapter;
import com.garnelin.easyswitch.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllAppsFragment extends android.support.v4.app.s
{
	/**
	 * Overwritten from R.integer.preference_grid_columns each time the view is built, so 5 holds
	 * only before that. Being static, the value is shared by every instance.
	 */
	static int columnCount = 5;
	
	/**
	 * Static, so it outlives a recreated fragment and lets q show the last scan right away. Keys
	 * are component names in flattenToShortString form.
	 */
	static Map appCache = new HashMap();
	boolean skipNextRefresh = false;
	
	/**
	 * Returns null both when the list has no adapter and when its adapter is of another type.
	 */
	AppListAdapter getAppAdapter(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		
		return (adapter == null) ? null 
				: (adapter instanceof AppListAdapter) ? (AppListAdapter)adapter
						: null;
	}

	private View rootView;
	private ListView listView;
	private AsyncTask loadTask;
	private LayoutInflater inflater;
	private AppLoader appLoader;

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		
		if(appLoader == null) {
			appLoader = new AppLoader(this);
			appLoader.start();
		}
	}
	
	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		columnCount = j().getInteger(R.integer.preference_grid_columns);
		this.inflater = inflater;
		rootView = this.inflater.inflate(R.layout.fragment_app_list, container, false);

		listView = (ListView) rootView.findViewById(android.R.id.list);
		TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		if(emptyView != null) {
			listView.setEmptyView(emptyView);
		}
		
		// section 1: recently installed or updated apps, section 2: all launcher apps
		SectionedListAdapter adapter = new AppListAdapter(this);
		adapter.addSection(new AppSection(this, i(), 1));
		adapter.addSection(new AppSection(this, i(), 2));
		adapter.setGrouped(false);
		listView.setAdapter(adapter);
		
		return rootView;
	}

	@Override
	public void r() {
		
		super.r();
	}

	@Override
	public void q() {
		super.q();
		
		AppListAdapter adapter = getAppAdapter(listView);
		// An already filled list returns early, with no rescan on each q; skipNextRefresh forces
		// one pass and then resets itself.
		if(skipNextRefresh) {
			skipNextRefresh = false;
		} else if(adapter.itemCount() > 0) {
			return;
		}

		if(!appCache.isEmpty()) {
			refreshAdapter();
		}
		
		// A pending or running task is left alone, so only one LoadAppsTask is started at a time.
		if(loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
			loadTask = new LoadAppsTask(this).execute(null);
		}
	}

	@Override
	public void s() {
		super.s();

		if(appLoader != null) {
			appLoader.stop();
		}
	}
	
	final void reloadData() {
		if(i() != null) {
			// Clearing first drops apps removed since the last scan.
			appCache.clear();

			PackageManager manager = i().getPackageManager();
    		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
    		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	    List<ResolveInfo> activities = manager.queryIntentActivities(launchIntent, 0);
    	    
    	    for(int idx=0; idx<activities.size(); idx++) {
    	    	ResolveInfo activityInfo = activities.get(idx);
    	    	AppEntry entry = new AppEntry(this);
    	    	entry.flags |= 2;
    	    	entry.activityInfo = activityInfo.activityInfo;

    	    	entry.componentName = new ComponentName(activityInfo.activityInfo.applicationInfo.packageName, activityInfo.activityInfo.name);
    	    	// Keying by component lets two launcher activities of one package both appear,
    	    	// while a repeated component replaces its earlier entry.
    	    	entry.key = entry.componentName.flattenToShortString();
    	    	entry.setLabel(activityInfo.activityInfo.loadLabel(manager).toString());
    	    	appCache.put(entry.key, entry);
    	    }

    	    if (i() != null) {
    	        // 432000000 ms = 5 × 24 × 3600 × 1000.
    	        long thresh = System.currentTimeMillis() - 432000000; // 5 Days
    	    	for(Object obj : appCache.values()) {
    	    		AppEntry entry = (AppEntry) obj;
    	    		// A package that cannot be found at this point keeps its entry, just without
    	    		// flag 1.
    	    		try {
	    	    		PackageInfo info = manager.getPackageInfo(entry.activityInfo.packageName, 0);
	    	    		// The later of install and update time counts. Example: installed 10 days
	    	    		// ago and updated 1 day ago gives created = now − 1 day, which is past
	    	    		// thresh, and recentAge = 4 days in ms; newer apps get larger values.
	    	    		long created = Math.max(info.firstInstallTime, info.lastUpdateTime);
	    	    		if(created > thresh) {
	    	    			entry.flags |= 1;
	    	    			entry.recentAge = (created - thresh);
	    	    		}
    	    		} catch (NameNotFoundException e) { }
    	    	}
    	    }
		}
	}
	
	final void refreshAdapter() {
		if(i() != null) {
			com.garnelin.easyswitch.ui.AppListAdapter adapter = getAppAdapter(listView);
			adapter.refresh();
			adapter.notifyDataSetChanged();
		}
	}
}
