/*
 * Checks what SettingsManager stores and reads back through SettingsProvider's shared preferences:
 * typed values, first-start migrations, most-used favourites, backup and restore, favourite order
 * and the delayed dot position. TestState.reset runs before each test and again in the middle of
 * some, which drops the cached manager, so a fresh getInstance must rebuild everything from
 * storage. An assertion after such a reset therefore shows that a value was written, not just held
 * in memory. Changes are followed by a main-looper idle, so writes and listeners they post have
 * run first.
 */
package com.garnelin.easyswitch.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.usage.UsageStatsManager;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.TestState;
import com.garnelin.easyswitch.item.ActionItem;
import com.garnelin.easyswitch.item.ItemSpec;
import com.garnelin.easyswitch.theme.PanelTriggerModes;
import com.garnelin.easyswitch.ui.activity.AllAppsActivity;
import com.garnelin.easyswitch.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
	private Application app;

	@Before
	public void reset() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void settingsReachTheProviderAndComeBackTyped() {
		SettingsManager settings = SettingsManager.getInstance(app);
		// The raw preferences below show how each value is stored: the trigger mode as the string
		// "medium", the alpha as an int and the packages as a string set.
		settings.setPanelTriggerMode(settings.triggerModeMediumValue);
		settings.setHideFromFullscreen(true);
		settings.setPanelBgAlpha(40);
		settings.addTotallyImmersivePackage("com.example.game");
		ShadowLooper.idleMainLooper();

		TestState.reset();
		SharedPreferences prefs = SettingsProvider.getSharedSettings(app);
		assertEquals("medium", prefs.getString("pref_panel_trigger_mode", null));
		assertTrue(prefs.getBoolean("pref_hide_from_fullscreen", false));
		assertEquals(40, prefs.getInt("pref_panel_bg_alpha", 0));
		assertEquals(set("com.example.game"), prefs.getStringSet("totally_immersive_packages", null));
		SettingsManager fresh = SettingsManager.getInstance(app);
		assertTrue(fresh.isTriggerMedium());
		assertEquals(40, fresh.getPanelBgAlpha());
	}

	@Test
	public void firstStartRunsTheMigrationsOnce() {
		// A home activity that resolves for MAIN plus HOME; the migration excludes its package, as
		// the excluded set asserted below shows.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.example.launcher";
		home.activityInfo.name = "com.example.launcher.Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		// Settings of an older version: blank panel background, picture in picture on
		SettingsProvider.getSharedSettings(app).edit().putString("pref_panel_bg_image", PanelTriggerModes.BlankBackground.NAME)
				.putInt("pref_panel_bg_alpha", 30).putBoolean("pref_picture_in_picture", true).commit();
		// Drops the manager fetched by getSharedSettings' neighbours, so the manager built during
		// MainActivity's start reads these older values.
		TestState.reset();

		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app, MainActivity.class))).setup();
		ShadowLooper.idleMainLooper();

		SettingsManager settings = SettingsManager.getInstance(app);
		// After the first start: the home package and com.android.settings are excluded,
		// AllAppsActivity and MainActivity are favourites stored as "component&-1&0", alpha 30
		// becomes 90, the blank background becomes the default one, double tap goes to the
		// previous app and picture in picture is off.
		assertEquals(set("com.example.launcher", "com.android.settings"), settings.getExcludedPackages());
		String allApps = new ComponentName(app, AllAppsActivity.class).flattenToShortString();
		String main = new ComponentName(app, MainActivity.class).flattenToShortString();
		assertEquals(set(allApps + "&-1&0", main + "&-1&0"), settings.getStringSet("favorite_launchers", null));
		assertEquals(90, settings.getPanelBgAlpha());
		assertEquals(PanelTriggerModes.DefaultBackground.NAME, settings.getPanelBgImage());
		assertTrue(settings.isDoubleTapPreviousApp());
		assertFalse(settings.getBoolean("pref_picture_in_picture", true));

		// The user undoes them; the next process start leaves that alone
		settings.removeFavoriteByComponent(allApps);
		settings.removeExcludedPackage("com.android.settings");
		settings.setPanelBgAlpha(50);
		ShadowLooper.idleMainLooper();
		// The reset stands for the next process start; the getInstance after it leaves the removed
		// favourite, the removed exclusion and alpha 50 as the user set them.
		TestState.reset();
		settings = SettingsManager.getInstance(app);
		assertEquals(set(main), settings.getFavoritePackages());
		assertEquals(set("com.example.launcher"), settings.getExcludedPackages());
		assertEquals(50, settings.getPanelBgAlpha());
	}

	@Test
	public void mostUsedAppsJoinTheFavouritesOnceAccessibilityIsTurnedOn() {
		ShadowSettings.setCanDrawOverlays(true);
		long now = System.currentTimeMillis();
		// Foreground time falls with the index: 400, 300, 200 and 100 ms. nolaunch gets usage
		// stats but no launcher activity.
		String[] used = {"com.android.settings", "com.example.mail", "com.example.nolaunch", "com.example.maps"};
		for (int i = 0; i < used.length; i++) {
			if (!used[i].contains("nolaunch")) {
				ComponentName launcher = new ComponentName(used[i], used[i] + ".Main");
				shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
				IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
				filter.addCategory(Intent.CATEGORY_LAUNCHER);
				shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
			}
			shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
					ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(used[i])
							.setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setTotalTimeInForeground(400 - 100 * i).build());
		}
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		SettingsManager settings = SettingsManager.getInstance(app);
		// With accessibility still off, only the two favourites from the first start are stored.
		assertEquals(2, settings.getFavorites(false).size());

		// Accessibility was off: the permission screen opened; the user turns it on and comes back
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				new ComponentName(app, FloatingViewService.class).flattenToString());
		// Pausing and resuming makes MainActivity see accessibility as on. Of the four used apps
		// only mail and maps join: com.android.settings stays out although it has a launcher, and
		// nolaunch has none.
		main.pause().resume();

		assertEquals(set(new ComponentName(app, AllAppsActivity.class).flattenToShortString(),
				new ComponentName(app, MainActivity.class).flattenToShortString(), "com.example.mail/.Main", "com.example.maps/.Main"),
				settings.getFavoritePackages());
	}

	@Test
	public void restoreGivesBackTheBackedUpSettingsWhileTheServiceRuns() {
		// The running service caches settings and clears its caches on each changed key
		ShadowSettings.setCanDrawOverlays(true);
		ServiceController<FloatingViewService> service = Robolectric.buildService(FloatingViewService.class,
				new Intent(app, FloatingViewService.class));
		service.create().startCommand(0, 1);
		service.get().onServiceConnected();
		ShadowLooper.idleMainLooper();
		SettingsManager settings = SettingsManager.getInstance(app);
		settings.setPanelTriggerMode(settings.triggerModeSmallValue);
		settings.addExcludedPackage("com.example.kept");
		// No storage permission yet: nothing is written
		assertFalse(settings.backup());
		assertFalse(settings.getBackupFile().exists());

		grantStorage();
		assertTrue(settings.backup());
		// Changes made after the backup, one of each kind: a string mode, a set, a boolean and a
		// string action.
		settings.setPanelTriggerMode(settings.triggerModeLargeValue);
		settings.addExcludedPackage("com.example.later");
		settings.setHideFromFullscreen(true);
		settings.setString("pref_doubletap_action", "home_key");
		ShadowLooper.idleMainLooper();
		assertTrue(settings.isDoubleTapHome());

		// Restore brings back the backed-up values: the small mode, the excluded set without
		// com.example.later, hide-from-fullscreen off and double tap back to the previous app. It
		// also sets pref_settings_restored to 1, and after the reset the restored mode is still
		// read back.
		assertTrue(settings.restore());
		ShadowLooper.idleMainLooper();
		assertTrue(settings.isTriggerSmall());
		assertEquals(set("com.android.settings", "com.example.kept"), settings.getExcludedPackages());
		assertFalse(settings.isHideFromFullscreen());
		assertTrue(settings.isDoubleTapPreviousApp());
		assertEquals(1, settings.getInt("pref_settings_restored", 0));
		TestState.reset();
		assertTrue(SettingsManager.getInstance(app).isTriggerSmall());
	}

	@Test
	public void restoreOfAFileWithAForeignClassChangesNothing() throws Exception {
		grantStorage();
		SettingsManager settings = SettingsManager.getInstance(app);
		settings.setPanelTriggerMode(settings.triggerModeMediumValue);
		ShadowLooper.idleMainLooper();
		// A backup map that holds a java.util.Date value: restore returns false, the mode stays
		// medium, pref_settings_restored stays 0, and the stored value is unchanged after a reset.
		Map<String, Object> entries = new HashMap<>();
		entries.put("pref_panel_trigger_mode", settings.triggerModeSmallValue);
		entries.put("saved_at", new Date());
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(settings.getBackupFile()))) {
			out.writeObject(entries);
		}

		assertFalse(settings.restore());
		ShadowLooper.idleMainLooper();
		assertTrue(settings.isTriggerMedium());
		assertEquals(0, settings.getInt("pref_settings_restored", 0));
		TestState.reset();
		assertTrue(SettingsManager.getInstance(app).isTriggerMedium());
	}

	@Test
	public void favouritesAreAddedReorderedAndRemoved() {
		SettingsManager settings = SettingsManager.getInstance(app);
		String main = new ComponentName(app, MainActivity.class).flattenToShortString();
		// No such app is installed; addFavoriteLauncher stores the string all the same.
		settings.addFavoriteLauncher("com.example/.Main");
		ActionItem shortcut = ActionItem.fromIntent(new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a?b=1&c=2")))
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Site"));
		settings.addFavorite(new ItemSpec(shortcut));

		// The panels queue the moved items by their flat keys
		Map<String, Integer> moved = new HashMap<>();
		moved.put("com.example/.Main", 3);
		moved.put(shortcut.getKey(), 0);
		// The queued order is applied only after the idle. The moved items get 3 and 0,
		// MainActivity keeps -1, and the four entries are the two added here plus AllAppsActivity
		// and MainActivity.
		settings.queueFavoriteOrderUpdate(moved);
		ShadowLooper.idleMainLooper();

		Map<String, Integer> positions = new HashMap<>();
		for (ItemSpec spec : settings.getFavorites(false)) {
			positions.put(spec.getKey(), spec.position);
		}
		assertEquals(3, (int) positions.get("com.example/.Main"));
		assertEquals(0, (int) positions.get(shortcut.getKey()));
		assertEquals(-1, (int) positions.get(main));
		assertEquals(4, positions.size());

		// removeFavoriteByComponent takes the same flat key for a shortcut as for a launcher
		// component.
		settings.removeFavoriteByComponent(shortcut.getKey());
		settings.removeFavoriteByComponent(main);
		assertEquals(set("com.example/.Main", new ComponentName(app, AllAppsActivity.class).flattenToShortString()),
				settings.getFavoritePackages());
	}

	@Test
	public void dotPositionIsSavedLaterAndKeepsTheOtherOrientation() {
		SettingsManager settings = SettingsManager.getInstance(app);
		// The landscape position is written straight under touch_dot_pos_l_x and
		// touch_dot_pos_l_y.
		settings.getPrefs().edit().putInt("touch_dot_pos_l_x", 100).putInt("touch_dot_pos_l_y", 200).commit();

		settings.setDotPosition(5, 600);
		// setDotPosition does not write at once: right after the call no value is stored yet, and
		// it appears only after 10 seconds of looper time.
		assertEquals(-1, settings.getInt("touch_dot_pos_y", -1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		TestState.reset();
		settings = SettingsManager.getInstance(app);
		assertEquals(5, settings.getDotX());
		assertEquals(600, settings.getDotY());
		// The landscape values written earlier are untouched by the delayed write.
		assertEquals(100, settings.getInt("touch_dot_pos_l_x", -1));
		assertEquals(200, settings.getInt("touch_dot_pos_l_y", -1));
	}

	private void grantStorage() {
		// Both storage permissions are granted and external storage is reported as mounted; the
		// backup test shows that without this, backup returns false.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Turns values into a HashSet, so that comparisons ignore order.
	 */
	private static Set<String> set(String... values) {
		return new HashSet<>(Arrays.asList(values));
	}
}
