/*
 * Runs the floating service under Robolectric and checks what settings changes and accessibility
 * events do to its overlay windows, its hidden-state notification and the home receiver component.
 * setUp clears the process-wide singletons before it builds anything, then start drives the
 * sequence a device goes through: grants, the launch intent, create, the start command and the
 * connection. The static helpers start, window, dot, install and bringToFront are shared with
 * other test classes, and those classes rely on the same order. Each settings change is followed
 * by a main-looper idle, so work the change posts has run before the assertions read the result.
 */
package com.garnelin.easyswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.HomeReceiverActivity;
import com.garnelin.easyswitch.ui.activity.Screens;
import com.garnelin.easyswitch.ui.floating.DotView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewServiceTest {
	/**
	 * Id under which hiddenNotification looks up the notification that reports the dot as hidden;
	 * the tests tell the hidden states apart by its title, and a null lookup means no such
	 * notification is posted.
	 */
	public static final int HIDDEN_NOTIFICATION = 233819391;

	private Application app;
	/**
	 * Built in setUp; the tests use it to deliver further start commands or to destroy the
	 * service.
	 */
	private ServiceController<FloatingViewService> service;
	private SettingsManager settings;

	@Before
	public void setUp() {
		// Must come before getInstance below, or the SettingsManager would still hold the
		// singleton and values left by the previous test.
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
		settings = SettingsManager.getInstance(app);
		service = start(app);
	}

	/**
	 * The device's part, as StartApp does it: overlay permission and accessibility granted, the service intent the app
	 * sends run, the service connected.
	 */
	public static ServiceController<FloatingViewService> start(Application app) {
		// Both grants are made before the launch, so the service starts on a device that already
		// has them.
		Screens.grant(app, true, true);
		// launch only records a service intent on the shadow application; nothing runs until the
		// controller below is built from that intent.
		FloatingViewService.launch(app);
		ServiceController<FloatingViewService> service = Robolectric.buildService(FloatingViewService.class,
				shadowOf(app).getNextStartedService());
		// Start id 1 stands for the first command; the stop test delivers the stop request later
		// as start id 2.
		service.create().startCommand(0, 1);
		// Robolectric does not connect an accessibility service by itself, so the callback is
		// called by hand; the idle then runs whatever the connection posted, such as adding the
		// dot window.
		service.get().onServiceConnected();
		ShadowLooper.idleMainLooper();
		return service;
	}

	/** The overlay window of this type, or null when none is attached. */
	public static <T extends View> T window(Context context, Class<T> type) {
		// Returns the first view of the type in the shadow window manager's list, so with two
		// windows of one type only the first one listed is found.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (type.isInstance(view)) {
				return type.cast(view);
			}
		}
		return null;
	}

	/** The dot window, or null when none is attached. */
	public static DotView dot(Context context) {
		return window(context, DotView.class);
	}

	/** Installs an app with a launcher activity. */
	public static ComponentName install(Application app, String packageName) {
		// The launcher activity is named packageName + ".Main"; for example com.example.mail gives
		// com.example.mail/com.example.mail.Main, whose short form com.example.mail/.Main is what
		// the favourites tests compare against.
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		// Without the MAIN and LAUNCHER filter the activity exists, but a query for launcher
		// activities does not find it.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
		return component;
	}

	/** The system tells the service that an activity of this app came to the front. */
	public static void bringToFront(FloatingViewService service, ComponentName component) {
		// A window-state event that carries the package and class name tells the service which app
		// is in front; the idle lets the reactions it posts run before the caller asserts.
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(component.getPackageName());
		event.setClassName(component.getClassName());
		service.onAccessibilityEvent(event);
		ShadowLooper.idleMainLooper();
	}

	private Notification hiddenNotification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(HIDDEN_NOTIFICATION);
	}

	@Test
	public void startAddsTheDotAndTheStopRequestRemovesIt() {
		DotView dot = dot(app);
		assertNotNull(dot);
		assertEquals(View.VISIBLE, dot.getVisibility());

		// The settings switch turned off sends the stop request to the running service
		settings.setBoolean("pref_start_stop", false);
		// The activity manager shadow is made to list the service as running, so stop has a
		// running service to send its request to; the intent it sends is then delivered by hand as
		// start id 2.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, FloatingViewService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		FloatingViewService.stop(app);
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

		// The stop command removes the dot window, and the service stops itself rather than being
		// stopped from outside.
		assertNull(dot(app));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void connectingAloneAsAfterARebootShowsTheDot() {
		// Destroying the started instance first ensures that the dot seen below can only come from
		// the connection alone.
		service.destroy();
		assertNull(dot(app));
		// After a reboot the system creates and connects the accessibility service; no start command comes
		Robolectric.buildService(FloatingViewService.class).create().get().onServiceConnected();
		ShadowLooper.idleMainLooper();
		assertNotNull(dot(app));
	}

	@Test
	public void firstStartOffersTheDialogsAndOkHidesInFullscreen() {
		// Robolectric's screen has no status bar: the app sees a fullscreen app and offers to hide in it
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Two dialogs are shown at first start: index 1 is the offer to hide in fullscreen and
		// index 0 the switch to the old panel, as the two clicks below check.
		assertEquals(2, dialogs.size());
		((AlertDialog) dialogs.get(1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(settings.isHideFromFullscreen());
		// After OK the dot shrinks to the indicator width, and the hidden notification carries the
		// is-hidden title.
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.dot_indicator_width), dot(app).getLayoutParams().width);
		assertEquals(app.getString(R.string.notify_eas_is_hidden), hiddenNotification().extras.getString(Notification.EXTRA_TITLE));

		// The other one switches to the old panel
		((AlertDialog) dialogs.get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(settings.isTriggerMedium());
	}

	@Test
	public void totallyImmersiveAppHidesTheDotUntilAnotherAppComesToFront() {
		// The game is made totally immersive before it ever reaches the front; the idle lets the
		// service pick up the changed package set.
		ComponentName game = install(app, "com.example.game");
		ComponentName mail = install(app, "com.example.mail");
		settings.addTotallyImmersivePackage(game.getPackageName());
		ShadowLooper.idleMainLooper();

		bringToFront(service.get(), game);
		// While the game is in front, no dot window is attached at all, and the notification
		// changes to the totally-hidden title.
		assertNull(dot(app));
		assertEquals(app.getString(R.string.notify_eas_is_totally_hidden), hiddenNotification().extras.getString(Notification.EXTRA_TITLE));

		bringToFront(service.get(), mail);
		// Another app in front brings the dot back and removes the notification, so the lookup
		// returns null.
		assertNotNull(dot(app));
		assertNull(hiddenNotification());
	}

	@Test
	public void iconSizeAndAlphaSettingsReachTheDot() {
		// Size 100 gives exactly dot_size_max, and alpha 80 gives a view alpha of 0.8f, so the
		// alpha setting works as a percentage.
		settings.setInt("pref_icon_size", 100);
		settings.setInt("pref_icon_alpha", 80);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.dot_size_max), dot(app).getLayoutParams().width);
		assertEquals(0.8f, dot(app).getAlpha(), 0.01f);
	}

	@Test
	public void alwaysHideKeepsTheDotThinWhenTheDotIsRebuilt() {
		// The same thin width that the fullscreen-hide test expects after its OK click.
		int thin = app.getResources().getDimensionPixelSize(R.dimen.dot_indicator_width);
		settings.setBoolean("pref_always_hide", true);
		ShadowLooper.idleMainLooper();
		assertEquals(thin, dot(app).getLayoutParams().width);

		// The two-icons setting rebuilds the dot
		settings.setSpreadPip(false);
		ShadowLooper.idleMainLooper();
		// Checked again after the rebuild, to show that the new dot still honours always-hide.
		assertEquals(thin, dot(app).getLayoutParams().width);
	}

	@Test
	public void homeComponentSettingTogglesTheHomeReceiver() {
		// The receiver is enabled while a home component is set, and disabled once the setting is
		// the empty string.
		ComponentName receiver = new ComponentName(app, HomeReceiverActivity.class);
		PackageManager pm = app.getPackageManager();
		settings.setHomeComponent(install(app, "com.example.home").flattenToString());
		ShadowLooper.idleMainLooper();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));

		settings.setHomeComponent("");
		ShadowLooper.idleMainLooper();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
	}
}
