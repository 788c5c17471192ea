/*
 * Robolectric tests for PermissionSettingsActivity, whose three switches show the device's
 * overlay, usage-access and accessibility state. The first test changes that state through
 * Screens.grant and AppOpsManager, then pauses and resumes the screen to check that the switches
 * follow the device rather than the taps, and that each tap opens the matching system settings
 * page. The second starts the screen through FloatingViewService.enableAccessibilityGuide, as a
 * service does, and checks the intent, the toast and the list it shows.
 */
package com.garnelin.easyswitch.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.ListView;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionSettingsActivityTest {
	/**
	 * The keys of the three switches; assertChecked expects all of them to share one checked
	 * state.
	 */
	private static final String[] KEYS = {"pref_draw_overlays_permission", "pref_app_usage_permission",
			"pref_accessibility_permission"};
	private Application app;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void switchesShowTheRealStateAndOpenTheirSettingsPages() {
		// Nothing granted: no overlay, accessibility off, and usage access below left at its
		// default mode.
		Screens.grant(app, false, false);
		usageAccess(AppOpsManager.MODE_DEFAULT);
		ActivityController<PermissionSettingsActivity> controller =
				Robolectric.buildActivity(PermissionSettingsActivity.class).setup();
		PermissionSettingsActivity screen = controller.get();
		assertChecked(screen, false);

		Screens.tap(screen, R.string.pref_draw_overlays_permission);
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
		// The overlay page is opened for this package through a package: URI.
		assertEquals(Uri.fromParts("package", app.getPackageName(), null), page.getData());
		// The overlay tap also shows a toast asking the user to enable the app.
		assertEquals(app.getString(R.string.enable_this_app), ShadowToast.getTextOfLatestToast());
		Screens.tap(screen, R.string.pref_app_usage_permission);
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		Screens.tap(screen, R.string.pref_accessibility_permission);
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// Back without granting: the switches show the state again, not the taps.
		controller.pause().resume();
		// Still unchecked after the taps, so a switch follows the granted state and not its own
		// click.
		assertChecked(screen, false);

		// The user grants all three; the system connects the service once it is turned on.
		Screens.grant(app, true, true);
		usageAccess(AppOpsManager.MODE_ALLOWED);
		// Creates the service and calls onServiceConnected, so the app sees the accessibility
		// service connected and not only listed in the secure settings.
		Robolectric.buildService(FloatingViewService.class).create().get().onServiceConnected();
		controller.pause().resume();
		assertChecked(screen, true);
	}

	/** The device's usage access state of this app (MODE_DEFAULT until the user allows it). */
	private void usageAccess(int mode) {
		// Sets the usage-stats app op for this app's uid and package in the shadow AppOpsManager.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
	}

	private static void assertChecked(PermissionSettingsActivity screen, boolean checked) {
		PreferenceFragment fragment = (PreferenceFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
		for (String key : KEYS) {
			// The key is the assertion message, so a failure names the switch that differs.
			assertEquals(key, checked, ((SwitchPreference) fragment.findPreference(key)).isChecked());
		}
	}

	@Test
	public void accessibilityGuideOpensTheScreenWithItsToast() {
		FloatingViewService.enableAccessibilityGuide(app);
		// The guide starts the activity from the application context, not from an activity.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, PermissionSettingsActivity.class), intent.getComponent());
		// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
		// context.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(app.getString(R.string.accessibility_guide), ShadowToast.getTextOfLatestToast());

		PermissionSettingsActivity screen = Robolectric.buildActivity(PermissionSettingsActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// The screen started this way lists three rows, one for each switch.
		assertEquals(3, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
		Screens.tap(screen, R.string.pref_accessibility_permission);
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
