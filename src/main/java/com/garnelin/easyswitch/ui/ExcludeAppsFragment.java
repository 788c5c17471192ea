/*
 * Lists launchable apps, plus installed packages already in the excluded set, in two sections
 * whose numbers 0 (excluded) and 2 (not excluded) match the state values given to the items.
 * loadItems rebuilds appsByPackage from a launcher-activity query and the excluded set in
 * preferences, removing excluded packages that are no longer installed; reloadData then has the
 * sectioned adapter refresh its sections. A tap flips the package in preferences, updates the row
 * checkbox and item state, and resorts the list.
 */
package com.garnelin.easyswitch.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garnelin.appcommon.adapter.SectionedAdapter;
import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.easyswitch.preferences.AppPreferences;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExcludeAppsFragment extends AsyncListFragment implements AdapterView.OnItemClickListener {
	/**
	 * Static, so one comparator instance serves every fragment instance.
	 */
	static final Comparator appComparator = new ExcludeAppComparator();
	
	/**
	 * Maps package name to ExcludeAppItem; a package with several launcher activities keeps only
	 * the item from the last one queried.
	 */
	Map appsByPackage = new HashMap();

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
	}
	
	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.a(inflater, container, savedInstanceState);
		getListView().setOnItemClickListener(this);
		
		// Sections: 0 = excluded, 2 = not excluded
		SectionedAdapter adapter = new SectionedAdapter();
		adapter.addSection(new ExcludeAppsSection(this, i(), 0));
		adapter.addSection(new ExcludeAppsSection(this, i(), 2));
		getListView().setAdapter(adapter);
		
		return view;
	}
	
	@Override
	public void r() {
		super.r();
	}

	@Override
	public void q() {
		super.q();
		
		i().setTitle(2131558468);
		((TitledActivity) i()).setHomeAsUpEnabled(i() instanceof MainActivity);
	}
	
	@Override
	protected boolean hasItems() {
		return getListAdapter().getTotalCount() > 0;
	}
	
	@Override
	protected void loadItems() {
		// Returns early when i() is null, because the package manager and preferences both come
		// from it.
		if (i() == null) return;
		
		appsByPackage.clear();
		
		PackageManager pm = i().getPackageManager();
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		List<ResolveInfo> repoActivities = pm.queryIntentActivities(intent , 0);
		
		// Every launcher entry starts in state 2; the excluded set below moves entries to state 0.
		for (int i = 0; i < repoActivities.size(); i++) {
			ResolveInfo info = (ResolveInfo) repoActivities.get(i);

			ExcludeAppItem app = new ExcludeAppItem(this);
			app.state = 2;
			app.appInfo = info.activityInfo.applicationInfo;
			app.label = app.appInfo.loadLabel(pm).toString();
			
			appsByPackage.put(app.appInfo.packageName, app);
		}
		
		// Checked a second time after the query, so the preference read below is skipped if i()
		// has become null meanwhile.
		if (i() == null) return;
		
		AppPreferences prefs = AppPreferences.getInstance(i());
		Set<String> packages = prefs.getExcludedPackages();
		
		Set<String> uninstalledPackages = new HashSet();
		
		// Example: an excluded package with no launcher activity but still installed gets its own
		// item in state 0; one getApplicationInfo cannot find goes into uninstalledPackages.
		for (String pkgName : packages) {
			// Check if it is a launchable app
			ExcludeAppItem app = (ExcludeAppItem) appsByPackage.get(pkgName);
			
			if (app != null) {
				app.state = 0;
			} else {
				// Check if it is installed, but not launchable.
				ApplicationInfo appInfo = null;
				// NameNotFoundException leaves appInfo null, which sends the package to the
				// uninstalled set.
				try {
					appInfo = pm.getApplicationInfo(pkgName, 0);
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				if (appInfo != null) {
					app = new ExcludeAppItem(this);
					app.state = 0;
					app.appInfo = appInfo;
					app.label = app.appInfo.loadLabel(pm).toString();
					
					appsByPackage.put(app.appInfo.packageName, app);
				} else {
					uninstalledPackages.add(pkgName);
				}
			}
		}
		
		// Remove any uninstalled apps
		for (String pkgName : uninstalledPackages) {
			// Removal runs only after the loop over getExcludedPackages() has finished.
			prefs.removeExcludedPackage(pkgName);
		}
	}
	
	@Override
	protected void reloadData() {
		if (i() == null) return;
		
		SectionedAdapter adapter = getListAdapter();
		adapter.refreshSections();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		ListView listView = (ListView) parent;
		if (listView.getAdapter().isEnabled(position)) {
			ExcludeAppItem app = (ExcludeAppItem) listView.getAdapter().getItem(position);
			ExcludeViewHolder holder = (ExcludeViewHolder) view.getTag();
			
			// The stored excluded set, not app.state, decides whether this tap adds or removes the
			// package.
			if (AppPreferences.getInstance(i()).getExcludedPackages().contains(app.appInfo.packageName)) {
				AppPreferences.getInstance(i()).removeExcludedPackage(app.appInfo.packageName);
				
				holder.checkBox.setChecked(false);
				app.state = 2;
			} else {
				AppPreferences.getInstance(i()).addExcludedPackage(app.appInfo.packageName);
				
				holder.checkBox.setChecked(true);
				app.state = 0;
			}
			
			// Runs after the state change so the list order follows the new state.
			resortList();	// To resort the list
		}
	}
}
