/*
 * Lets the user choose favorite shortcuts from launchable apps, built-in entries and saved
 * shortcuts, shown in favorite (0), built-in (1) and other (2) sections. loadItems fills
 * appsByPackage keyed by getKey(): launcher activities get state 2, this app's AllAppsActivity and
 * the home, recents, notifications and settings entries get state 1 with builtIn set, and each
 * saved favorite then gets state 0 and its stored order. Saved favorites that can't be rebuilt are
 * removed from preferences. Taps toggle favorites within FeatureFlags.maxFavorites, and a cached
 * add-shortcut item opens AddShortcutFragment.
 */
package com.garnelin.easyswitch.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garnelin.appcommon.adapter.SectionedAdapter;
import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.preferences.AppPreferences;
import com.garnelin.easyswitch.util.AppItem;
import com.garnelin.easyswitch.util.FeatureFlags;
import com.garnelin.easyswitch.util.ShortcutItem;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteAppsFragment extends AsyncListFragment implements AdapterView.OnItemClickListener {
	/**
	 * Static, so one comparator instance serves every fragment instance.
	 */
	static final Comparator appComparator = new FavoriteAppComparator();

	/**
	 * Keyed by each item's getKey(); entries added later with an equal key replace earlier ones.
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
		
		// Sections: 0 = favorite, 1 = built-in, 2 = not favorite
		SectionedAdapter adapter = new SectionedAdapter();
		adapter.addSection(new FavoriteAppsSection(this, i(), 0));
		adapter.addSection(new FavoriteAppsSection(this, i(), 1));
		adapter.addSection(new FavoriteAppsSection(this, i(), 2));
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
		
		i().setTitle(2131558471);
		((TitledActivity) i()).setHomeAsUpEnabled(i() instanceof MainActivity);
	}
	
	@Override
	protected boolean hasItems() {
		return getListAdapter().getTotalCount() > 0;
	}
	
	@Override
	protected void loadItems() {
		if (i() == null) return;
		
		appsByPackage.clear();
		
		PackageManager pm = i().getPackageManager();
		String myPackageName = i().getPackageName();
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		List<ResolveInfo> repoActivities = pm.queryIntentActivities(intent , 0);
		
		for (int i = 0; i < repoActivities.size(); i++) {
			ResolveInfo info = (ResolveInfo) repoActivities.get(i);

			FavoriteAppItem app = new FavoriteAppItem(pm, info.activityInfo);
			app.state = 2;
			
			appsByPackage.put(app.getKey(), app);
		}
		
		// Put after the launcher loop, so it replaces any launcher entry with the same key and is
		// marked built-in.
		FavoriteAppItem app = FavoriteAppItem.create(pm, new ComponentName(myPackageName, AllAppsActivity.class.getName()).flattenToShortString());
		app.state = 1;
		app.builtIn = true;
		appsByPackage.put(app.getKey(), app);
		
		// Built-in shortcuts
		app = FavoriteAppItem.create(AppItem.homeItem(h()));
		app.state = 1;
		app.builtIn = true;
		appsByPackage.put(app.getKey(), app);

		app = FavoriteAppItem.create(AppItem.recentsItem(h()));
		app.state = 1;
		app.builtIn = true;
		appsByPackage.put(app.getKey(), app);
		
		app = FavoriteAppItem.create(AppItem.notificationsItem(h()));
		app.state = 1;
		app.builtIn = true;
		appsByPackage.put(app.getKey(), app);
		
		app = FavoriteAppItem.create(AppItem.settingsItem(h()));
		app.state = 1;
		app.builtIn = true;
		appsByPackage.put(app.getKey(), app);
		
		AppPreferences prefs = AppPreferences.getInstance(i());
		// Favorites found in the map take state 0 and their stored order; a built-in entry keeps
		// builtIn = true, which lets it return to state 1 when unfavorited.
		for (ShortcutItem shortcutItem : (List<ShortcutItem>) prefs.getFavoriteShortcuts(false)) {
			String pkgName = shortcutItem.getKey();
			FavoriteAppItem app2 = (FavoriteAppItem) appsByPackage.get(pkgName);
			
			if (app2 != null) {
				app2.state = 0;
				app2.order = shortcutItem.order;
			} else {
				// A stored component is tried before a stored intent; with neither, app2 stays
				// null and the favorite is removed.
				if (shortcutItem.getComponent() != null) {
					app2 = FavoriteAppItem.create(pm, shortcutItem.getComponent());
				} else if (shortcutItem.getIntent() != null) {
					app2 = FavoriteAppItem.create(pm, shortcutItem.getIntent());
				}
				
				// Entries rebuilt here are stored under the shortcut's key; when app2 is null,
				// removeFavoriteApp is called with that key.
				if (app2 != null) {
					app2.state = 0;
					app2.order = shortcutItem.order;
					
					appsByPackage.put(shortcutItem.getKey(), app2);
				} else {
					// Clean up uninstalled apps
					prefs.removeFavoriteApp(pkgName);
				}
			}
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
			FavoriteAppItem app = (FavoriteAppItem) listView.getAdapter().getItem(position);
			FavoriteViewHolder holder = (FavoriteViewHolder) view.getTag();
			
			// Identity comparison with the cached item from getAddShortcutItem.
			if (app == getAddShortcutItem()) {
				// Example: with maxFavorites at 5 and five favorites stored, only the toast
				// appears and no fragment is opened.
				if (AppPreferences.getInstance(i()).getFavoriteApps().size() >= FeatureFlags.maxFavorites) {
					Toast.makeText(i(), i().getString(2131558575, FeatureFlags.maxFavorites), Toast.LENGTH_SHORT).show();
				} else {
					k().a().b(R.id.fragment_holder, new AddShortcutFragment(), null).a((String) null).a();
				}
			} else {
				if (AppPreferences.getInstance(i()).getFavoriteApps().contains(app.getKey())) {
					AppPreferences.getInstance(i()).removeFavoriteApp(app.getKey());
					
					holder.checkBox.setChecked(false);
					// Built-in entries fall back to section 1, all others to section 2.
					app.state = app.builtIn ? 1 : 2;
					// Items carrying an intent are dropped from appsByPackage when unfavorited,
					// while other items stay with their new state.
					if (app.intent != null) {
						appsByPackage.remove(app.getKey());
					}
				} else {
					// The limit is checked only when adding; returning here also skips resortList.
					if (AppPreferences.getInstance(i()).getFavoriteApps().size() >= FeatureFlags.maxFavorites) {
						Toast.makeText(i(), i().getString(2131558575, FeatureFlags.maxFavorites), Toast.LENGTH_SHORT).show();
						return;
					} else {
						AppPreferences.getInstance(i()).addFavoriteApp(app.id);
						
						holder.checkBox.setChecked(true);
						app.state = 0;
					}
				}
				
				resortList();	// To resort the list
			}
		}
	}
	
	/**
	 * Created lazily by getAddShortcutItem and then reused for the life of the fragment instance.
	 */
	FavoriteAppItem addShortcutItem = null;
	
	final FavoriteAppItem getAddShortcutItem() {
		if (addShortcutItem == null) {
			// State 2 places the add-shortcut entry among the non-favorites.
			addShortcutItem = new AddShortcutItem(this);
			addShortcutItem.id = "add_shortcut";
			addShortcutItem.label = b(2131558582);
			addShortcutItem.state = 2;
		}
		return addShortcutItem;
	}
}
