/*
 * Checks the helper that tracks the front app, the recent apps, favourites and item launches,
 * while a real service instance runs under Robolectric. Each test starts from cleared singletons
 * and a service connected through FloatingViewServiceTest.start. It then feeds in window-state
 * events through bringToFront, settings changes or package broadcasts, and idles the main looper
 * before it reads the helper's state. The helper and settings are the process-wide instances,
 * fetched after the service has started.
 */
package com.garnelin.easyswitch.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.FloatingViewServiceTest;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.TestState;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.activity.PermissionSettingsActivity;
import com.garnelin.easyswitch.ui.floating.DotView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The helper as the running service drives it: window-state events, the settings the service
 * listens to, and the package broadcasts it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityHelperTest {
	private Application app;
	private FloatingViewService service;
	private AccessibilityHelper helper;
	private SettingsManager settings;

	@Before
	public void startService() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
		service = FloatingViewServiceTest.start(app).get();
		helper = AccessibilityHelper.getInstance(app);
		settings = SettingsManager.getInstance(app);
	}

	/**
	 * Walks the favourite slots from 0 until getFavoriteApp returns null, so the list ends at the
	 * first empty slot.
	 */
	private List<String> favourites() {
		List<String> packages = new ArrayList<>();
		for (int i = 0; helper.getFavoriteApp(i) != null; i++) {
			packages.add(helper.getFavoriteApp(i).packageName);
		}
		return packages;
	}

	@Test
	public void previousAppIsTheOneInFrontBeforeAndSwitchToStartsIt() {
		ComponentName a = FloatingViewServiceTest.install(app, "com.example.a");
		ComponentName b = FloatingViewServiceTest.install(app, "com.example.b");
		// With a and then b brought to the front, b is the foreground package and a is recent app
		// 0; slot 1 is empty, so canSwitchTo(1) is false.
		FloatingViewServiceTest.bringToFront(service, a);
		FloatingViewServiceTest.bringToFront(service, b);

		assertEquals("com.example.b", helper.getForegroundPackage());
		assertEquals("com.example.a", helper.getRecentApp(0).packageName);
		assertTrue(helper.canSwitchTo(0));
		assertFalse(helper.canSwitchTo(1));

		// Switching starts the recent app's launcher component, which the shadow application
		// records as the next started activity.
		helper.switchTo(0);
		assertEquals(a, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void itemsOfOneAppBuiltApartAreOneInAHashSet() {
		ComponentName a = FloatingViewServiceTest.install(app, "com.example.a");
		// Two items built apart for one component must be equal and share a hash code; otherwise
		// the set would hold 2.
		Set<AppItem> items = new HashSet<>(Arrays.asList(ItemFactory.fromComponent(app, a), ItemFactory.fromComponent(app, a)));
		assertEquals(1, items.size());
	}

	@Test
	public void excludedPackageNeverBecomesARecentApp() {
		ComponentName a = FloatingViewServiceTest.install(app, "com.example.a");
		ComponentName x = FloatingViewServiceTest.install(app, "com.example.x");
		ComponentName b = FloatingViewServiceTest.install(app, "com.example.b");
		// The history order is a, x, b, so x is the app that was in front just before b.
		FloatingViewServiceTest.bringToFront(service, a);
		FloatingViewServiceTest.bringToFront(service, x);
		FloatingViewServiceTest.bringToFront(service, b);
		assertEquals("com.example.x", helper.getRecentApp(0).packageName);

		// Excluded while it is already in the history
		settings.addExcludedPackage("com.example.x");
		// Excluding x drops it from the existing history: a moves up to slot 0, and no second
		// recent app is left.
		ShadowLooper.idleMainLooper();
		assertEquals("com.example.a", helper.getRecentApp(0).packageName);
		assertNull(helper.getRecentApp(1));

		// and when it comes to the front again
		FloatingViewServiceTest.bringToFront(service, x);
		FloatingViewServiceTest.bringToFront(service, b);
		// x brought to the front again is not recorded, so once b is back, a is still recent app
		// 0.
		assertEquals("com.example.a", helper.getRecentApp(0).packageName);
	}

	@Test
	public void builtInKeysRunThroughTheServiceElseLeadToTheSetting() {
		// The spec "eas/homekey&0&0" parses into the built-in home key; launching it runs
		// GLOBAL_ACTION_HOME through the connected service, which is the first global action the
		// service records.
		helper.launchItem(ItemFactory.fromSpec(app, ItemSpec.parse("eas/homekey&0&0")));
		assertEquals(AccessibilityService.GLOBAL_ACTION_HOME,
				(int) shadowOf(service).getGlobalActionsPerformed().get(0));

		// The delete icon hides the dot totally, through the service's start command
		assertTrue(windows().contains(DotView.class));
		// The delete icon does not remove the dot directly; it starts the service with the
		// totally-hide action, and the test delivers that intent by hand as start id 2.
		helper.launchItem(ItemFactory.getDeleteIcon(app));
		Intent hide = shadowOf(app).getNextStartedService();
		assertEquals("com.garnelin.easyswitch.totally_hide_icon_action", hide.getAction());
		service.onStartCommand(hide, 0, 2);
		assertFalse(windows().contains(DotView.class));

		// After the unbind the service is no longer connected: launching the home key adds no
		// global action (the count stays 1), opens PermissionSettingsActivity instead and shows
		// the accessibility guide toast. Clearing the recorded activities first makes the next one
		// read be the one this launch started.
		service.onUnbind(new Intent());
		shadowOf(app).clearNextStartedActivities();
		helper.launchItem(ItemFactory.getHomeKey(app));
		assertEquals(1, shadowOf(service).getGlobalActionsPerformed().size());
		assertEquals(new ComponentName(app, PermissionSettingsActivity.class),
				shadowOf(app).getNextStartedActivity().getComponent());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.accessibility_guide)));
	}

	private List<Class<?>> windows() {
		List<Class<?>> types = new ArrayList<>();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			types.add(view.getClass());
		}
		return types;
	}

	@Test
	public void appComingToTheFrontLongAfterItsLaunchAsksForTheHomeKeySetting() {
		ComponentName a = FloatingViewServiceTest.install(app, "com.example.a");
		ComponentName b = FloatingViewServiceTest.install(app, "com.example.b");
		FloatingViewServiceTest.bringToFront(service, a);
		FloatingViewServiceTest.bringToFront(service, b);
		// The first switch starts a; after 1 second of looper time a comes to the front, and
		// show_starting_app_delayed_dialog is still at its default true.
		helper.switchTo(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		FloatingViewServiceTest.bringToFront(service, a);
		assertTrue(settings.getBoolean("show_starting_app_delayed_dialog", true));

		// a is in front again, so recent app 0 is now b; this switch starts b, and b arrives only
		// after 5 seconds, which brings up the dialog with the home-key settings summary.
		helper.switchTo(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		FloatingViewServiceTest.bringToFront(service, b);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getText(R.string.pref_homekey_settings_summary).toString(),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void shortcutFavouriteIsStoredAndBuiltBackAsAnItem() {
		ComponentName a = FloatingViewServiceTest.install(app, "com.example.a");
		// The page the shortcut opens, in an app that shows such pages
		IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
		pages.addDataScheme("https");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(a, pages);
		// Both the URL and the label contain "&", which ItemSpec strings also use between their
		// fields (as in "eas/homekey&0&0"); the round trip below shows that both survive toString
		// and parse.
		Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a?x=1&y=2")).setComponent(a);
		Intent result = new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut)
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Page & more")
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		ItemSpec spec = new ItemSpec(ActionItem.fromIntent(result));
		// Position 4 is set before serialising, to check that it comes back both through parse and
		// through the stored favourite.
		spec.position = 4;

		ItemSpec parsed = ItemSpec.parse(spec.toString());
		assertEquals(spec.getKey(), parsed.getKey());
		assertEquals(4, parsed.position);

		settings.addFavorite(spec);
		ShadowLooper.idleMainLooper();
		AppItem item = null;
		// The last slot with a non-null source is taken as the shortcut item.
		for (int i = 0; helper.getFavoriteApp(i) != null; i++) {
			if (helper.getFavoriteApp(i).source != null) {
				item = helper.getFavoriteApp(i);
			}
		}
		assertNotNull(item);
		assertEquals("Page & more", item.label);
		assertEquals("com.example.a", item.packageName);
		assertEquals(4, item.position);
		assertTrue(item.isDisplayable());

		// Launching starts the stored shortcut intent, with its data URI and component unchanged.
		helper.launchItem(item);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(shortcut.getData(), started.getData());
		assertEquals(a, started.getComponent());
	}

	@Test
	public void packageBroadcastsUpdateTheFavourites() {
		ComponentName a = FloatingViewServiceTest.install(app, "com.example.a");
		ComponentName b = FloatingViewServiceTest.install(app, "com.example.b");
		settings.addFavoriteLauncher(a.flattenToShortString());
		settings.addFavoriteLauncher(b.flattenToShortString());
		// c is stored as a favourite before it is installed; it appears among the displayed
		// favourites only after the ACTION_PACKAGE_ADDED broadcast below.
		settings.addFavoriteLauncher("com.example.c/.Main");
		ShadowLooper.idleMainLooper();
		assertTrue(favourites().contains("com.example.a"));
		assertFalse(favourites().contains("com.example.c"));

		FloatingViewServiceTest.install(app, "com.example.c");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "com.example.c", null)));
		ShadowLooper.idleMainLooper();
		assertTrue(favourites().contains("com.example.c"));

		// An update removes the package only for a moment
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.example.a", null))
				.putExtra(Intent.EXTRA_REPLACING, true));
		ShadowLooper.idleMainLooper();
		assertTrue(settings.getFavoritePackages().contains(a.flattenToShortString()));

		// Without EXTRA_REPLACING, the removal deletes both the stored entry and the displayed
		// item of a, while b stays.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.example.a", null)));
		ShadowLooper.idleMainLooper();
		assertFalse(settings.getFavoritePackages().contains(a.flattenToShortString()));
		assertFalse(favourites().contains("com.example.a"));
		assertTrue(favourites().contains("com.example.b"));
	}

	@Test
	public void iconThemeNamingAnInstalledPackGivesTheRecentAppsThePacksIcons() throws Exception {
		ComponentName a = FloatingViewServiceTest.install(app, "com.example.a");
		ComponentName b = FloatingViewServiceTest.install(app, "com.example.b");
		// The icon pack is an activity that answers the "org.adw.launcher.THEMES" action; its
		// resources are supplied through ShadowPackageManager.resources below.
		ComponentName pack = new ComponentName("com.example.pack", "com.example.pack.Themes");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(pack);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(pack, new IntentFilter("org.adw.launcher.THEMES"));
		// The pack's resources: its appfilter.xml gives com.example.a the drawable pack_a
		final XmlPullParser filter = Xml.newPullParser();
		filter.setInput(new StringReader("<resources><item component=\"ComponentInfo{com.example.a/com.example.a.Main}\""
				+ " drawable=\"pack_a\"/></resources>"));
		Resources own = app.getResources();
		// Answers only two names: appfilter gets id 1, and pack_a maps to the app's own ic_notify
		// so that the resulting drawable can be recognised; every other name gets 0.
		ShadowPackageManager.resources.put("com.example.pack", new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String packageName) {
				return "appfilter".equals(name) ? 1 : "pack_a".equals(name) ? R.drawable.ic_notify : 0;
			}

			@Override
			public XmlResourceParser getXml(int id) {
				// A dynamic proxy stands in for XmlResourceParser and forwards each call to the
				// XmlPullParser method with the same name and parameter types on the string-backed
				// parser.
				return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{XmlResourceParser.class},
						(proxy, method, args) -> XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(filter, args));
			}
		});
		FloatingViewServiceTest.bringToFront(service, a);
		FloatingViewServiceTest.bringToFront(service, b);
		// This icon is taken before the theme is set; with b in front, a is recent app 0.
		Drawable osIcon = helper.getRecentApp(0).icon;

		// The theme is written straight to the preferences with commit; the idle lets the change
		// reach the helper, which then rebuilds the recent apps' icons.
		settings.getPrefs().edit().putString("pref_icon_theme", "com.example.pack").commit();
		ShadowLooper.idleMainLooper();
		Drawable packIcon = helper.getRecentApp(0).icon;
		// The new icon was created from ic_notify, the drawable that pack_a resolved to, while the
		// icon from before the theme was not.
		assertEquals(R.drawable.ic_notify, shadowOf(packIcon).getCreatedFromResId());
		assertFalse(R.drawable.ic_notify == shadowOf(osIcon).getCreatedFromResId());
	}
}
