package com.garnelin.easyswitch.ui.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.appcommon.a.CompositeAdapter;
import com.garnelin.appcommon.b.AppInfo;
import com.garnelin.appcommon.b.IconLoader;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.item.AppItem;
import com.garnelin.easyswitch.item.ItemFactory;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.util.Feedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows a grid of all launcher activities.
 */
public class AllAppsFragment extends Fragment {

  /** Section of recently installed apps */
  private static final int SECTION_RECENTLY_INSTALLED = 1;
  /** Section of all other launcher apps */
  private static final int SECTION_OTHER_APPS = 2;

  /**
   * Rows and row holders size their arrays from this when created, so it must be read before any
   * row is built. Cell 0 is the header slot, so 5 columns show 4 apps per row.
   */
  private static int columnCount = 5;

  /**
   * Static, so entries outlive this fragment; keyed by flattened component, so each component
   * appears once. A load fills a new map and then replaces this one, so a map in use is never
   * changed.
   */
  private static volatile Map<String, AppEntry> appEntries = new HashMap<>();
  SectionedAppsAdapter getSectionedAdapter(ListView listView) {
    ListAdapter adapter = listView.getAdapter();
    if (adapter == null) {
      return null;
    }

    if (adapter instanceof SectionedAppsAdapter) {
      return (SectionedAppsAdapter) adapter;
    } else {
      return null;
    }
  }
  private LayoutInflater inflater;

  private View rootView;
  private ListView listView;

  /**
   * Set by PackageChangeReceiver and cleared in onResume() when it forces a reload.
   */
  private boolean packagesChanged = false;

  private PackageChangeReceiver changeReceiver;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The receiver is registered once per fragment instance and unregistered in onDestroy().
    if (changeReceiver == null) {
      changeReceiver = new PackageChangeReceiver();
      changeReceiver.register();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Must run before any AppRow or AppRowHolder is created.
    columnCount = getResources().getInteger(R.integer.all_apps_items_per_line);

    this.inflater = inflater;
    rootView = this.inflater.inflate(R.layout.all_apps, container, false);

    listView = (ListView) rootView.findViewById(android.R.id.list);
    TextView emptyText = (TextView) rootView.findViewById(android.R.id.empty);
    if (emptyText != null) {
      listView.setEmptyView(emptyText);
    }

    CompositeAdapter adapter = new SectionedAppsAdapter();
    // The recent section is added first, so it sits above the alphabetical one.
    adapter.addAdapter(new AppsGridAdapter(getActivity(), SECTION_RECENTLY_INSTALLED));
    adapter.addAdapter(new AppsGridAdapter(getActivity(), SECTION_OTHER_APPS));
    adapter.setShowHeader(false);
    listView.setAdapter(adapter);

    return rootView;
  }

  @Override public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    SectionedAppsAdapter sectionedAdapter = getSectionedAdapter(listView);

    /* If we have something to show already, and nothing has changed, don't repeat the load unnecessarily */
    if (packagesChanged) {
      packagesChanged = false;
    } else if (sectionedAdapter.getEnabledCount() > 0) {
      return;
    }

    /* If we had data and still do then refresh the list before loading to avoid teardown effect */
    if (!appEntries.isEmpty()) {
      refreshList();
    }

