/*
 * Checks the hide-packages screen, reached through the hidden settings, where a tap on an app row
 * opens a popup of hide choices. Choosing "Totally hide in this app" puts the package in the
 * totally immersive set only and moves the row to its section; a tap on the row then clears it.
 * choosePopupItem taps a popup entry by reading the latest window from Robolectric's window
 * manager shadow.
 */
package com.garnelin.easyswitch.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.garnelin.easyswitch.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HidePackagesFragmentTest {
	private ListScreens screens;

	@Before
	public void setUp() {
		screens = new ListScreens();
		screens.installApp("com.example.zoo", "Zoo", 0);
		screens.installApp("com.example.ant", "Ant", 0);
	}

	@Test
	public void totallyHideFromPopupThenTapRemoves() {
		MainActivity main = screens.startMain();
		// These preferences are keyed by the fragment class names they open.
		screens.clickPreference(main, HiddenSettingsFragment.class.getName());
		screens.clickPreference(main, HidePackagesFragment.class.getName());
		screens.load();
		ListView list = ((HidePackagesFragment) screens.current(main)).getListView();
		assertEquals("Other apps", ListScreens.sectionOf(list, "Zoo"));
		// Ant's view type is taken before Zoo changes section, so it can be compared afterwards.
		int otherType = list.getAdapter().getItemViewType(ListScreens.rows(list).indexOf("  Ant"));

		ListScreens.clickRow(list, "Zoo");
		choosePopupItem(main, "Totally hide in this app");
		SettingsManager settings = SettingsManager.getInstance(main);
		assertTrue(settings.getTotallyImmersivePackages().contains("com.example.zoo"));
		// The totally-hide choice leaves the plain immersive set untouched.
		assertFalse(settings.getImmersivePackages().contains("com.example.zoo"));
		assertEquals("Totally hide the floating icon in these apps", ListScreens.sectionOf(list, "Zoo"));
		// A section's rows keep their view type whichever sections above them are empty
		assertEquals(otherType, list.getAdapter().getItemViewType(ListScreens.rows(list).indexOf("  Ant")));

		// On a hidden app the tap removes it directly; the test chooses no popup item here.
		ListScreens.clickRow(list, "Zoo");
		assertFalse(settings.getTotallyImmersivePackages().contains("com.example.zoo"));
		assertEquals("Other apps", ListScreens.sectionOf(list, "Zoo"));
	}

	/** Taps the item of the popup menu window shown last. */
	private static void choosePopupItem(Context context, String title) {
		// Windows are listed in the order they were added, so the last one is the popup just
		// opened.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
		ListView menu = Screens.find(windows.get(windows.size() - 1), ListView.class);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Menu items are compared by their text through String.valueOf.
			if (title.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
				ListScreens.click(menu, i);
				return;
			}
		}
		// Reached when no item's text equals the title.
		throw new AssertionError("No menu item " + title);
	}
}
