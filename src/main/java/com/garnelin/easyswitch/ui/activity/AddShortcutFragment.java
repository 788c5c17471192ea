/*
 * Lists the activities that answer ACTION_CREATE_SHORTCUT, sorted by label, and lets the user pick
 * one to build a shortcut that is saved as a favorite. loadData() fills the shortcuts list from
 * the package manager, and onLoaded() has ShortcutAdapter copy and sort that list into the
 * ListView. A tap starts the chosen activity for a result with request code 32515.
 * onActivityResult() then turns the returned intent into an ActionItem, stores it through
 * SettingsManager and pops this fragment off the back stack. Icons come from IconLoader, keyed by
 * package plus class name.
 */
package com.garnelin.easyswitch.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.appcommon.b.IconLoader;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.ActionItem;
import com.garnelin.easyswitch.item.ItemSpec;
import com.garnelin.easyswitch.settings.SettingsManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shortcut selection
 */
public class AddShortcutFragment extends AsyncListFragment implements AdapterView.OnItemClickListener {

  /** Helper class holding data for an activity */
  private class ShortcutItem implements IconLoader.IconSource {
    ActivityInfo activityInfo;
    CharSequence label;
    Intent intent;

    /**
     * Joining the package name and the class name gives each activity its own icon key, even when
     * one package offers several shortcut activities.
     */
    @Override public String getIconKey() {
      return activityInfo.packageName + activityInfo.name;
    }

    @Override public Drawable getCachedIcon() {
      return null;
    }

    @Override public Drawable loadIcon(Context context) {
      return activityInfo.loadIcon(context.getPackageManager());
    }
  }

  /**
   * Filled by loadData() and read only by ShortcutAdapter.reload(), which copies it into the
   * adapter.
   */
  private ArrayList<ShortcutItem> shortcuts = new ArrayList<>();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = super.onCreateView(inflater, container, savedInstanceState);

    getListView().setOnItemClickListener(this);

    final ShortcutAdapter adapter = new ShortcutAdapter(getActivity());
    getListView().setAdapter(adapter);

    return view;
  }

  @Override public void onResume() {
    super.onResume();
    getActivity().setTitle(R.string.add_shortcut);
    ((BaseActivity) getActivity()).setHomeAsUpEnabled(true);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Handles only results for request 32515 that succeeded and carry data; cancelled or unrelated
    // results leave this fragment on screen.
    if (requestCode == 32515 && resultCode == Activity.RESULT_OK && data != null) {
      ActionItem item = ActionItem.fromIntent(data);
      // When fromIntent returns null nothing is saved, but popBackStack() still runs.
      if (item != null) {
        SettingsManager.getInstance(getContext()).addFavorite(new ItemSpec(item));
      }
      getFragmentManager().popBackStack();
    }
  }

  @Override protected boolean hasData() {
    // Counts the adapter's rows, not the shortcuts list, so this stays false until onLoaded() has
    // reloaded the adapter.
    return getListView().getAdapter().getCount() > 0;
  }

  @Override protected void loadData() {
    // When getActivity() is null nothing is queried and the list stays as it was.
    if (getActivity() != null) {
      PackageManager pm = getActivity().getPackageManager();

      Intent createIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
      List<ResolveInfo> activities =
          getContext().getPackageManager().queryIntentActivities(createIntent, 0 /* flags */);
      for (ResolveInfo activity : activities) {
        ShortcutItem item = new ShortcutItem();
        item.activityInfo = activity.activityInfo;
        // The label is turned into a String once here so that labelComparator can sort on it
        // later.
        item.label = item.activityInfo.loadLabel(pm).toString();
        // The component names the exact shortcut activity, so the intent started on a tap reaches
        // that one activity.
        ComponentName componentName = new ComponentName(activity.activityInfo.applicationInfo.packageName,
            activity.activityInfo.name);
        Intent shortcut = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        shortcut.setComponent(componentName);
        item.intent = shortcut;

        shortcuts.add(item);
      }
    }
  }

  @Override protected void onLoaded() {
    if (getActivity() != null) {
      // The cast holds because onCreateView() installs a ShortcutAdapter on this list.
      ShortcutAdapter adapter = (ShortcutAdapter) getListView().getAdapter();
      adapter.reload();
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    ListView listView = (ListView) parent;
    // The position indexes the adapter's sorted copy, not the shortcuts list, so the item has to
    // be fetched from the adapter.
    ShortcutItem item = (ShortcutItem) listView.getAdapter().getItem(position);

    // The request code must stay 32515, the value checked in onActivityResult(int, int, Intent).
    startActivityForResult(item.intent, 32515);
  }

  private static final Comparator<ShortcutItem> labelComparator = new Comparator<ShortcutItem>() {
    // Collator compares by the rules of the default locale, so labels sort alphabetically for that
    // locale rather than by raw character codes.
    private final Collator collator = Collator.getInstance();
    @Override
    public int compare(ShortcutItem o1, ShortcutItem o2) {
      return collator.compare(o1.label, o2.label);
    }
  };

  private class ShortcutAdapter extends ArrayAdapter<ShortcutItem> {
    private final LayoutInflater inflater;

    public ShortcutAdapter(Context context) {
      // Resource id 0 is passed because getView() inflates its own rows.
      super(context, 0);
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void reload() {
      // Clearing first makes a reload replace the rows instead of appending to them; sorting a
      // copy leaves shortcuts in its load order.
      clear();

      List<ShortcutItem> apps = new ArrayList<ShortcutItem>();
      for (final ShortcutItem item : shortcuts) {
        apps.add(item);
      }
      Collections.sort(apps, labelComparator);
      addAll(apps);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      AppViewHolder holder = AppViewHolder.from(inflater, convertView, parent);
      View rowView = holder.rootView;

      final ShortcutItem item = getItem(position);

      holder.nameView.setText(item.label);

      // The shared row layout has a check box that shortcut rows do not use.
      holder.checkBox.setVisibility(View.GONE);

      IconLoader.getInstance(getContext()).loadIcon(holder.iconView, item);

      return rowView;
    }
  }

  private static class AppViewHolder {

    public View rootView;
    public TextView nameView;
    public ImageView iconView;
    public CheckBox checkBox;

    /**
     * Build or access a view holder.
     * @param inflater if view is null, used to inflate
     * @param view recycled view or null
     * @param parent parent group
     * @return view holder for the inflated view
     */
    public static AppViewHolder from(LayoutInflater inflater, View view, ViewGroup parent) {
      AppViewHolder holder;
      // With no recycled row, the layout is inflated and its child views are looked up once; a
      // recycled row reuses the holder stored in its tag.
      if (view == null) {
        view = inflater.inflate(R.layout.manage_applications_item, parent, false);

        holder = new AppViewHolder();
        holder.rootView = view;
        holder.nameView = (TextView) view.findViewById(R.id.app_name);
        holder.iconView = (ImageView) view.findViewById(R.id.app_icon);
        holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);

        view.setTag(holder);
      } else {
        holder = (AppViewHolder) view.getTag();
      }

      return holder;
    }
  }
}