    // At most one load runs at a time; a load already running is not restarted.
    if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
      loadTask = new LoadAppsTask().execute((Void[]) null);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (changeReceiver != null) {
      changeReceiver.unregister();
    }
  }

  private class AppEntry extends AppInfo implements IconLoader.IconSource {
    int flags;
    ActivityInfo activityInfo;
    ComponentName component;
    String flatComponent;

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

  /** One grid row */
  private class AppRow {
    /* The first {@link AppEntry} might be used as a section header */
    AppEntry[] entries = new AppEntry[columnCount];
  }

  /** Builds the grid rows for one section */
  private class AppsGridAdapter extends ArrayAdapter<AppRow> implements CompositeAdapter.Section {

    /** Contains all the apps for this section. */
    private final List<AppEntry> entries = new ArrayList<>();

    /** Rows built from the entries of this section */
    private final List<AppRow> rows = new ArrayList<AppRow>();

    private final int section;

    private final LayoutInflater inflater;

    public AppsGridAdapter(Context context, int currentSection) {
      super(context, 0 /* resource for item view required but never used */);
      section = currentSection;

      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override public void recycle() {
      clear();

      entries.clear();
      Iterator<Map.Entry<String, AppEntry>> i = appEntries.entrySet().iterator();
      while (i.hasNext()) {
        AppEntry entry = i.next().getValue();
        // Sections are bit flags, so a recent app is listed in both sections.
        if ((entry.flags & section) != 0) {
          entries.add(entry);
        }
      }

      if (section == SECTION_RECENTLY_INSTALLED) {
        /* Sort most recently installed first and limit */
        Collections.sort(entries, AppInfo.RECENCY_COMPARATOR);
        // Keeps at most (columnCount - 1) * 2 entries, two full rows: with 5 columns, 8 apps.
        // Removing at index r each pass trims the oldest.
        for (int r = (columnCount - 1) * 2, s = entries.size(); r < s; s--) {
          entries.remove(r);
        }
      } else {
        /* Sort alphabetically and draw heading for each new section */
        Collections.sort(entries, AppInfo.NAME_COMPARATOR);
      }

      rows.clear();

      int index = 0;
      String lastHeader = null;
      while (index < entries.size()) {
        AppRow row = new AppRow();
        String header = null;

        // The loop starts at 1 because column 0 is reserved for the header.
        for (int col = 1; col < row.entries.length; col++) {
          if (section == SECTION_RECENTLY_INSTALLED) {
            AppEntry entry = index < entries.size() ? entries.get(index++) : null;
            row.entries[col] = entry;
            /* All recently installed apps share one header */
            header = "RecentlyInstalled";
          } else {
            // index moves only when an entry is placed, so a section change ends the row early.
            // With 4 app cells and A1, A2, B1, the rows are A1 A2 and B1.
            AppEntry entry = index < entries.size() ? entries.get(index) : null;
            /* The first cell of a row decides its section */
            if (col == 1 && entry != null) {
              header = entry.getSection();
            }
            if (entry != null && header != null && header.equals(entry.getSection())) {
              row.entries[col] = entry;
              index++;
            } else {
              row.entries[col] = null;
            }
          }
        }

        // Only the first row of a section gets a header cell. The recent section's fixed key shows
        // an icon instead of text.
        if (header != null && !header.equals(lastHeader)) {
          row.entries[0] = new AppEntry();
          if ("RecentlyInstalled".equals(header)) {
            row.entries[0].setHeaderIcon(R.drawable.ic_history);
          } else {
            row.entries[0].setHeaderText(header);
          }
        } else {
          row.entries[0] = null;
        }
        lastHeader = header;
        rows.add(row);
      }
      addAll(rows);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      AppRowHolder holder = AppRowHolder.from(inflater, view, parent);
      View rootView = holder.rootView;

      final AppRow row = getItem(position);
      for (int i = 0; i < row.entries.length; i++) {
        AppCellHolder cell = holder.cells[i];
        final AppEntry entry = row.entries[i];

        // Views are recycled, so listeners, text and icon are cleared first; otherwise an empty
        // cell would keep the previous row's click target.
        cell.container.setOnClickListener(null);
        cell.container.setOnLongClickListener(null);
        cell.labelView.setText("");
        cell.iconView.setImageDrawable(null);

        // Reset runs for every cell, including empty and header cells.
        IconLoader.getInstance(getContext()).reset(cell.iconView);

        if (i == 0) {
          /* First cell may be a header */

          if (entry == null || !entry.isHeader()) {
            // A non-header first cell hides its icon and keeps an empty label.
            cell.iconView.setVisibility(View.GONE);
          } else {
            cell.iconView.setVisibility(View.VISIBLE);
            if (entry.getHeaderText() != null) {
              cell.labelView.setText(entry.getHeaderText());
            } else if (entry.getHeaderIcon() != 0) {
              cell.iconView.setImageResource(entry.getHeaderIcon());
              cell.container.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                  Toast.makeText(getContext(), R.string.list_recently_installed, Toast.LENGTH_SHORT).show();
                }
              });
            }
          }
        } else {
          if (entry != null) {
            cell.container.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                AppItem item = ItemFactory.fromComponent(getContext(), entry.component);
                Feedback.vibrate(getContext());
                AccessibilityHelper.getInstance(getContext()).launchItem(item);
                SettingsManager.getInstance(getContext()).addMoreApp(entry.flatComponent);
              }
            });
            cell.container.setOnLongClickListener(new View.OnLongClickListener() {
              @Override public boolean onLongClick(View v) {
                AccessibilityHelper.openPackageDetails(getContext(), entry.component.getPackageName());
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
              }
            });
            cell.labelView.setText(entry.getLabel());
            IconLoader.getInstance(getContext()).loadIcon(cell.iconView, entry);
          }
        }
      }

      return rootView;
    }

    @Override
    public View getHeaderView(View view, ViewGroup parent) {
      TextView t = (TextView) view;
      // A given view is reused and must be the TextView built here.
      if (t == null) {
        t = (TextView) inflater.inflate(R.layout.all_apps_section, parent, false);
      }
      if (section == SECTION_RECENTLY_INSTALLED) {
        t.setText(R.string.list_recently_installed);
      } else if (section == SECTION_OTHER_APPS) {
        t.setText(R.string.list_other_apps);
      }
      return t;
    }
  }

  private static class AppCellHolder {
    public View container;
    public TextView labelView;
    public ImageView iconView;

    public void bind(View v) {
      container = v;
      labelView = (TextView) v.findViewById(R.id.app_name);
      iconView = (ImageView) v.findViewById(R.id.app_icon);
    }
  }

  private static class AppRowHolder {
    public View rootView;
    public AppCellHolder[] cells = new AppCellHolder[columnCount];

    public AppRowHolder() {
      for (int i = 0; i < cells.length; i++) {
        cells[i] = new AppCellHolder();
      }
    }

    /**
     * Build or access a view holder.
     * @param inflater if view is null, used to inflate
     * @param view recycled view or null
     * @param parent parent group
     * @return view holder for the inflated view
     */
    public static AppRowHolder from(LayoutInflater inflater, View view, ViewGroup parent) {
      AppRowHolder holder;
      if (view == null) {
        view = inflater.inflate(R.layout.all_apps_item, parent, false);

        holder = new AppRowHolder();
        holder.rootView = view;

        // Cells 0 to 4 are always bound, so columnCount must be at least 5 or cells[4] is out of
        // bounds; cells 5 to 7 follow columnCount, up to 8.
        holder.cells[0].bind(view.findViewById(R.id.app0));
        holder.cells[1].bind(view.findViewById(R.id.app1));
        holder.cells[2].bind(view.findViewById(R.id.app2));
        holder.cells[3].bind(view.findViewById(R.id.app3));
        holder.cells[4].bind(view.findViewById(R.id.app4));
        if (columnCount >= 6) {
          holder.cells[5].bind(view.findViewById(R.id.app5));
          holder.cells[5].container.setVisibility(View.VISIBLE);
        }
        if (columnCount >= 7) {
          holder.cells[6].bind(view.findViewById(R.id.app6));
          holder.cells[6].container.setVisibility(View.VISIBLE);
        }
        if (columnCount >= 8) {
          holder.cells[7].bind(view.findViewById(R.id.app7));
          holder.cells[7].container.setVisibility(View.VISIBLE);
        }

        view.setTag(holder);
      } else {
        holder = (AppRowHolder) view.getTag();
      }

      return holder;
    }
  }

  /** Marks the list as stale when packages are added, removed or changed */
  private class PackageChangeReceiver extends BroadcastReceiver {
    void register() {
      if (AllAppsFragment.this.getActivity() != null) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI and match only a filter with this scheme.
        // External-application broadcasts carry no data, so they need the second filter without
        // it.
        filter.addDataScheme("package");
        AllAppsFragment.this.getActivity().registerReceiver(this, filter);
        IntentFilter externalFilter = new IntentFilter();
        externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        AllAppsFragment.this.getActivity().registerReceiver(this, externalFilter);
      }
    }

    void unregister() {
      if (AllAppsFragment.this.getActivity() != null) {
        // One unregisterReceiver call removes both registrations.
        AllAppsFragment.this.getActivity().unregisterReceiver(this);
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Only marks the data stale; the reload happens in the next onResume().
      packagesChanged = true;
    }
  }

  private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
    protected Void loadInBackground(Void... params) {
      // Raised for the load, then lowered again for the pooled thread.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

      loadInstalledApps();

      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

      return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
      return loadInBackground(params);
    }

    @Override
    protected void onPostExecute(Void data) {
      onLoaded(data);
    }

    protected void onLoaded(Void v) {
      refreshList();
    }
  }
  private AsyncTask<Void, Void, Void> loadTask;


  private void loadInstalledApps() {
    if (getActivity() == null) {
      return;
    }

    // A new map drops apps that were removed since the last load.
    Map<String, AppEntry> entries = new HashMap<>();

    final PackageManager pm = getActivity().getPackageManager();

    Intent launchFilter = new Intent(Intent.ACTION_MAIN);
    launchFilter.addCategory(Intent.CATEGORY_LAUNCHER);
    List<ResolveInfo> activities = pm.queryIntentActivities(launchFilter, 0 /* flags */);
    for (int i = 0; i < activities.size(); i++) {
      ResolveInfo activity = activities.get(i);

      AppEntry entry = new AppEntry();
      entry.flags |= SECTION_OTHER_APPS;
      entry.activityInfo = activity.activityInfo;
      entry.component =  new ComponentName(activity.activityInfo.applicationInfo.packageName, activity.activityInfo.name);
      entry.flatComponent = entry.component.flattenToShortString();

      /* We store by flat value to avoid duplicates */
      entry.setLabel(activity.activityInfo.loadLabel(pm).toString());
      entries.put(entry.flatComponent, entry);
    }

    if (getActivity() != null) {
      /* Apps installed or updated within the last five days count as recent */
      long recentlyInstalledMs = System.currentTimeMillis() - 432000000L;
      Iterator<AppEntry> i = entries.values().iterator();
      while (i.hasNext()) {
        final AppEntry entry = i.next();
        try {
          PackageInfo packageInfo = pm.getPackageInfo(entry.activityInfo.packageName, 0 /* flags */);
          // An update counts as well as an install. recency is the time inside the window, larger
          // for newer: installed 1 day ago gives 4 days = 345600000 ms.
          long time = Math.max(packageInfo.firstInstallTime, packageInfo.lastUpdateTime);
          if (time > recentlyInstalledMs) {
            entry.flags |= SECTION_RECENTLY_INSTALLED;
            /* This can be used for finding most recently installed apps */
            entry.recency = time - recentlyInstalledMs;
          }
        } catch (PackageManager.NameNotFoundException e) { /* Not likely to fail */ }
      }
    }
    appEntries = entries;
  }

  /** Refresh the list on the main thread. */
  private void refreshList() {
    if (getActivity() == null) {
      return;
    }

    SectionedAppsAdapter adapter = getSectionedAdapter(listView);
    // Changes adapter contents, so it must run on the main thread; onResume() and onPostExecute both do.
    adapter.recycleAll();

    adapter.notifyDataSetChanged();
  }

  class SectionedAppsAdapter extends CompositeAdapter implements SectionIndexer {

    private String sectionLetters;

    @Override
    public Object[] getSections() {
      // Header texts are joined and split again one char per section, so each header must be a
      // single character. Rows with no header text, such as the recent icon, add nothing.
      StringBuffer sections = new StringBuffer();
      for (int i = 0; i < getCount(); i++) {
        String section = null;
        Object item = getItem(i);
        if (item instanceof AppRow) {
          AppRow row = (AppRow) item;
          if (row.entries[0] != null) {
            section = row.entries[0].getHeaderText();
          }
        }
        if (section != null) {
          sections.append(section);
        }
      }
      // getPositionForSection and getSectionForPosition read this, so getSections must run first.
      sectionLetters = sections.toString();

      String[] sectionStrings = new String[sectionLetters.length()];
      for (int i = 0; i < sectionStrings.length; i++) {
        sectionStrings[i] = String.valueOf(sectionLetters.charAt(i));
      }

      return sectionStrings;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
      // The first section always maps to row 0; the others to their first row.
      if (sectionIndex == 0) {
        return 0;
      }

      /* Find the first row of this section, falling back to earlier sections */
      for (int scanIndex = sectionIndex; scanIndex >= 0; scanIndex--) {
        for (int i = 0; i < getCount(); i++) {
          String section = null;
          Object item = getItem(i);
          if (item instanceof AppRow) {
            AppRow row = (AppRow) item;
            if (row.entries[0] != null) {
              section = row.entries[0].getHeaderText();
            }
          }
          String letter = String.valueOf(sectionLetters.charAt(scanIndex));
          if (letter.equals(section)) {
            return i;
          }
        }
      }

      return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
      String section = null;
      // A row without a header cell continues the section of the nearest header row above it.
      for (int i = position; section == null && i >= 0; i--) {
        Object item = getItem(i);
        if (item instanceof AppRow) {
          AppRow row = (AppRow) item;
          if (row.entries[0] != null) {
            section = row.entries[0].getHeaderText();
          }
        }
      }

      if (section != null) {
        // Rows above every letter header, such as the recent ones, return -1.
        return sectionLetters.indexOf(section);
      }
      return -1;
    }
  }
}
