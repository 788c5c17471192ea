/*
 * Shows every launchable app in a two-section checklist and lets the user toggle whether each
 * package is in the stored excluded-packages setting. loadData builds appsByPackage from a
 * launcher-intent query. It then marks packages found in the excluded set as blacklisted, adds
 * excluded packages that are installed but not launchable, and drops excluded names that no longer
 * resolve. onLoaded has each AppListAdapter section rebuild itself from that shared map by
 * category. onItemClick flips both the stored setting and the entry's category, so the next
 * rebuild moves the row to the other section.
 */
package com.garnelin.easyswitch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelin.appcommon.a.CompositeAdapter;
import com.garnelin.appcommon.b.IconLoader;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.settings.SettingsManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExcludeAppsFragment extends AsyncListFragment implements
        AdapterView.OnItemClickListener {
    
    /**
     * Orders entries by label with the default-locale Collator, so sorting follows locale rules
     * rather than raw character codes; the raw Comparator only casts to AppEntry and delegates to
     * compareEntries.
     */
    private static final Comparator<AppEntry> labelComparator = new Comparator() {
        private final Collator collator = Collator.getInstance();
        public final int compare(Object a, Object b) {
            return compareEntries((AppEntry)a, (AppEntry)b);
        }
        public final int compareEntries(AppEntry a, AppEntry b) {
            return collator.compare(a.label, b.label);
        }
    };

    /**
     * Shared by loadData, onItemClick and both adapter sections. It is keyed by package name, so
     * an app with several launcher activities appears once, and the last ResolveInfo for a package
     * wins. Each entry's category decides which section shows it.
     */
    private Map<String, AppEntry> appsByPackage = new HashMap<String, AppEntry>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // The fragment handles row clicks itself so it can toggle the exclusion setting in
        // onItemClick.
        getListView().setOnItemClickListener(this);

        // Set adapter.
        CompositeAdapter adapter = new CompositeAdapter();
        // Sections are added in this order, blacklisted apps first and then all others; each
        // section filters the shared map by its own category.
        adapter.addAdapter(new AppListAdapter(getActivity(), AppEntry.CATEGORY_BLACKLISTED));
        adapter.addAdapter(new AppListAdapter(getActivity(), AppEntry.CATEGORY_OTHER));
        getListView().setAdapter(adapter);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Home-as-up is enabled only when the host is MainActivity; the cast requires the host to
        // extend BaseActivity.
        getActivity().setTitle(R.string.pref_exclude_more_apps);
        ((BaseActivity) getActivity()).setHomeAsUpEnabled(getActivity() instanceof MainActivity);
    }

    @Override
    protected boolean hasData() {
        // Data counts as present only when at least one enabled row exists across all sections.
        return getCompositeAdapter().getEnabledCount() > 0;
    }

    @Override
    protected void loadData() {
        // With no activity attached nothing is loaded, and the map keeps whatever an earlier load
        // left in it.
        if (getActivity() != null) {
            // Cleared first so apps uninstalled since an earlier load do not linger.
            appsByPackage.clear();
            final PackageManager pm = getActivity().getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only activities answering MAIN with the LAUNCHER category are listed, with no extra
            // flags; every such app starts in CATEGORY_OTHER.
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            for (int i = 0; i < resolveInfos.size(); i++) {
                ResolveInfo ri = resolveInfos.get(i);
                AppEntry entry = new AppEntry();
                entry.category = AppEntry.CATEGORY_OTHER;
                entry.appInfo = ri.activityInfo.applicationInfo;
                entry.label = entry.appInfo.loadLabel(pm).toString();
                // A second launcher activity of the same package overwrites the earlier entry,
                // which leaves one row per package.
                appsByPackage.put(entry.appInfo.packageName, entry);
            }

            // Add blacklisted apps.
            if (getActivity() != null) {
                // Each excluded package is handled in one of three ways. If it is already listed,
                // it is only recategorised. If it is installed but has no launcher activity, it is
                // fetched with getApplicationInfo and added. If it is not installed, it is
                // collected for removal.
                SettingsManager settings = SettingsManager.getInstance(getActivity());
                Set<String> excludedApps = settings.getExcludedPackages();
                // Removals are deferred until the loop over the excluded set has finished.
                Set<String> invalidApps = new HashSet<String>();
                for (String packageName : excludedApps) {
                    AppEntry entry = appsByPackage.get(packageName);
                    if (entry != null) {
                        // Move to blacklisted apps
                        entry.category = AppEntry.CATEGORY_BLACKLISTED;
                    } else {
                        // Get app info
                        android.content.pm.ApplicationInfo appInfo = null;
                        try {
                            // NameNotFoundException leaves appInfo null, which sends the package
                            // to invalidApps.
                            appInfo = pm.getApplicationInfo(packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        if (appInfo != null) {
                            // Add missing blacklisted apps
                            entry = new AppEntry();
                            entry.category = AppEntry.CATEGORY_BLACKLISTED;
                            entry.appInfo = appInfo;
                            entry.label = entry.appInfo.loadLabel(pm).toString();
                            appsByPackage.put(entry.appInfo.packageName, entry);
                        } else {
                            // Can't find the app
                            invalidApps.add(packageName);
                        }
                    }
                }

                // Remove invalid apps.
                for (String packageName : invalidApps) {
                    // Loading prunes stale package names from the stored setting as a side effect.
                    settings.removeExcludedPackage(packageName);
                }
            }
        }
    }

    @Override
    protected void onLoaded() {
        if (getActivity() != null) {
            CompositeAdapter adapter = getCompositeAdapter();
            // Each section refills its rows from appsByPackage before the data-set change is
            // announced.
            adapter.recycleAll();
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView list = (ListView) parent;
        // Clicks on positions the composite adapter reports as disabled are ignored.
        if (list.getAdapter().isEnabled(position)) {

            AppEntry entry = (AppEntry) list.getAdapter().getItem(position);
            // The row's tag is the ViewHolder stored by createHolder, so the checkbox can be
            // changed at once without rebinding the row.
            ViewHolder holder = (ViewHolder) view.getTag();

            // The stored excluded set, not the entry's category, decides which way the toggle
            // goes.
            if (SettingsManager.getInstance(getActivity()).getExcludedPackages()
                    .contains(entry.appInfo.packageName)) {
                // List selection -= entry
                SettingsManager.getInstance(getActivity()).removeExcludedPackage(
                        entry.appInfo.packageName);
                holder.checkBox.setChecked(false);
                // Changing the category in place moves the entry to the other section when the
                // sections next rebuild.
                entry.category = AppEntry.CATEGORY_OTHER;
            } else {
                // List selection += entry
                SettingsManager.getInstance(getActivity()).addExcludedPackage(
                        entry.appInfo.packageName);
                holder.checkBox.setChecked(true);
                entry.category = AppEntry.CATEGORY_BLACKLISTED;
            }
            // Reached after every toggle, once the stored setting and the entry's category agree.
            finishLoading();
        }
    }

    /**
     * Caches a row's child views. createHolder inflates manage_applications_item only when no view
     * is passed in; otherwise it reuses the holder kept in the view's tag.
     */
    private static class ViewHolder {
        public View rootView;
        public TextView nameView;
        public ImageView iconView;
        public CheckBox checkBox;

        public static ViewHolder createHolder(LayoutInflater inflater,
                View view,
                ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                View v = inflater.inflate(R.layout.manage_applications_item,
                        parent, false);
                holder = new ViewHolder();
                holder.rootView = v;
                holder.nameView = (TextView) v.findViewById(R.id.app_name);
                holder.iconView = (ImageView) v.findViewById(R.id.app_icon);
                holder.checkBox = (CheckBox) v.findViewById(R.id.check_box);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            return holder;
        }

    }

    /**
     * Represents one installed app. Its category picks the section, its label is used for sorting
     * and display, and its package name doubles as the icon key. No ready-made icon is offered;
     * loadIcon fetches the icon from the package manager.
     */
    private class AppEntry implements IconLoader.IconSource {
        static final int CATEGORY_BLACKLISTED = 0;
        static final int CATEGORY_OTHER = 2;

        int category;

        CharSequence label;

        ApplicationInfo appInfo;

        @Override
        public String getIconKey() {
            return appInfo.packageName;
        }

        @Override
        public Drawable getCachedIcon() {
            return null;
        }

        @Override
        public Drawable loadIcon(Context context) {
            return appInfo.loadIcon(context.getPackageManager());
        }
    }

    /**
     * Holds one section of the composite list and shows only entries of its own category. recycle
     * refills it from appsByPackage, and getHeaderView supplies the section title.
     */
    private class AppListAdapter extends ArrayAdapter<AppEntry> implements
            CompositeAdapter.Section {

        private final LayoutInflater inflater;

        private final SettingsManager settings;

        private final int category;

        public AppListAdapter(Context context, int category) {
            super(context, 0);
            this.category = category;
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            settings = SettingsManager.getInstance(context);
        }

        @Override
        public void recycle() {
            // Cleared before refilling so rows from the previous load are not duplicated.
            clear();
            List<AppEntry> entries = new ArrayList<AppEntry>();
            // Both branches collect the entries of this section's category and sort them by label;
            // any other category value leaves the section empty.
            if (this.category == AppEntry.CATEGORY_BLACKLISTED) {
                for (AppEntry entry : appsByPackage.values()) {
                    if (entry.category == this.category) {
                        entries.add(entry);
                    }
                }
                Collections.sort(entries, labelComparator);
            } else if (this.category == AppEntry.CATEGORY_OTHER) {
                for (AppEntry entry : appsByPackage.values()) {
                    if (entry.category == this.category) {
                        entries.add(entry);
                    }
                }
                Collections.sort(entries, labelComparator);
            }

            addAll(entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = ViewHolder.createHolder(inflater,
                    convertView,
                    parent);
            View view = holder.rootView;

            AppEntry entry = getItem(position);
            holder.nameView.setText(entry.label);
            // The check state is read from the stored setting each time the row is bound, not from
            // the entry's category.
            holder.checkBox.setChecked(settings.getExcludedPackages().contains(
                    entry.appInfo.packageName));
            IconLoader.getInstance(getContext()).loadIcon(holder.iconView, entry);
            return view;
        }

        @Override
        public View getHeaderView(View groupView, ViewGroup parent) {
            // groupView may be an earlier header passed back for reuse; when it is null,
            // preference_category is inflated.
            TextView view = (TextView) groupView;
            if (view == null) {
                view = (TextView) inflater.inflate(R.layout.preference_category,
                        parent, false);
            }
            if (category == AppEntry.CATEGORY_BLACKLISTED) {
                view.setText(R.string.list_recent_blacklist);
            } else if (category == AppEntry.CATEGORY_OTHER) {
                view.setText(R.string.list_other_apps);
            }
            return view;
        }
    }
}
