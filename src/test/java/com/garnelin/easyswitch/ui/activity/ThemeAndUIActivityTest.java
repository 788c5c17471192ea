/*
 * Robolectric tests for the Theme and UI screen, with one tab for the floating icon and one for
 * the panel, each showing a grid of ThemeItem cells that AsyncTasks load. ThemeAndUIActivity opens
 * on the panel tab, while the entry in MainActivity opens on the icon tab. The tests tap grid
 * cells and check what SettingsManager stores and which cell shows its check box, follow the
 * pick-then-crop flow that adds a user picture, and remove a user background by long press.
 * Helpers find a tab's fragment by the pager's tag and a cell by its ThemeItem value, and idle the
 * main looper after each step.
 */
package com.garnelin.easyswitch.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.TestState;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.theme.PanelTriggerModes;
import com.garnelin.easyswitch.theme.ThemeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ThemeAndUIActivityTest {
	/**
	 * The ThemeItem value of one preloaded icon, used to find and tap its cell.
	 */
	private static final String BLUE = "assets://preloaded_icons/icon_blue_circle.png";

	private final Application app = RuntimeEnvironment.getApplication();
	private SettingsManager settings;

	@Before
	public void reset() {
		TestState.reset();
		// The grids load on AsyncTasks: run them at once, their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Fetched after the reset so it reads the cleared preferences.
		settings = SettingsManager.getInstance(app);
	}

	@Test
	public void opensOnThePanelTabWithTheIconPacks() {
		ResolveInfo pack = new ResolveInfo();
		pack.activityInfo = new ActivityInfo();
		pack.activityInfo.packageName = "com.example.pack";
		pack.activityInfo.name = "com.example.pack.Main";
		pack.activityInfo.applicationInfo = new ApplicationInfo();
		pack.activityInfo.applicationInfo.packageName = "com.example.pack";
		pack.activityInfo.applicationInfo.nonLocalizedLabel = "Pack icons";
		// A fake icon pack answering the themes intent; it should appear as a third icon theme,
		// labelled with its label and valued by its package name.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("org.adw.launcher.THEMES"), pack);
		ThemeAndUIActivity activity = open();

		// Started on its own, the activity shows the panel tab, item 1.
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Theme and UI", activity.getTitle().toString());
		// The tab strip is the first child of R.id.tabs, and each of its children is one tab.
		ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals("Floating icon", ((TextView) strip.getChildAt(0)).getText().toString());
		assertTrue(strip.getChildAt(1).isSelected());
		assertTrue(tab(activity, 1) instanceof CustomizePanelFragment);
		assertTrue(tab(activity, 1).isResumed());
		ListPreference themes = (ListPreference) ((CustomizePanelFragment) tab(activity, 1)).findPreference("pref_icon_theme");
		// The two built-in themes come first, then the installed pack in the order the package
		// manager returns it.
		assertEquals(Arrays.asList("App icons (high resolution)", "OS icons", "Pack icons"), Arrays.asList(themes.getEntries()));
		assertEquals(Arrays.asList(app.getString(R.string.icon_theme_app_icons_value), app.getString(R.string.icon_theme_os_icons_value),
				"com.example.pack"), Arrays.asList(themes.getEntryValues()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // laid out and drawn as on a device: the screen must settle
	public void settingsEntryOpensTheIconTab() {
		Screens.grant(app, true, true);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app, MainActivity.class));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		Screens.settle();

		Screens.tap(main, R.string.pref_theme_ui);

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ThemeAndUIFragment);
		// Opened from the settings entry, the pager shows the icon tab, item 0, unlike the
		// activity started on its own.
		assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(tab(main, 0) instanceof CustomizeIconFragment);
		assertTrue(tab(main, 0).isResumed());
		assertEquals("Theme and UI", main.getTitle().toString());
	}

	@Test
	public void tappedIconIsStoredForTheCurrentDefaultAction() {
		String home = app.getString(R.string.action_home_key_value);
		// The chosen icon is stored per default action, under "pref_default_icon" followed by the
		// action's value.
		settings.getPrefs().edit().putString("pref_default_action", home).commit();
		ThemeAndUIActivity activity = open();
		GridView grid = iconTab(activity);

		click(grid, position(grid, BLUE));

		assertEquals(BLUE, settings.getDefaultIcon());
		assertEquals(BLUE, settings.getPrefs().getString("pref_default_icon" + home, null));
		// Only the selected cell shows its check box; cell 0 keeps it hidden.
		assertEquals(View.VISIBLE, cell(grid, position(grid, BLUE)).findViewById(R.id.check_box).getVisibility());
		assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.check_box).getVisibility());
		settings.getPrefs().edit().putString("pref_default_action", app.getString(R.string.action_show_panel_value)).commit();
		// After the default action changes, getDefaultIcon reads the other action's key, which
		// holds no icon, so the stored icon stays tied to the home-key action.
		assertEquals("", settings.getDefaultIcon());
	}

	@Test
	public void addPicturePicksCropsAndAddsTheIcon() throws Exception {
		ThemeAndUIActivity activity = open();
		GridView grid = iconTab(activity);
		ShadowActivity shadow = shadowOf(activity);

		// The last cell is the one that adds a picture.
		click(grid, grid.getCount() - 1);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		// Picking uses request code 9162 with ACTION_GET_CONTENT.
		assertEquals(9162, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Handing back the picked image starts the crop, with request code 6709, the picked URI as
		// data and a 1:1 aspect for icons.
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals(6709, crop.requestCode);
		assertEquals(picked, crop.intent.getData());
		assertEquals(1, crop.intent.getIntExtra("aspect_x", 0));
		assertEquals(1, crop.intent.getIntExtra("aspect_y", 0));
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		new FileOutputStream(output.getPath()).close(); // the crop activity writes the image
		// The crop output is a file directly in the app's files directory.
		assertEquals(app.getFilesDir(), new File(output.getPath()).getParentFile());

		shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
		ShadowLooper.idleMainLooper();
		// A successful crop adds the output URI as the only user icon.
		assertEquals(Collections.singleton(output.toString()), settings.getUserIcons());
		// A user-added icon can be removed, unlike the preloaded ones.
		assertTrue(((ThemeItem) grid.getItemAtPosition(position(grid, output.toString()))).isRemovable());

		// Result code 404 with an "error" extra makes the screen toast that exception's message.
		shadow.receiveResult(crop.intent, 404, new Intent().putExtra("error", new RuntimeException("Cannot crop")));
		assertEquals("Cannot crop", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingBlankStoresTheBlankBackground() {
		ThemeAndUIActivity activity = open();
		GridView grid = backgroundGrid(activity);

		// The blank background is a fixed grid cell found by its NAME, and tapping it stores that
		// name as the panel background.
		click(grid, position(grid, PanelTriggerModes.BlankBackground.NAME));

		assertEquals(PanelTriggerModes.BlankBackground.NAME, settings.getPanelBgImage());
		assertEquals(View.VISIBLE, cell(grid, position(grid, PanelTriggerModes.BlankBackground.NAME)).findViewById(R.id.check_box).getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void addPictureCropsABackgroundToThePortraitScreen() throws Exception {
		ThemeAndUIActivity activity = open();
		GridView grid = backgroundGrid(activity);
		ShadowActivity shadow = shadowOf(activity);

		click(grid, grid.getCount() - 1);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		// The land qualifier gives a display wider than it is tall.
		assertTrue(size.x > size.y);
		assertEquals(size.y, crop.intent.getIntExtra("aspect_x", 0));
		// The aspect is the display turned to portrait: a landscape size of 800 by 480 would ask
		// for an aspect of 480 to 800.
		assertEquals(size.x, crop.intent.getIntExtra("aspect_y", 0));
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		new FileOutputStream(output.getPath()).close(); // the crop activity writes the image
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
		ShadowLooper.idleMainLooper();

		assertEquals(Collections.singleton(output.toString()), settings.getUserBackgrounds());
		// The new background is in the grid, but not at position 0.
		assertTrue(position(grid, output.toString()) > 0);
	}

	@Test
	public void longPressOnOwnBackgroundRemovesItAndItsFile() throws Exception {
		// A user background file in the files directory, registered by its file URI before the
		// screen opens.
		File file = new File(app.getFilesDir(), "img42");
		new FileOutputStream(file).close();
		String own = Uri.fromFile(file).toString();
		settings.addUserBackground(own);
		ThemeAndUIActivity activity = open();
		GridView grid = backgroundGrid(activity);
		click(grid, position(grid, own));
		// Selecting it first shows that removal also resets the chosen background.
		assertEquals(own, settings.getPanelBgImage());

		int position = position(grid, own);
		// The long press must be handled and must open a confirm dialog; its positive button does
		// the removal.
		assertTrue(cell(grid, position).performLongClick());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(settings.getUserBackgrounds().isEmpty());
		assertFalse(file.exists());
		// With its selected background removed, the panel falls back to the default background.
		assertEquals(PanelTriggerModes.DefaultBackground.NAME, settings.getPanelBgImage());
		// -1 means the grid no longer holds a cell for it.
		assertEquals(-1, position(grid, own));
	}

	private ThemeAndUIActivity open() {
		// Started without an intent, so it opens on the panel tab; the looper is idled so the
		// posted grid loads have filled the cells.
		ThemeAndUIActivity activity = Robolectric.buildActivity(ThemeAndUIActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static Fragment tab(android.support.v4.app.FragmentActivity activity, int position) {
		// The tab fragments are children of the fragment in R.id.container, tagged by the pager id
		// and tab position; this works for both activities that host the screen.
		return activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager()
				.findFragmentByTag(ThemeAndUIFragment.makeFragmentTag(R.id.pager, position));
	}

	private static GridView iconTab(ThemeAndUIActivity activity) {
		ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
		// Taps the icon tab and idles so the pager switches and that tab's fragment has a view
		// before the grid is read.
		strip.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		return (GridView) tab(activity, 0).getView().findViewById(R.id.icon_grid);
	}

	private static GridView backgroundGrid(ThemeAndUIActivity activity) {
		// The panel tab, which open() already shows, so no tab is tapped first.
		return (GridView) tab(activity, 1).getView().findViewById(R.id.icon_grid);
	}

	private static int position(GridView grid, String value) {
		for (int i = 0; i < grid.getCount(); i++) {
			// Matches on the ThemeItem value, so the position follows the item wherever the grid
			// puts it.
			if (value.equals(((ThemeItem) grid.getItemAtPosition(i)).value)) {
				return i;
			}
		}
		// Absent values give -1, which the removal test relies on.
		return -1;
	}

	private static View cell(GridView grid, int position) {
		// The grid's children are only its visible cells, so the adapter position is offset by the
		// first visible position.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	private static void click(GridView grid, int position) {
		// The position is passed as both position and item id, and the looper is idled so the
		// click's effects have run.
		grid.performItemClick(cell(grid, position), position, position);
		ShadowLooper.idleMainLooper();
	}
}
