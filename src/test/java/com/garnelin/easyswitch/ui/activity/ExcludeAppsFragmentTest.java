/*
 * Checks the exclude-apps screen reached from MainActivity through the pref_exclude_more_apps
 * preference. A tap on an app row adds its package to the excluded packages or removes it again,
 * and the row moves between the "Other apps" and "Excluded from recent apps" sections to match.
 * The second test seeds the excluded set before the screen opens and checks what the screen keeps
 * of it.
 */
package com.garnelin.easyswitch.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.garnelin.easyswitch.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExcludeAppsFragmentTest {
	private ListScreens screens;

	@Before
	public void setUp() {
		screens = new ListScreens();
		screens.installApp("com.example.zoo", "Zoo", 0);
	}

	@Test
	public void tapTogglesPackageInExcludedPackages() {
		MainActivity main = screens.startMain();
		screens.clickPreference(main, "pref_exclude_more_apps");
		screens.load();
		ListView list = ((ExcludeAppsFragment) screens.current(main)).getListView();
		assertEquals("Other apps", ListScreens.sectionOf(list, "Zoo"));

		// The first tap excludes the package; the second tap on the same row restores it.
		ListScreens.clickRow(list, "Zoo");
		SettingsManager settings = SettingsManager.getInstance(main);
		assertTrue(settings.getExcludedPackages().contains("com.example.zoo"));
		assertEquals("Excluded from recent apps", ListScreens.sectionOf(list, "Zoo"));

		ListScreens.clickRow(list, "Zoo");
		assertFalse(settings.getExcludedPackages().contains("com.example.zoo"));
		assertEquals("Other apps", ListScreens.sectionOf(list, "Zoo"));
	}

	@Test
	public void excludedPackageWithoutLauncherStaysListedAndUninstalledOneIsDropped() {
		// installPackage is used here instead of installApp, which the test name describes as a
		// package without a launcher.
		screens.installPackage("com.example.keyboard", "Keyboard", 0);
		SettingsManager settings = SettingsManager.getInstance(screens.app);
		settings.addExcludedPackage("com.example.keyboard");
		// This package is never installed.
		settings.addExcludedPackage("com.example.gone");
		MainActivity main = screens.startMain();
		screens.clickPreference(main, "pref_exclude_more_apps");
		screens.load();

		ListView list = ((ExcludeAppsFragment) screens.current(main)).getListView();
		// The excluded package stays listed even though it has no launcher entry.
		assertEquals("Excluded from recent apps", ListScreens.sectionOf(list, "Keyboard"));
		assertTrue(settings.getExcludedPackages().contains("com.example.keyboard"));
		// Opening the screen drops the uninstalled package from the stored excluded set.
		assertFalse(settings.getExcludedPackages().contains("com.example.gone"));
	}
}
