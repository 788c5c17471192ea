/*
 * Checks where a Home press sent to HomeReceiverActivity leads: the saved home app if it is
 * installed, and otherwise the app's HomeKeySettingsActivity. Both tests go through pressHome,
 * which builds the receiver with a HOME intent and returns the activity it started. The saved home
 * app is set through SettingsManager before the press.
 */
package com.garnelin.easyswitch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.garnelin.easyswitch.TestState;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.activity.HomeKeySettingsActivity;
import com.garnelin.easyswitch.ui.activity.HomeKeySettingsActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeReceiverActivityTest {
	private Application app;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** The system delivers a Home press to HomeReceiverActivity; returns what it started. */
	private Intent pressHome() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setComponent(new ComponentName(app, HomeReceiverActivity.class));
		// Creating the activity is enough for it to act: it must already be finishing once
		// onCreate returns.
		HomeReceiverActivity receiver = Robolectric.buildActivity(HomeReceiverActivity.class, home).create().get();
		assertTrue(receiver.isFinishing());
		// getNextStartedActivity takes the intent off the queue, so two presses in one test each
		// see their own start.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void homePressStartsTheSavedHomeApp() {
		// installHome registers a real HOME activity, so the saved component below resolves.
		ComponentName launcher = HomeKeySettingsActivityTest.installHome(app, "org.example.one", "Launcher One");
		SettingsManager.getInstance(app).setHomeComponent(launcher.flattenToShortString());
		Intent started = pressHome();
		assertEquals(launcher, started.getComponent());
		assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
		// The start must carry FLAG_ACTIVITY_NEW_TASK and the HOME category, not just the
		// component.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void homePressOpensTheSettingsWithoutAHomeApp() {
		ComponentName settings = new ComponentName(app, HomeKeySettingsActivity.class);
		// With nothing saved the press opens the settings screen.
		assertEquals(settings, pressHome().getComponent());

		// A saved home app that has been uninstalled.
		SettingsManager.getInstance(app).setHomeComponent("org.example.gone/.Home");
		assertEquals(settings, pressHome().getComponent());
	}
}
