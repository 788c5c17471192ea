/*
 * Lets the user pick up to 40 favorite items from launcher activities, built-in actions and custom
 * entries, shown in three sections: favorites, pinned actions and other apps. loadData fills
 * favoritesByKey with every launcher activity and then the pinned items. It then marks stored
 * favorites with their rank, creating entries that are missing and deleting favorites that cannot
 * be loaded from the settings. onLoaded has each FavoriteAdapter section rebuild from that map.
 * onItemClick toggles the stored favorite and the entry's category, or opens AddShortcutFragment
 * from the extra first row of the other-apps section.
 */
package com.garnelin.easyswitch.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.appcommon.a.CompositeAdapter;
import com.garnelin.appcommon.b.IconLoader;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.ActionItem;
import com.garnelin.easyswitch.item.AppItem;
import com.garnelin.easyswitch.item.ItemFactory;
import com.garnelin.easyswitch.item.ItemSpec;
import com.garnelin.easyswitch.settings.SettingsManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteAppsFragment extends AsyncListFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Puts ranked entries (rank other than -1) before unranked ones, orders ranked entries by rank
     * and orders unranked ones by locale-aware label. Example: ranks 3 and 1 give 1 then 3; rank 2
     * against -1 puts the rank-2 entry first; two entries at -1 fall back to label order.
     */
    private static final Comparator<FavoriteEntry> rankComparator = new Comparator() {
        private final Collator collator = Collator.getInstance();

        public final int compare(Object a, Object b) {
            return compareEntries((FavoriteEntry) a, (FavoriteEntry) b);
        }

        public final int compareEntries(FavoriteEntry a, FavoriteEntry b) {
            if (a.rank != -1 && b.rank != -1) {
                return a.rank < b.rank ? -1 : 1;
            }
            return a.rank != -1 ? -1
                               : b.rank != -1 ? 1
                                              : collator.compare(a.label, b.label);
        }
    };

    /**
     * Locale-aware label order, used for the pinned and other-apps sections.
     */
    private static final Comparator<FavoriteEntry> labelComparator = new Comparator() {
        private final Collator collator = Collator.getInstance();

        public final int compare(Object a, Object b) {
            return compareEntries((FavoriteEntry) a, (FavoriteEntry) b);
        }

        public final int compareEntries(FavoriteEntry a, FavoriteEntry b) {
            return collator.compare(a.label, b.label);
        }
    };

    /**
     * Shared by loadData, onItemClick and every section, and keyed by FavoriteEntry.key(). A
     * launcher activity, a built-in item and a stored favorite with the same key therefore
     * collapse into one entry, whose category picks its section.
     */
    private Map<String, FavoriteEntry> favoritesByKey =
            new HashMap<String, FavoriteEntry>();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView list = (ListView) parent;
        if (list.getAdapter().isEnabled(position)) {

            FavoriteEntry entry = (FavoriteEntry) list.getAdapter().getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();

            // The add-shortcut row is a single cached instance, so an identity check detects it.
            if (entry == addShortcutItem()) {
                // Adding a shortcut is refused once 40 favorites are stored, and the toast formats
                // the same limit into its message.
                if (SettingsManager.getInstance(getActivity()).getFavoritePackages().size() >= 40) {
                    Toast.makeText(getActivity(),
                            getActivity().getString(R.string.favorite_apps_limitation_toast,
                                    40),
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Replaces this fragment in R.id.container and adds the change to the back
                    // stack, so Back returns to this list.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container,
                                    new AddShortcutFragment(),
                                    null)
                            .addToBackStack(null)
                            .commit();
                }
            } else {
                // The stored favorites, checked by the entry's key, decide which way the toggle
                // goes.
                if (SettingsManager.getInstance(getActivity())
                        .getFavoritePackages()
                        .contains(entry.key())) {
                    // List selection -= entry
                    SettingsManager.getInstance(getActivity()).removeFavoriteByComponent(
                            entry.key());
                    holder.checkBox.setChecked(false);
                    // A deselected built-in item returns to the pinned section; any other entry
                    // goes to the other-apps section.
                    entry.category = entry.pinned ? FavoriteEntry.CATEGORY_PINNED :
                                     FavoriteEntry.CATEGORY_OTHER;
                    // Action-based entries are created only from stored favorites, so a deselected
                    // one is dropped from the map instead of moving to another section.
                    if (entry.action != null) {
                        favoritesByKey.remove(entry.key());
                    }
                } else {
                    // The same 40-item cap applies here, checked before anything is stored.
                    if (SettingsManager.getInstance(getActivity()).getFavoritePackages()
                                    .size() >= 40) {
                        Toast.makeText(getActivity(),
                                getActivity().getString(R.string.favorite_apps_limitation_toast,
                                        40),
                                Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // List selection += entry
                    SettingsManager.getInstance(getActivity()).addFavoriteLauncher(
                            entry.componentName);
                    // The checkbox is set directly on the holder so the row shows the change
                    // before any rebuild.
                    holder.checkBox.setChecked(true);
                    // The rank is left unchanged, so a newly added entry with rank -1 sorts after
                    // every ranked favorite.
                    entry.category = FavoriteEntry.CATEGORY_FAVORITE;
                }
                // Reached after each toggle that changes a setting; a refused add returns earlier
                // and skips it.
                finishLoading();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        // The fragment handles row clicks itself; see onItemClick.
        getListView().setOnItemClickListener(this);

        // Set adapter.
        CompositeAdapter adapter = new CompositeAdapter();
        // Sections are added in this order: favorites, then pinned actions, then other apps, each
        // filtering the shared map by category.
        adapter.addAdapter(new FavoriteAdapter(getActivity(), FavoriteEntry.CATEGORY_FAVORITE));
        adapter.addAdapter(new FavoriteAdapter(getActivity(), FavoriteEntry.CATEGORY_PINNED));
        adapter.addAdapter(new FavoriteAdapter(getActivity(), FavoriteEntry.CATEGORY_OTHER));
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
        // Home-as-up is enabled only when the host is MainActivity.
        getActivity().setTitle(R.string.pref_add_favorite_apps);
        ((BaseActivity) getActivity()).setHomeAsUpEnabled(getActivity() instanceof MainActivity);
    }

    @Override
    protected boolean hasData() {
        return getCompositeAdapter().getEnabledCount() > 0;
    }

    @Override
    protected void loadData() {
        // With no activity attached nothing is loaded, and the map keeps its previous contents.
        if (getActivity() != null) {
            Context context = getContext();
            PackageManager pm = context.getPackageManager();
            String myPackageName = context.getPackageName();
            // Cleared so that all entries, including action favorites, are rebuilt from current
            // data.
            favoritesByKey.clear();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            for (int i = 0; i < resolveInfos.size(); i++) {
                ResolveInfo ri = resolveInfos.get(i);
                // Keyed by the flattened component name, so two launcher activities of one package
                // stay separate rows.
                FavoriteEntry entry = new FavoriteEntry(pm, ri.activityInfo);
                entry.category = FavoriteEntry.CATEGORY_OTHER;
                favoritesByKey.put(entry.key(), entry);
            }

            // Add pinned items.
            if (getActivity() != null) {
                // This app's own AllAppsActivity is resolved through the package manager and shown
                // as a pinned item.
                FavoriteEntry entry = FavoriteEntry.fromComponent(pm,
                        new ComponentName(myPackageName,
                                AllAppsActivity.class.getName()).flattenToShortString());
                entry.category = FavoriteEntry.CATEGORY_PINNED;
                favoritesByKey.put(entry.key(), entry);
                entry.pinned = true;

                // The built-in items from ItemFactory are keyed by their AppItem flat key, so a
                // stored favorite with that key later finds and promotes them.
                entry = FavoriteEntry.fromAppItem(ItemFactory.getDeleteIcon(context));
                entry.category = FavoriteEntry.CATEGORY_PINNED;
                entry.pinned = true;
                favoritesByKey.put(entry.key(), entry);

                entry = FavoriteEntry.fromAppItem(ItemFactory.getBackKey(context));
                entry.category = FavoriteEntry.CATEGORY_PINNED;
                entry.pinned = true;
                favoritesByKey.put(entry.key(), entry);

                entry = FavoriteEntry.fromAppItem(ItemFactory.getHomeKey(context));
                entry.category = FavoriteEntry.CATEGORY_PINNED;
                entry.pinned = true;
                favoritesByKey.put(entry.key(), entry);

                entry = FavoriteEntry.fromAppItem(ItemFactory.getRecentKey(context));
                entry.category = FavoriteEntry.CATEGORY_PINNED;
                entry.pinned = true;
                favoritesByKey.put(entry.key(), entry);

                // Add custom favorite items
                SettingsManager settings = SettingsManager.getInstance(context);
                // Each stored favorite is matched by key. If an entry with that key exists, it
                // moves to the favorites section with the stored position as its rank. Otherwise
                // an entry is built from the component string or, failing that, from the action
                // source.
                for (ItemSpec favorite : settings.getFavorites(false)) {
                    String key = favorite.getKey();
                    FavoriteEntry fav = favoritesByKey.get(key);
                    if (fav != null) {
                        // Move to favorite
                        fav.category = FavoriteEntry.CATEGORY_FAVORITE;
                        fav.rank = favorite.position;
                        continue;
                    }
                    // The component string takes precedence over the action source; if neither is
                    // present, fav stays null.
                    if (favorite.getComponentString() != null) {
                        fav = FavoriteEntry.fromComponent(pm, favorite.getComponentString());
                    } else if (favorite.getSource() != null) {
                        fav = FavoriteEntry.fromActionItem(pm, favorite.getSource());
                    }
                    // A favorite that cannot be rebuilt is removed from the settings by its key.
                    if (fav != null) {
                        fav.category = FavoriteEntry.CATEGORY_FAVORITE;
                        // The rank takes ItemSpec.position so that rankComparator reproduces the
                        // stored order.
                        fav.rank = favorite.position;
                        favoritesByKey.put(favorite.getKey(), fav);
                    } else {
                        // Can't load favorite
                        settings.removeFavoriteByComponent(key);
                    }
                }
            }
        }
    }

    @Override
    protected void onLoaded() {
        if (getActivity() != null) {
            CompositeAdapter adapter = getCompositeAdapter();
            // Each section refills its rows from favoritesByKey before the change is announced.
            adapter.recycleAll();
            adapter.notifyDataSetChanged();
        }
    }

    // Not thread safe
    FavoriteEntry addShortcutEntry = null;

    /**
     * Lazily creates the single synthetic add-shortcut row and returns the same instance on later
     * calls; onItemClick and getView rely on that identity. Its category is OTHER, but it is never
     * put in favoritesByKey, so recycle has to insert it explicitly.
     */
    private FavoriteEntry addShortcutItem() {
        if (addShortcutEntry == null) {
            addShortcutEntry = new FavoriteEntry() {
                @Override
                public String getIconKey() {
                    // A fixed icon key; the drawable itself comes from this app's ic_add_shortcuts
                    // resource.
                    return "add_favorite_add_shortcut";
                }

                @Override
                public Drawable getCachedIcon() {
                    return null;
                }

                @Override
                public Drawable loadIcon(android.content.Context context) {
                    return ContextCompat.getDrawable(context, R.drawable.ic_add_shortcuts);
                }
            };
            addShortcutEntry.componentName = "add_shortcut";
            addShortcutEntry.label = getString(R.string.add_shortcut);
            addShortcutEntry.category = FavoriteEntry.CATEGORY_OTHER;
        }
        return addShortcutEntry;
    }

    /**
     * Represents one selectable item, backed by a launcher ActivityInfo, an ActionItem or an
     * AppItem shortcut. category selects the section, and rank orders favorites, with -1 meaning
     * unranked. pinned marks built-in items that go back to the pinned section when deselected.
     */
    private static class FavoriteEntry implements IconLoader.IconSource {
        public static final int CATEGORY_FAVORITE = 0;
        public static final int CATEGORY_PINNED = 1;
        public static final int CATEGORY_OTHER = 2;

        int category;

        public int rank = -1;

        ActivityInfo activityInfo;

        CharSequence label;

        String componentName;

        boolean pinned;
        ActionItem action;

        AppItem shortcut;

        /**
         * The component name is stored in flattened short form, which drops the package from the
         * class name when the class lives inside that package.
         */
        public FavoriteEntry(PackageManager pm, ActivityInfo activityInfo) {
            this.activityInfo = activityInfo;
            this.componentName = new ComponentName(
                    activityInfo.applicationInfo.packageName,
                    activityInfo.name).flattenToShortString();
            this.label = activityInfo.loadLabel(pm).toString();
        }

        public FavoriteEntry() {
        }

        /**
         * Tries the shortcut flat key first, then the action key, then the component name. The
         * same key indexes favoritesByKey and is checked against the stored favorites.
         */
        public String key() {
            return shortcut != null ? shortcut.getFlatKey() : action != null ? action.getKey() : componentName;
        }

        @Override
        public String getIconKey() {
            // Launcher entries use the package name joined with the activity name as the icon key,
            // so activities of one package get separate icons.
            return shortcut != null ? shortcut.getFlatKey() : action != null ? action.getKey() :
                    activityInfo.packageName + activityInfo.name;
        }

        @Override
        public Drawable getCachedIcon() {
            // Only shortcuts carry a ready drawable; every other entry returns null and leaves the
            // icon to loadIcon.
            return (shortcut != null ? shortcut.icon : null);
        }

        @Override
        public Drawable loadIcon(android.content.Context context) {
            return (shortcut != null) ? shortcut.icon :
                   ((action != null) ? action.loadIcon(context) :
                    activityInfo.loadIcon(context.getPackageManager()));
        }

        /**
         * Returns null when the string does not parse or the activity cannot be found; loadData
         * treats null as a favorite that cannot be loaded.
         */
        public static FavoriteEntry fromComponent(PackageManager pm, String flatComponentName) {
            ComponentName componentName = ComponentName.unflattenFromString(flatComponentName);
            ActivityInfo activityInfo = null;
            if (componentName != null) {
                try {
                    activityInfo = pm.getActivityInfo(componentName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            return (activityInfo != null) ? new FavoriteEntry(pm, activityInfo) : null;
        }

        /**
         * pm is not read here. The entry has no componentName, so key() comes from the action.
         */
        public static FavoriteEntry fromActionItem(PackageManager pm, ActionItem action) {
            FavoriteEntry entry = new FavoriteEntry();
            entry.action = action;
            entry.label = action.label;
            return entry;
        }

        public static FavoriteEntry fromAppItem(AppItem shortcut) {
            FavoriteEntry entry = new FavoriteEntry();
            entry.shortcut = shortcut;
            entry.label = shortcut.label;
            // componentName mirrors the flat key, so addFavoriteLauncher stores the same value
            // that key() returns.
            entry.componentName = shortcut.getFlatKey();
            return entry;
        }
    }

    /**
     * Caches a row's child views. A layout is inflated only when no view is passed in; otherwise
     * the holder kept in the view's tag is reused.
     */
    private static class ViewHolder {
        public View rootView;
        public TextView nameView;
        public TextView summaryView;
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
                holder.summaryView = (TextView) v.findViewById(R.id.app_summary);
                holder.iconView = (ImageView) v.findViewById(R.id.app_icon);
                holder.checkBox = (CheckBox) v.findViewById(R.id.check_box);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            return holder;
        }

    }

    private class FavoriteAdapter extends ArrayAdapter<FavoriteEntry> implements
            CompositeAdapter.Section {

        private final LayoutInflater inflater;

        private final SettingsManager settings;

        private final int category;

        public FavoriteAdapter(Context context, int category) {
            super(context, 0);
            this.category = category;
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            settings = SettingsManager.getInstance(context);
        }

        @Override
        public void recycle() {
            // Cleared first so earlier rows are not duplicated. The favorites section is sorted by
            // rank and the other sections by label.
            clear();
            List<FavoriteEntry> entries = new ArrayList<FavoriteEntry>();
            for (FavoriteEntry entry : favoritesByKey.values()) {
                if (entry.category == this.category) {
                    entries.add(entry);
                }
            }
            Collections.sort(entries,
                    this.category == FavoriteEntry.CATEGORY_FAVORITE ?
                    rankComparator : labelComparator);

            // The add-shortcut row is not in the map, so it is inserted at the top of the
            // other-apps section after sorting.
            if (this.category == FavoriteEntry.CATEGORY_OTHER) {
                entries.add(0, addShortcutItem());
            }

            addAll(entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = ViewHolder.createHolder(inflater,
                    convertView,
                    parent);
            View view = holder.rootView;

            FavoriteEntry entry = getItem(position);
            holder.nameView.setText(entry.label);
            // The add-shortcut row hides its checkbox; every other row's check state comes from
            // the stored favorites by key.
            holder.checkBox.setVisibility(entry == addShortcutItem() ? View.GONE : View.VISIBLE);
            holder.checkBox.setChecked(settings.getFavoritePackages().contains(
                    entry.key()));
            IconLoader.getInstance(getContext()).loadIcon(holder.iconView, entry);
            return view;
        }

        @Override
        public View getHeaderView(View groupView, ViewGroup parent) {
            // groupView may be an earlier header passed back for reuse; the pinned section is
            // titled with the actions string.
            TextView view = (TextView) groupView;
            if (view == null) {
                view = (TextView) inflater.inflate(R.layout.preference_category,
                        parent, false);
            }
            if (this.category == FavoriteEntry.CATEGORY_FAVORITE) {
                view.setText(R.string.list_favorite_apps);
            } else if (this.category == FavoriteEntry.CATEGORY_OTHER) {
                view.setText(R.string.list_other_apps);
            } else if (this.category == FavoriteEntry.CATEGORY_PINNED) {
                view.setText(R.string.list_eas_actions);
            }
            return view;
        }
    }
}
