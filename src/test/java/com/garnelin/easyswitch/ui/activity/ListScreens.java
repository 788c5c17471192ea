package com.garnelin.easyswitch.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.TestState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Drives the list screens as a user does: apps installed, MainActivity started, rows tapped. */
final class ListScreens {
	/** Holds the AsyncTask loads until {@link #load()} runs them. */
	final PausedExecutorService loads = new PausedExecutorService();
	final Application app = RuntimeEnvironment.getApplication();

	ListScreens() {
		TestState.reset();
		ShadowPausedAsyncTask.overrideExecutor(loads);
	}

	/** A package without a launcher activity. */
	ApplicationInfo installPackage(String pkg, String label, long installTime) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.firstInstallTime = installTime;
		info.lastUpdateTime = installTime;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		return info.applicationInfo;
	}

	/** A package with one launcher activity "<pkg>.Main", labelled as given, installed at the time given. */
	void installApp(String pkg, String label, long installTime) {
		ActivityInfo activity = new ActivityInfo();
		activity.name = pkg + ".Main";
		activity.packageName = pkg;
		activity.applicationInfo = installPackage(pkg, label, installTime);
		activity.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
	}

	/** Grants what the user grants on a device and starts MainActivity as the launcher does (StartApp). */
	MainActivity startMain() {
		Screens.grant(app, true, true);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app, MainActivity.class));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Taps the preference row with this key or fragment class on the screen shown in R.id.container. */
	void clickPreference(FragmentActivity activity, String keyOrFragment) {
		ListView list = (ListView) current(activity).getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && (keyOrFragment.equals(((Preference) item).getKey())
					|| keyOrFragment.equals(((Preference) item).getFragment()))) {
				click(list, i);
				return;
			}
		}
		throw new AssertionError("No preference " + keyOrFragment);
	}

	Fragment current(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Runs the background loads started so far and then their results on the main thread. */
	void load() {
		loads.runAll();
		ShadowLooper.idleMainLooper();
	}

	/** What the list shows, one line a row: headers as they are, apps indented. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.app_name);
			rows.add(name != null ? "  " + name.getText() : ((TextView) row).getText().toString());
		}
		return rows;
	}

	/** The header above the row that shows this label, or null. */
	static String sectionOf(ListView list, String label) {
		String header = null;
		for (String row : rows(list)) {
			if (!row.startsWith("  ")) {
				header = row;
			} else if (row.equals("  " + label)) {
				return header;
			}
		}
		return null;
	}

	/** Taps the row that shows this label. */
	static void clickRow(ListView list, String label) {
		int position = rows(list).indexOf("  " + label);
		if (position < 0) {
			throw new AssertionError("No row " + label + " in " + rows(list));
		}
		click(list, position);
	}

	/** Scrolls the row into view and taps it. */
	static void click(ListView list, int position) {
		list.setSelection(position);
		ShadowLooper.idleMainLooper();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
	}
}
