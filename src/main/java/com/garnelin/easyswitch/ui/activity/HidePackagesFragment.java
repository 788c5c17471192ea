/*
 * Shows installed apps in three list sections (apps hidden, apps totally hidden, and all others)
 * and lets the user move each app between them. The choice is kept in the immersive and totally
 * immersive package sets of SettingsManager. loadData fills the shared apps map from launcher
 * activities, from two package installer packages when FloatingPanelManager.SDK_AT_LEAST_M holds,
 * and from both settings sets, giving each entry a state of 0, 1 or 2. onLoaded has the composite
 * adapter rebuild its three AppListAdapter sections, each keeping the entries whose state equals
 * its mode. A click either clears a hidden app from the sets or offers a popup to add an unhidden
 * one, then updates the entry's state and calls finishLoading.
 */
package com.garnelin.easyswitch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelin.appcommon.a.CompositeAdapter;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.appcommon.b.IconLoader;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.floating.FloatingPanelManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HidePackagesFragment extends AsyncListFragment implements AdapterView.OnItemClickListener {
	/**
	 * One row's data, keyed by package name in apps. The package name doubles as the icon key,
	 * getCachedIcon always returns null, and loadIcon reads the icon through the package manager
	 * each time it is called.
	 */
	private class AppEntry implements IconLoader.IconSource {
		ApplicationInfo info;
		CharSequence label;
		/**
		 * Entries sort by sortKey from highest down. Only loadPackageInfo sets it, to 100, so the
		 * package installer entries lead their section while all others keep 0.
		 */
		long sortKey;
		// 0 = hidden, 1 = totally hidden, 2 = not hidden
		int state;

		@Override
		public String getIconKey() {
			return info.packageName;
		}

		@Override
		public Drawable getCachedIcon() {
			return null;
		}

		@Override
		public Drawable loadIcon(Context context) {
			return info.loadIcon(context.getPackageManager());
		}
	}

	/**
	 * Orders by sortKey descending, then by label using the default locale's Collator. For
	 * example, keys 100 and 0 give -1, so the entry with 100 comes first; equal keys fall back to
	 * comparing labels.
	 */
	private static final Comparator<AppEntry> APP_COMPARATOR = new Comparator<AppEntry>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(AppEntry object1, AppEntry object2) {
			if (object1.sortKey > object2.sortKey) {
				return -1;
			} else if (object1.sortKey < object2.sortKey) {
				return 1;
			} else {
				return collator.compare(object1.label, object2.label);
			}
		}
	};

	/**
	 * Filled by loadData, updated by onItemClick, and read by each section's recycle. There is one
	 * entry per package, so a later put for the same package replaces the earlier entry.
	 */
	private Map<String, AppEntry> apps = new HashMap<>();

	static class ItemViewHolder {
		public View rowView;
		public TextView label;
		public ImageView icon;
		public CheckBox checkBox;

		/**
		 * Reuses the holder stored in a recycled row's tag, or inflates a new row and stores its
		 * holder as the tag. onItemClick reads that tag to reach the row's checkbox.
		 */
		public static ItemViewHolder of(LayoutInflater inflater, View convertView, ViewGroup parent) {
			if (convertView == null) {
				View view = inflater.inflate(R.layout.manage_applications_item, parent, false);
				ItemViewHolder holder = new ItemViewHolder();
				holder.rowView = view;
				holder.label = (TextView) view.findViewById(R.id.app_name);
				holder.icon = (ImageView) view.findViewById(R.id.app_icon);
				holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);
				view.setTag(holder);
				return holder;
			} else {
				return (ItemViewHolder) convertView.getTag();
			}
		}
	}

	/**
	 * One list section. mode is compared with AppEntry.state (0 for hidden, 1 for totally hidden,
	 * 2 for the rest) and also picks the header text.
	 */
	private class AppListAdapter extends ArrayAdapter<AppEntry> implements CompositeAdapter.Section {
		private final int mode;
		private final LayoutInflater inflater;
		private final SettingsManager settings;

		public AppListAdapter(Context context, int mode) {
			super(context, 0);
			this.mode = mode;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			settings = SettingsManager.getInstance(context);
		}

		@Override
		public void recycle() {
			clear();
			List<AppEntry> list = new ArrayList<>();
			for (AppEntry entry : apps.values()) {
				if (entry.state == mode) {
					list.add(entry);
				}
			}
			Collections.sort(list, APP_COMPARATOR);
			addAll(list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = ItemViewHolder.of(inflater, convertView, parent);
			View view = holder.rowView;
			AppEntry app = getItem(position);
			holder.label.setText(app.label);
			// The checked state comes from the settings sets rather than entry.state, and a
			// package in either set shows checked.
			holder.checkBox.setChecked(
					settings.getImmersivePackages().contains(app.info.packageName) ||
					settings.getTotallyImmersivePackages().contains(app.info.packageName));
			IconLoader.getInstance(getContext()).loadIcon(holder.icon, app);
			return view;
		}

		@Override
		public View getHeaderView(View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			// A recycled header view is reused and only its text changes.
			if (view == null) {
				view = (TextView) inflater.inflate(R.layout.preference_category, parent, false);
			}
			if (mode == 0) {
				view.setText(R.string.list_hide_apps);
			} else if (mode == 1) {
				view.setText(R.string.list_totally_hide_apps);
			} else if (mode == 2) {
				view.setText(R.string.list_other_apps);
			}
			return view;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		getListView().setOnItemClickListener(this);
		// Sections are added in mode order, so the list shows hidden apps first, then totally
		// hidden ones, then the rest.
		CompositeAdapter adapter = new CompositeAdapter();
		adapter.addAdapter(new AppListAdapter(getActivity(), 0));
		adapter.addAdapter(new AppListAdapter(getActivity(), 1));
		adapter.addAdapter(new AppListAdapter(getActivity(), 2));
		getListView().setAdapter(adapter);
		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.pref_hide_from_apps);
		((BaseActivity) getActivity()).setHomeAsUpEnabled(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		final ListView listView = (ListView) parent;
		final SettingsManager settings = SettingsManager.getInstance(getActivity());
		// Positions the composite adapter reports as disabled are ignored.
		if (listView.getAdapter().isEnabled(position)) {
			final AppEntry entry = (AppEntry) listView.getAdapter().getItem(position);
			final ItemViewHolder holder = (ItemViewHolder) view.getTag();
			// The immersive set is checked first. A package listed in both sets is removed from
			// both on this click, as its row shows it unhidden.
			if (settings.getImmersivePackages().contains(entry.info.packageName)) {
				SettingsManager.getInstance(getActivity())
						.removeImmersivePackage(entry.info.packageName);
				settings.removeTotallyImmersivePackage(entry.info.packageName);
				holder.checkBox.setChecked(false);
				// State 2 moves the entry to the last section the next time the sections recycle.
				entry.state = 2;
				finishLoading();
			} else if (settings.getTotallyImmersivePackages().contains(entry.info.packageName)) {
				SettingsManager.getInstance(getActivity())
						.removeTotallyImmersivePackage(entry.info.packageName);
				holder.checkBox.setChecked(false);
				entry.state = 2;
				finishLoading();
			} else {
				// An unhidden app gets a popup anchored on its checkbox. Nothing changes until one
				// of the two items is picked, and dismissing the popup leaves the entry as it is.
				final PopupMenu popupMenu = new PopupMenu(getActivity(), holder.checkBox);
				popupMenu.getMenuInflater().inflate(R.menu.add_hide_pkg, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (item.getItemId() == R.id.hide_from_app) {
							settings.addImmersivePackage(entry.info.packageName);
							holder.checkBox.setChecked(true);
							entry.state = 0;
						} else if (item.getItemId() == R.id.totally_hide_from_app) {
							settings.addTotallyImmersivePackage(entry.info.packageName);
							holder.checkBox.setChecked(true);
							entry.state = 1;
						}
						// Reached for any menu item, even one matching neither id.
						finishLoading();
						return true;
					}
				});
				popupMenu.show();
			}
		}
	}

	@Override
	protected boolean hasData() {
		// True when the composite adapter has at least one enabled position.
		return getCompositeAdapter().getEnabledCount() > 0;
	}

	/**
	 * Adds the package with state 2 and sortKey 100 if it is installed, replacing any entry
	 * already in apps. Otherwise its name goes to removeList, which later drops it from both
	 * settings sets.
	 */
	private void loadPackageInfo(PackageManager pm, String pkg,
	                             Set<String> removeList) {
		AppEntry entry = apps.get(pkg);
		ApplicationInfo info = null;
		try {
			info = pm.getApplicationInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (info != null) {
			entry = new AppEntry();
			entry.state = 2;
			entry.info = info;
			entry.sortKey = 100l;
			entry.label = entry.info.loadLabel(pm).toString();
			apps.put(entry.info.packageName, entry);
		} else {
			removeList.add(pkg);
		}
	}

	@Override
	protected void loadData() {
		// Nothing loads without an activity, as the package manager and the settings are reached
		// through it.
		if (getActivity() != null) {
			PackageManager pm = getActivity().getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Each app with a launcher activity gets a state-2 entry. An app with several launcher
			// activities is put once per activity, so the last put stays.
			List<ResolveInfo> infoList = pm.queryIntentActivities(mainIntent, 0);
			for (int i = 0; i < infoList.size(); i++) {
				ResolveInfo info = infoList.get(i);
				AppEntry entry = new AppEntry();
				entry.state = 2;
				entry.info = info.activityInfo.applicationInfo;
				entry.label = entry.info.loadLabel(pm).toString();
				apps.put(entry.info.packageName, entry);
			}

			if (getActivity() != null) {
				Set<String> removeList = new HashSet<String>();
				if (FloatingPanelManager.SDK_AT_LEAST_M) {
					loadPackageInfo(pm, "com.android.packageinstaller", removeList);
					loadPackageInfo(pm, "com.google.android.packageinstaller", removeList);
				}
				SettingsManager settings = SettingsManager.getInstance(getActivity());
				// Packages in the immersive set get state 0. Entries already in apps are updated
				// in place, others are looked up, and uninstalled ones are collected for removal.
				for (String immersivePackage : settings.getImmersivePackages()) {
					AppEntry entry = apps.get(immersivePackage);
					if (entry == null) {
						ApplicationInfo info = null;
						try {
							info = pm.getApplicationInfo(immersivePackage, 0);
						} catch (PackageManager.NameNotFoundException e) {
						}
						if (info != null) {
							entry = new AppEntry();
							entry.state = 0;
							entry.info = info;
							entry.label = entry.info.loadLabel(pm).toString();
							apps.put(entry.info.packageName, entry);
						} else {
							removeList.add(immersivePackage);
						}
					} else {
						entry.state = 0;
					}
				}
				// Runs after the immersive loop, so a package in both sets ends with state 1 and
				// shows in the totally hidden section.
				for (String totallyImmersivePackage : settings.getTotallyImmersivePackages()) {
					AppEntry entry = apps.get(totallyImmersivePackage);
					if (entry == null) {
						ApplicationInfo info = null;
						try {
							info = pm.getApplicationInfo(totallyImmersivePackage, 0);
						} catch (PackageManager.NameNotFoundException e) {
						}
						if (info != null) {
							entry = new AppEntry();
							entry.state = 1;
							entry.info = info;
							entry.label = entry.info.loadLabel(pm).toString();
							apps.put(entry.info.packageName, entry);
						} else {
							removeList.add(totallyImmersivePackage);
						}
					} else {
						entry.state = 1;
					}
				}
				// Drop packages that are no longer installed from the settings
				for (String removePackage : removeList) {
					// Removal waits until both loops finish, so neither set changes while it is
					// being iterated.
					settings.removeImmersivePackage(removePackage);
					settings.removeTotallyImmersivePackage(removePackage);
				}
			}
		}
	}

	@Override
	protected void onLoaded() {
		if (getActivity() != null) {
			CompositeAdapter adapter = getCompositeAdapter();
			// The sections are rebuilt from apps before the list is told its data changed.
			adapter.recycleAll();
			adapter.notifyDataSetChanged();
		}
	}
}
