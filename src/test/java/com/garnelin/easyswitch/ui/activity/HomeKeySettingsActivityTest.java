/*
 * Checks that HomeKeySettingsActivity lists the installed home apps and that choosing one both
 * saves it and starts it. installHome registers a package's HOME activity and its intent filter
 * with Robolectric's package manager shadow, and HomeReceiverActivityTest uses it as well. The
 * chosen home is read back from SettingsManager in the short component form.
 */
package com.garnelin.easyswitch.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.widget.ListView;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.TestState;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.HomeReceiverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeKeySettingsActivityTest {
	private Application app;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Installs another app with a HOME activity, as the user would. */
	public static ComponentName installHome(Application app, String packageName, String label) {
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = packageName;
		// The activity is always named after its package plus ".Home", so "org.example.one" gives
		// "org.example.one.Home".
		activity.name = packageName + ".Home";
		activity.nonLocalizedLabel = label;
		activity.applicationInfo = new ApplicationInfo();
		activity.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
		ComponentName component = new ComponentName(packageName, activity.name);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Without this MAIN, HOME and DEFAULT filter the activity would not resolve as a home app.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
		return component;
	}

	@Test
	public void choosingAHomeAppStoresAndStartsIt() {
		installHome(app, "org.example.one", "Launcher One");
		ComponentName two = installHome(app, "org.example.two", "Launcher Two");
		// The receiver is enabled before the screen is built.
		HomeReceiverActivity.enableReceiver(app);
		HomeKeySettingsActivity screen = Robolectric.buildActivity(HomeKeySettingsActivity.class).setup().get();
		// The toolbar title is expected to be the launch_delay_issue string.
		assertEquals(app.getString(R.string.launch_delay_issue), Screens.toolbarTitle(screen));

		Screens.tap(screen, R.string.pref_home_component);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Three choices: "not set" first, then the two installed home apps.
		assertEquals(3, choices.getCount());
		assertEquals(app.getString(R.string.not_set), choices.getItemAtPosition(0).toString());
		// The two home apps may come in either order, so the position of "Launcher Two" is worked
		// out rather than fixed.
		int position = "Launcher Two".equals(choices.getItemAtPosition(2).toString()) ? 2 : 1;
		assertEquals("Launcher Two", choices.getItemAtPosition(position).toString());
		// A real row view from the adapter is passed so the click goes through the list's item
		// click handling.
		choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
		// Runs the work the choice queued before the stored value and the started intent are
		// checked.
		ShadowLooper.idleMainLooper();

		assertEquals(two.flattenToShortString(), SettingsManager.getInstance(app).getHomeComponent());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(two, started.getComponent());
		assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
		// The screen finishes after starting the chosen home app.
		assertTrue(screen.isFinishing());
	}
}
