/*
 * Robolectric tests that start MainActivity as the launcher does and drive its preference list to
 * check navigation between settings screens, the service on/off switch, backup and restore, the
 * actions behind several entries, the change log after an update and the redirect to the
 * permission screen. Each test first sets the overlay and accessibility state with Screens.grant,
 * then starts the activity through start(). Rows are tapped by title with Screens.tap, which
 * clicks the row and runs the main looper until idle. The navigation helpers open, back and up end
 * in one shared check: the fragment in R.id.container and the toolbar title must match the
 * expected screen.
 */
package com.garnelin.easyswitch.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.TestState;
import com.garnelin.easyswitch.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Set anew in setUp for each test.
	 */
	private Application app;

	@Before
	public void setUp() {
		// Reset comes before the application is fetched, so every test starts from the state it
		// sets up itself.
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Uses the same launcher intent the device sends, with an explicit MainActivity component, and
	 * runs it through setup() so the activity is created, started and resumed.
	 */
	private ActivityController<MainActivity> start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app, MainActivity.class));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		// Idles the main looper so work the activity posted at start, such as the service start or
		// a dialog, has run before any assertion.
		ShadowLooper.idleMainLooper();
		// The controller is returned rather than the activity so tests can pause and resume the
		// same instance later.
		return controller;
	}

	@Test
	public void startShowsTheMainListAndEachEntryOpensItsScreen() {
		Screens.grant(app, true, true);
		MainActivity main = start().get();

		assertEquals(app.getString(R.string.app_name), Screens.toolbarTitle(main));
		ListView list = (ListView) main.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row of the main list is expected to carry an android.R.id.title view; only
			// that text is collected.
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.title)).getText().toString());
		}
		for (int title : new int[]{R.string.pref_start_stop, R.string.pref_default_action, R.string.pref_floating_panel,
				R.string.pref_backup, R.string.pref_restore, R.string.pref_rate_us, R.string.pref_follow_us}) {
			// Only presence is checked, so the order of the rows and any extra rows are not
			// asserted.
			assertTrue(rows + " lacks " + app.getString(title), rows.contains(app.getString(title)));
		}

		open(main, R.string.pref_more_actions, MoreActionsFragment.class);
		back(main, R.string.app_name, MainSettingsFragment.class);
		open(main, R.string.pref_theme_ui, ThemeAndUIFragment.class);
		back(main, R.string.app_name, MainSettingsFragment.class);
		open(main, R.string.pref_more_settings, MoreFloatingIconSettingsFragment.class);
		back(main, R.string.app_name, MainSettingsFragment.class);
		open(main, R.string.pref_add_favorite_apps, FavoriteAppsFragment.class);
		back(main, R.string.app_name, MainSettingsFragment.class);
		open(main, R.string.pref_exclude_more_apps, ExcludeAppsFragment.class);
		back(main, R.string.app_name, MainSettingsFragment.class);
		// A nested screen: HidePackagesFragment opens from HiddenSettingsFragment, and Up returns
		// one level to that parent, not to the main list.
		open(main, R.string.pref_hide_floating_icon, HiddenSettingsFragment.class);
		open(main, R.string.pref_hide_from_apps, HidePackagesFragment.class);
		up(main, R.string.pref_hide_floating_icon, HiddenSettingsFragment.class);
		back(main, R.string.app_name, MainSettingsFragment.class);
		open(main, R.string.pref_floating_panel, FloatingPanelFragment.class);
		open(main, R.string.pref_more_settings, MoreFloatingPanelSettingsFragment.class);
		up(main, R.string.pref_floating_panel, FloatingPanelFragment.class);
		back(main, R.string.app_name, MainSettingsFragment.class);
		open(main, R.string.pref_advanced_settings, AdvancedSettingsFragment.class);
		open(main, R.string.pref_permission_settings, PermissionSettingsFragment.class);
		// Back from PermissionSettingsFragment lands on AdvancedSettingsFragment, so each open
		// adds one level to the back stack.
		back(main, R.string.pref_advanced_settings, AdvancedSettingsFragment.class);
		open(main, R.string.launch_delay_issue, HomeKeySettingsFragment.class);
		back(main, R.string.pref_advanced_settings, AdvancedSettingsFragment.class);
		back(main, R.string.app_name, MainSettingsFragment.class);
	}

	private static void open(MainActivity main, int title, Class<? extends Fragment> screen) {
		// The tapped title is also the expected toolbar title, so every opened screen must show
		// the text of the entry that opened it.
		Screens.tap(main, title);
		assertEquals(screen, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
		assertEquals(main.getString(title), Screens.toolbarTitle(main));
	}

	private static void back(MainActivity main, int title, Class<? extends Fragment> screen) {
		// Uses the system back path, then shares its checks with up through returned.
		main.onBackPressed();
		returned(main, title, screen);
	}

	/** Taps the toolbar's Up arrow. */
	private static void up(MainActivity main, int title, Class<? extends Fragment> screen) {
		ViewGroup toolbar = (ViewGroup) main.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// Only the toolbar's direct children are searched, and every ImageButton among them is
			// clicked.
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		returned(main, title, screen);
	}

	private static void returned(MainActivity main, int title, Class<? extends Fragment> screen) {
		// Idles first so any work posted by the back or Up step has run before the screen is
		// checked.
		ShadowLooper.idleMainLooper();
		assertEquals(screen, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
		assertEquals(main.getString(title), Screens.toolbarTitle(main));
	}

	@Test
	public void onOffSwitchStopsAndStartsTheService() {
		Screens.grant(app, true, true);
		MainActivity main = start().get();
		// Starting the activity starts FloatingViewService by explicit component.
		assertEquals(new ComponentName(app, FloatingViewService.class), shadowOf(app).getNextStartedService().getComponent());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, FloatingViewService.class);
		// Registers the service as running with the shadow ActivityManager before the switch is
		// toggled.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		// Clears the recorded start so each getNextStartedService below returns only what a tap
		// started.
		shadowOf(app).clearStartedServices();

		Screens.tap(main, R.string.pref_start_stop);
		assertFalse(SettingsManager.getInstance(app).isStartStopEnabled());
		// Turning the switch off stores false and sends a service intent carrying the stop action.
		assertEquals("com.garnelin.easyswitch.service_stop_action", shadowOf(app).getNextStartedService().getAction());

		Screens.tap(main, R.string.pref_start_stop);
		assertTrue(SettingsManager.getInstance(app).isStartStopEnabled());
		Intent startIntent = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, FloatingViewService.class), startIntent.getComponent());
		// Turning it on again stores true and starts the service by component with no action, the
		// same form as the start at launch.
		assertNull(startIntent.getAction());
	}

	@Test
	public void backupThenRestoreThroughTheEntries() {
		Screens.grant(app, true, true);
		MainActivity main = start().get();
		SettingsManager settings = SettingsManager.getInstance(app);
		// A value to round-trip: backup must save true, and restore must bring it back after it is
		// cleared.
		settings.setBoolean("pref_haptic_feedback", true);

		// Reports external storage as mounted for the backup to write to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Screens.tap(main, R.string.pref_backup);
		// The first backup only asks for the write permission; the file is written once the grant
		// result comes back.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		// The device's dialog: the user allows; below targetSdk 26 the whole storage group is granted.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Hands the grant back under the request code the activity used; the backup then runs and
		// toasts success.
		main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.successed), ShadowToast.getTextOfLatestToast());
		// The backup file now exists, which makes the second backup below ask for confirmation.
		assertTrue(settings.getBackupFile().exists());

		// Cleared so that a true value after restore can only come from the backup file.
		settings.setBoolean("pref_haptic_feedback", false);
		// Cleared so the toast read next belongs to the restore, not the backup.
		ShadowToast.reset();
		Screens.tap(main, R.string.pref_restore);
		assertEquals(app.getString(R.string.successed), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.getBoolean("pref_haptic_feedback", false));

		// A second backup asks before it replaces the first.
		Screens.tap(main, R.string.pref_backup);
		// With a backup file already present, the tap shows a dialog instead of writing at once.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		ShadowToast.reset();
		// Confirming writes the backup and toasts success again.
		ok();
		assertEquals(app.getString(R.string.successed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void entriesRunTheirActions() {
		Screens.grant(app, true, true);
		MainActivity main = start().get();
		// The second-tap preference on the main screen, read before and after the default action
		// changes.
		Preference second = ((PreferenceFragment) main.getSupportFragmentManager().findFragmentById(R.id.container))
				.findPreference("pref_doubletap_action");
		assertEquals(app.getString(R.string.pref_singletap2_action), second.getTitle());
		assertEquals(app.getString(R.string.action_second_previous_app), second.getSummary());
		Screens.tap(main, R.string.pref_default_action);
		// Picking the fourth item of the default-action list changes the second preference's
		// summary, so the two entries are linked.
		pick(3);
		assertEquals(app.getString(R.string.action_previous_app), second.getSummary());

		Screens.tap(main, R.string.pref_rate_us);
		// Rate and donate open market URIs for two different package names.
		assertEquals("market://details?id=com.garnelin.easyswitch", shadowOf(app).getNextStartedActivity().getDataString());
		Screens.tap(main, R.string.pref_donate_us);
		assertEquals("market://details?id=com.garnelin.easyswitchpro", shadowOf(app).getNextStartedActivity().getDataString());
		Screens.tap(main, R.string.pref_share);
		// The share entry starts an activity that wraps the ACTION_SEND intent in EXTRA_INTENT, as
		// a chooser does.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Screens.tap(main, R.string.pref_follow_us);
		// Follow-us first shows a list dialog; only the first item's link is checked.
		pick(0);
		assertEquals("http://weibo.com/u/1000000001?is_all=1", shadowOf(app).getNextStartedActivity().getDataString());

		Screens.tap(main, R.string.screen_overlay_issue);
		// Confirming adds the package installer to the totally immersive packages.
		ok();
		assertTrue(SettingsManager.getInstance(app).getTotallyImmersivePackages().contains("com.android.packageinstaller"));
		Screens.tap(main, R.string.correct_recents);
		ok();
		// Confirming opens PermissionSettingsActivity with the accessibility guide toast, the same
		// result as FloatingViewService.enableAccessibilityGuide in the permission screen tests.
		assertEquals(new ComponentName(app, PermissionSettingsActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
		assertEquals(app.getString(R.string.accessibility_guide), ShadowToast.getTextOfLatestToast());
	}

	/** Taps an item of the list dialog a preference opened. */
	private static void pick(int position) {
		// Assumes the latest dialog is a framework AlertDialog holding a list.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The position is passed as both row position and item id.
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
		ShadowLooper.idleMainLooper();
	}

	private static void ok() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void changeLogShowsAfterAnUpdateOnly() throws Exception {
		Screens.grant(app, true, true);
		// The first start shows no change log and records the installed versionCode.
		start();
		assertNull(ShadowDialog.getLatestDialog());
		int current = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		assertEquals(current, PreferenceManager.getDefaultSharedPreferences(app).getInt("last_version_code", 0));

		// Storing one less than the installed versionCode stands for an update: with versionCode 5
		// the stored 4 makes the next start show the log.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_version_code", current - 1).commit();
		start();
		Dialog log = ShadowDialog.getLatestDialog();
		assertTrue(log.isShowing());
		assertEquals(app.getString(R.string.change_log),
				((TextView) log.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		// After showing the log the current versionCode is stored again, so the next start would
		// not show it.
		assertEquals(current, PreferenceManager.getDefaultSharedPreferences(app).getInt("last_version_code", 0));
	}

	@Test
	public void missingOverlayOpensThePermissionScreenUntilGranted() {
		// Overlay denied but accessibility on: starting goes to the permission screen.
		Screens.grant(app, false, true);
		ActivityController<MainActivity> controller = start();
		assertEquals(new ComponentName(app, PermissionSettingsActivity.class),
				shadowOf(app).getNextStartedActivity().getComponent());

		// Cleared so the service start checked below comes from the resume, not from the start.
		shadowOf(app).clearStartedServices();
		Screens.grant(app, true, true);
		// Pause and resume on the same instance: the check runs again on resume, not only on
		// create.
		controller.pause().resume();
		// With both granted no activity is started and the service starts instead.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(new ComponentName(app, FloatingViewService.class), shadowOf(app).getNextStartedService().getComponent());

		Screens.grant(app, true, false);
		// Turning accessibility off alone sends the user back to the permission screen on the next
		// resume.
		controller.pause().resume();
		assertEquals(new ComponentName(app, PermissionSettingsActivity.class),
				shadowOf(app).getNextStartedActivity().getComponent());
	}
}
