/*
 * Lists launchable apps and recorded installed packages in three sections: hidden (state 0),
 * hidden from recents (state 1) and not hidden (state 2). loadItems builds appsByPackage from a
 * launcher query, optionally adds package installer apps, then applies the hidden set and the
 * hidden-recents set in that order, so a package in both ends in state 1. Packages that can't be
 * found are removed from both preference sets. Tapping a hidden or recents-hidden app clears it;
 * tapping any other app opens a popup menu handled by HidePackageMenuListener.
 */
package com.garnelin.easyswitch.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garnelin.appcommon.adapter.SectionedAdapter;
import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.easyswitch.preferences.AppPreferences;
import com.garnelin.easyswitch.util.FeatureFlags;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HidePackagesFragment extends AsyncListFragment implements AdapterView.OnItemClickListener {
	static final Comparator appComparator = new HideAppComparator();
	
	/**
	 * Maps package name to HideAppItem; loadItems overwrites entries by package name but does not
	 * clear the map first.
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
		
		// Sections: 0 = hidden, 1 = hidden from recents, 2 = not hidden
		SectionedAdapter adapter = new SectionedAdapter();
		adapter.addSection(new HideAppsSection(this, i(), 0));
		adapter.addSection(new HideAppsSection(this, i(), 1));
		adapter.addSection(new HideAppsSection(this, i(), 2));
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
		
		i().setTitle(2131558563);
		((TitledActivity) i()).setHomeAsUpEnabled(true);
	}
	
	@Override
	protected boolean hasItems() {
		return getListAdapter().getTotalCount() > 0;
	}
	
	/**
	 * An installed package is added in state 2 with priority 100; a package getApplicationInfo
	 * cannot find goes into uninstalledPackages, which later removes it from both preference sets.
	 */
	private void addInstalledApp(PackageManager pm, String pkgName, Set<String> uninstalledPackages) {
		HideAppItem app = (HideAppItem) appsByPackage.get(pkgName);
		
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		if (appInfo != null) {
			app = new HideAppItem(this);
			app.state = 2;
			app.appInfo = appInfo;
			// Priority is set only on items created by addInstalledApp.
			app.priority = 100L;
			app.label = app.appInfo.loadLabel(pm).toString();
			
			appsByPackage.put(app.appInfo.packageName, app);
		} else {
			uninstalledPackages.add(pkgName);
		}
	}
	
	@Override
	protected void loadItems() {
		if (i() == null) return;
		
		PackageManager pm = i().getPackageManager();
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		List<ResolveInfo> repoActivities = pm.queryIntentActivities(intent , 0);
		
		for (int i = 0; i < repoActivities.size(); i++) {
			ResolveInfo info = (ResolveInfo) repoActivities.get(i);

			HideAppItem app = new HideAppItem(this);
			app.state = 2;
			app.appInfo = info.activityInfo.applicationInfo;
			app.label = app.appInfo.loadLabel(pm).toString();
			
			appsByPackage.put(app.appInfo.packageName, app);
		}
		
		// Checked a second time after the query, so nothing below runs if i() has become null
		// meanwhile.
		if (i() == null) return;
		
		Set<String> uninstalledPackages = new HashSet();

		// Added after the launcher loop, so they replace launcher entries for the same package,
		// and before the preference sets, so those sets can still mark them hidden.
		if (FeatureFlags.showPackageInstallers) {
			addInstalledApp(pm, "com.android.packageinstaller", uninstalledPackages);
			addInstalledApp(pm, "com.google.android.packageinstaller", uninstalledPackages);
		}
		
		AppPreferences prefs = AppPreferences.getInstance(i());
		Set<String> packages = prefs.getHiddenPackages();
		
		// Each hidden package becomes state 0, either on its existing entry or on a new item for
		// an installed package without a launcher activity.
		for (String pkgName : packages) {
			// Check if it is a launchable app
			HideAppItem app = (HideAppItem) appsByPackage.get(pkgName);
			
			if (app != null) {
				app.state = 0;
			} else {
				// Check if it is installed, but not launchable.
				ApplicationInfo appInfo = null;
				try {
					appInfo = pm.getApplicationInfo(pkgName, 0);
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				if (appInfo != null) {
					app = new HideAppItem(this);
					app.state = 0;
					app.appInfo = appInfo;
					app.label = app.appInfo.loadLabel(pm).toString();
					
					appsByPackage.put(app.appInfo.packageName, app);
				} else {
					uninstalledPackages.add(pkgName);
				}
			}
		}
		
		// Applied after the hidden set: a package listed in both ends in state 1.
		Set<String> hiddenPackages = prefs.getHiddenRecentPackages();
		
		for (String pkgName : hiddenPackages) {
			HideAppItem app = (HideAppItem) appsByPackage.get(pkgName);
			
			if (app != null) {
				app.state = 1;
			} else {
				// Check if it is installed, but not launchable.
				ApplicationInfo appInfo = null;
				try {
					appInfo = pm.getApplicationInfo(pkgName, 0);
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				if (appInfo != null) {
					app = new HideAppItem(this);
					app.state = 1;
					app.appInfo = appInfo;
					app.label = app.appInfo.loadLabel(pm).toString();
					
					appsByPackage.put(app.appInfo.packageName, app);
				} else {
					// A package missing from either set's lookup is collected only once, because
					// uninstalledPackages is a set.
					uninstalledPackages.add(pkgName);
				}
			}
		}
		
		// Remove any uninstalled apps
		for (String pkgName : uninstalledPackages) {
			// Each missing package is removed from both sets, whichever set listed it.
			prefs.removeHiddenPackage(pkgName);
			prefs.removeHiddenRecentPackage(pkgName);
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
		AppPreferences prefs = AppPreferences.getInstance(i());
		 
		if (listView.getAdapter().isEnabled(position)) {
			HideAppItem app = (HideAppItem) listView.getAdapter().getItem(position);
			HideViewHolder holder = (HideViewHolder) view.getTag();
			
			// The hidden set is checked before the recents set. The stored preferences, not
			// app.state, decide the action. A package in both sets leaves both.
			if (prefs.getHiddenPackages().contains(app.appInfo.packageName)) {
				// Both sets are cleared here, so a package listed in both is no longer hidden
				// anywhere.
				AppPreferences.getInstance(i()).removeHiddenPackage(app.appInfo.packageName);
				prefs.removeHiddenRecentPackage(app.appInfo.packageName);
				
				holder.checkBox.setChecked(false);
				app.state = 2;
				
				resortList();	// To resort the list
			} else if (prefs.getHiddenRecentPackages().contains(app.appInfo.packageName)) {
				AppPreferences.getInstance(i()).removeHiddenRecentPackage(app.appInfo.packageName);
				
				holder.checkBox.setChecked(false);
				app.state = 2;
				
				resortList();	// To resort the list
			} else {
				// The popup is anchored to the tapped row's checkbox and filled from a menu
				// resource.
				PopupMenu popupMenu = new PopupMenu(i(), holder.checkBox);
				MenuInflater menuInflater = popupMenu.getMenuInflater();
				menuInflater.inflate(2131755008, popupMenu.getMenu());
				
				// The listener receives the preferences, the tapped item and its row holder.
				popupMenu.setOnMenuItemClickListener(new HidePackageMenuListener(this, prefs, app, holder));
				
				popupMenu.show();
			}
		}
	}
}
