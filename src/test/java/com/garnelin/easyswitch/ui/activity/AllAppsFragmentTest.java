/*
 * Drives AllAppsActivity through its launcher, package-added and create-shortcut entries and reads
 * back its sectioned app grid. The grid helper turns each list row into one string, a header
 * followed by app names, and cellOf finds the cell of a named app so a test can tap or long-press
 * it. Zoo and Apple are installed before each test; the expected rows also hold the app itself
 * (Easy Switch) and its All apps entry. After setup or a restart, screens.load is called before
 * the list is read.
 */
package com.garnelin.easyswitch.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllAppsFragmentTest {
	/**
	 * Each row has five cells; app0 carries the row's header, the others carry apps.
	 */
	private static final int[] CELLS = {R.id.app0, R.id.app1, R.id.app2, R.id.app3, R.id.app4};

	private ListScreens screens;

	@Before
	public void setUp() {
		screens = new ListScreens();
		screens.installApp("com.example.zoo", "Zoo", 0);
		screens.installApp("com.example.apple", "Apple", 0);
	}

	private ActivityController<AllAppsActivity> startFromLauncher() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(screens.app, AllAppsActivity.class));
		ActivityController<AllAppsActivity> controller = Robolectric.buildActivity(AllAppsActivity.class, launcher).setup();
		screens.load();
		return controller;
	}

	@Test
	public void gridListsAppsUnderTheirLetterAndTapLaunches() {
		AllAppsActivity activity = startFromLauncher().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Apps are sorted under their first letter, e.g. "Apple" and "All apps" share the A row.
		assertEquals(Arrays.asList("A All apps Apple", "E Easy Switch", "Z Zoo"), grid(list));

		clickCell(list, "Zoo");
		assertEquals(new ComponentName("com.example.zoo", "com.example.zoo.Main"),
				shadowOf(screens.app).getNextStartedActivity().getComponent());
		// A tap records the launched component in pref_more_apps in short form, package then
		// "/.Main".
		assertTrue(SettingsManager.getInstance(activity).getStringSet("pref_more_apps", new HashSet<String>())
				.contains("com.example.zoo/.Main"));

		// A long press opens the system app-details screen for the package, addressed as a
		// "package:" URI.
		cellOf(list, "Zoo").performLongClick();
		Intent details = shadowOf(screens.app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.zoo", details.getDataString());
	}

	@Test
	public void packageInstalledNowShowsInRecentSection() {
		ActivityController<AllAppsActivity> controller = startFromLauncher();
		// Newbie is installed at the current time while the other apps were installed at time 0;
		// only Newbie is expected in the recent row.
		screens.installApp("com.example.newbie", "Newbie", System.currentTimeMillis());
		screens.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "com.example.newbie", null)));
		// Runs the PACKAGE_ADDED delivery before the activity is cycled through restart.
		ShadowLooper.idleMainLooper();
		controller.pause().stop().restart().start().resume();
		screens.load();

		// The new app appears twice: in the recent row and under its letter N.
		assertEquals(Arrays.asList("recent Newbie", "A All apps Apple", "E Easy Switch", "N Newbie", "Z Zoo"),
				grid((ListView) controller.get().findViewById(android.R.id.list)));
	}

	@Test
	public void createShortcutReturnsShortcutToAllApps() {
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(new ComponentName(screens.app, AllAppsActivity.class));
		AllAppsActivity activity = Robolectric.buildActivity(AllAppsActivity.class, create).setup().get();

		// For ACTION_CREATE_SHORTCUT the activity answers at once with RESULT_OK and finishes
		// instead of showing the grid.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("All apps", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
		assertEquals(AllAppsActivity.class.getName(), shortcut.getComponent().getClassName());
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.garnelin.easyswitch:mipmap/ic_allapps", icon.resourceName);
	}

	/** Each row as shown: its header (letter, or "recent" for the icon), then the app names. */
	private static List<String> grid(ListView list) {
		List<String> rows = new ArrayList<>();
		// Views come from the adapter, not the laid-out children, so rows scrolled out of view are
		// read as well.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder text = new StringBuilder();
			for (int cell : CELLS) {
				View view = row.findViewById(cell);
				String name = ((TextView) view.findViewById(R.id.app_name)).getText().toString();
				if (cell == R.id.app0 && name.isEmpty() && view.findViewById(R.id.app_icon).getVisibility() == View.VISIBLE) {
					name = "recent";
				}
				text.append(name.isEmpty() ? "" : (text.length() > 0 ? " " : "") + name);
			}
			rows.add(text.toString());
		}
		return rows;
	}

	private static void clickCell(ListView list, String label) {
		cellOf(list, label).performClick();
		// Runs the click's queued work so its effects show before the test checks them.
		ShadowLooper.idleMainLooper();
	}

	/** The shown cell of this app, scrolled into view. */
	private static View cellOf(ListView list, String label) {
		List<String> rows = grid(list);
		for (int i = 0; i < rows.size(); i++) {
			// Padding the row and label with spaces matches whole names only, so "Zoo" does not
			// match a name that merely contains it.
			if ((" " + rows.get(i) + " ").contains(" " + label + " ")) {
				// The row is scrolled into view and laid out, since only laid-out rows have child
				// views that can be clicked.
				list.setSelection(i);
				ShadowLooper.idleMainLooper();
				// Child indexes start at the first visible row, so the adapter position is shifted
				// by getFirstVisiblePosition.
				View row = list.getChildAt(i - list.getFirstVisiblePosition());
				for (int cell : CELLS) {
					View view = row.findViewById(cell);
					if (label.equals(((TextView) view.findViewById(R.id.app_name)).getText().toString())) {
						return view;
					}
				}
			}
		}
		// Reached when no row holds a cell named exactly as the label.
		throw new AssertionError("No cell " + label);
	}
}
