/*
 * Checks the favorite-apps screen: tapping rows moves apps and built-in actions in and out of the
 * favorites, Add shortcut opens the shortcut list, and a shortcut result comes back as a stored
 * favorite. Favorites are read back through SettingsManager, which keeps launchers in short
 * component form and built-in actions under their own ids. The last test fills the favorites to 40
 * and checks that both adding an app and adding a shortcut are then refused.
 */
package com.garnelin.easyswitch.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.garnelin.easyswitch.item.ActionItem;
import com.garnelin.easyswitch.item.ItemSpec;
import com.garnelin.easyswitch.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteAppsFragmentTest {
	private ListScreens screens;

	@Before
	public void setUp() {
		screens = new ListScreens();
		screens.installApp("com.example.zoo", "Zoo", 0);
	}

	@Test
	public void tapMovesAppBetweenOtherAppsAndFavorites() {
		SettingsManager settings = SettingsManager.getInstance(screens.app);
		// A favorite for a component that is never installed; the screen is expected to remove it
		// on load.
		settings.addFavoriteLauncher("com.example.gone/.Main");
		MainActivity main = screens.startMain();
		screens.clickPreference(main, "pref_favorite_apps");
		screens.load();
		FavoriteAppsFragment fragment = (FavoriteAppsFragment) screens.current(main);
		ListView list = fragment.getListView();
		assertEquals("Other apps", ListScreens.sectionOf(list, "Zoo"));
		// A favourite whose app is gone is dropped from the settings.
		assertFalse(settings.getFavoritePackages().contains("com.example.gone/.Main"));

		ListScreens.clickRow(list, "Zoo");
		assertTrue(settings.getFavoritePackages().contains("com.example.zoo/.Main"));
		assertEquals("Favorite apps", ListScreens.sectionOf(list, "Zoo"));

		ListScreens.clickRow(list, "Zoo");
		assertFalse(settings.getFavoritePackages().contains("com.example.zoo/.Main"));
		assertEquals("Other apps", ListScreens.sectionOf(list, "Zoo"));

		// A built-in action goes back to its own section.
		ListScreens.clickRow(list, "Back");
		// The Back action is stored as "eas/backkey", not as a component name.
		assertTrue(settings.getFavoritePackages().contains("eas/backkey"));
		assertEquals("Favorite apps", ListScreens.sectionOf(list, "Back"));
		ListScreens.clickRow(list, "Back");
		assertEquals("Built-in actions", ListScreens.sectionOf(list, "Back"));

		ListScreens.clickRow(list, "Add shortcut");
		screens.load();
		// Rows for items carry two leading spaces, unlike section headers.
		assertTrue(ListScreens.rows(((AddShortcutFragment) screens.current(main)).getListView()).contains("  All apps"));
	}

	@Test
	public void shortcutResultComesBackAsFavorite() {
		// An empty panel slot starts the screen by its component.
		Intent intent = new Intent().setComponent(new ComponentName(screens.app, FavoriteAppsActivity.class))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		FavoriteAppsActivity host = Robolectric.buildActivity(FavoriteAppsActivity.class, intent).setup().get();
		screens.load();
		ListScreens.clickRow(((FavoriteAppsFragment) screens.current(host)).getListView(), "Add shortcut");
		screens.load();
		ListScreens.clickRow(((AddShortcutFragment) screens.current(host)).getListView(), "All apps");

		// The chosen creator (here the app's own All apps shortcut) answers the request.
		Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, started.getAction());
		// AllAppsActivity is built with that request to play the shortcut creator, and its result
		// is handed back to the host.
		AllAppsActivity creator = Robolectric.buildActivity(AllAppsActivity.class, started).setup().get();
		shadowOf(host).receiveResult(started, shadowOf(creator).getResultCode(), shadowOf(creator).getResultIntent());
		ShadowLooper.idleMainLooper();

		ActionItem shortcut = null;
		// Only the shortcut favorite has a source; if none is found, shortcut stays null and the
		// assertions below fail.
		for (ItemSpec spec : SettingsManager.getInstance(host).getFavorites(false)) {
			if (spec.getSource() != null) {
				shortcut = spec.getSource();
			}
		}
		assertEquals("All apps", shortcut.label);
		assertEquals(AllAppsActivity.class.getName(), shortcut.intent.getComponent().getClassName());
		// Back on the list, the shortcut is a favourite next to the All apps activity.
		screens.load();
		List<String> rows = ListScreens.rows(((FavoriteAppsFragment) screens.current(host)).getListView());
		// Above the "Built-in actions" header, "  All apps" must appear twice: once for the All
		// apps activity and once for the new shortcut.
		assertEquals(2, Collections.frequency(rows.subList(0, rows.indexOf("Built-in actions")), "  All apps"));
	}

	@Test
	public void fortyFirstFavoriteIsRefused() {
		SettingsManager settings = SettingsManager.getInstance(screens.app);
		// The loop starts at the current count, so it adds only as many apps as are needed to
		// reach exactly 40 favorites.
		for (int i = settings.getFavoritePackages().size(); i < 40; i++) {
			screens.installApp("com.example.app" + i, "App " + i, 0);
			settings.addFavoriteLauncher("com.example.app" + i + "/.Main");
		}
		MainActivity main = screens.startMain();
		screens.clickPreference(main, "pref_favorite_apps");
		screens.load();
		ListView list = ((FavoriteAppsFragment) screens.current(main)).getListView();

		ListScreens.clickRow(list, "Zoo");
		assertEquals("You can add up to 40 favorites", ShadowToast.getTextOfLatestToast());
		// The refused tap leaves the count at 40 and Zoo in "Other apps".
		assertEquals(40, settings.getFavoritePackages().size());
		assertEquals("Other apps", ListScreens.sectionOf(list, "Zoo"));

		// Clears the earlier toast, so the next assertion proves Add shortcut shows its own.
		ShadowToast.reset();
		ListScreens.clickRow(list, "Add shortcut");
		assertEquals("You can add up to 40 favorites", ShadowToast.getTextOfLatestToast());
		// The refused Add shortcut must not open the shortcut list.
		assertTrue(screens.current(main) instanceof FavoriteAppsFragment);
	}
}
