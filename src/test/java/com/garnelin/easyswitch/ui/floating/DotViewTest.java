/*
 * Robolectric tests that drive the floating dot with synthetic touch events and check what it
 * does: taps switch apps, a long press hides it behind a notification, a slow drag snaps it to an
 * edge, and swipes run their actions. setUp resets shared state, then gets the settings and starts
 * the service, so each test finds a dot already shown. The touch and send helpers work in screen
 * coordinates and convert each event into the dot's own coordinates. The idle helper advances the
 * main looper's clock, which lets timeouts and posted work run.
 */
package com.garnelin.easyswitch.ui.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.FloatingViewServiceTest;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.TestState;
import com.garnelin.easyswitch.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DotViewTest {
	private Application app;
	private ServiceController<FloatingViewService> service;
	private SettingsManager settings;

	@Before
	public void setUp() {
		// Shared state is reset before the settings and the service are obtained, so nothing
		// carries over from an earlier test.
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
		settings = SettingsManager.getInstance(app);
		service = FloatingViewServiceTest.start(app);
	}

	private static WindowManager.LayoutParams params(View dot) {
		return (WindowManager.LayoutParams) dot.getLayoutParams();
	}

	private void idle(long ms) {
		// idleFor moves the paused main looper's clock forward by ms and runs every task that
		// falls due within that time.
		shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * A finger down at (x, y) in the dot, then for each step (ms, dx, dy): after ms it moves to (x + dx, y + dy) on
	 * the screen; then it is lifted and the clock runs past the double-tap timeout.
	 */
	private void touch(DotView dot, float x, float y, float... steps) {
		// Every event of one gesture shares this down time, as MotionEvent expects for a single
		// pointer stream.
		long down = SystemClock.uptimeMillis();
		// The screen point is the window origin plus the local offset; with params x = 100 and x =
		// 20 the finger is at rawX 120.
		float rawX = params(dot).x + x;
		float rawY = params(dot).y + y;
		send(dot, down, MotionEvent.ACTION_DOWN, rawX, rawY);
		// These keep the last offset so ACTION_UP lands where the finger last moved; with no steps
		// it lifts where it went down.
		float dx = 0;
		float dy = 0;
		// Steps come in triples of (delay, dx, dy); a length that is not a multiple of three makes
		// steps[i + 1] or steps[i + 2] throw.
		for (int i = 0; i < steps.length; i += 3) {
			idle((long) steps[i]);
			dx = steps[i + 1];
			dy = steps[i + 2];
			send(dot, down, MotionEvent.ACTION_MOVE, rawX + dx, rawY + dy);
		}
		send(dot, down, MotionEvent.ACTION_UP, rawX + dx, rawY + dy);
		// The single-tap handling only fires once the double-tap timeout has passed, so the clock
		// is run past it before the caller asserts.
		idle(ViewConfiguration.getDoubleTapTimeout() + 500);
	}

	/** An event at a screen point, given to the dot in its own coordinates. */
	private static void send(DotView dot, long downTime, int action, float rawX, float rawY) {
		// The event is built at the screen point, then shifted by the window origin that is read
		// at this moment, so local coordinates follow the dot while a drag moves its window.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
		event.offsetLocation(-params(dot).x, -params(dot).y);
		dot.dispatchTouchEvent(event);
		// The event goes back to the MotionEvent pool once it has been dispatched.
		event.recycle();
	}

	@Test
	public void tapSwitchesToThePreviousAppAndTheSecondIconToTheOneBefore() {
		ComponentName mail = FloatingViewServiceTest.install(app, "com.example.mail");
		ComponentName maps = FloatingViewServiceTest.install(app, "com.example.maps");
		// Apps are brought to the front in the order mail, maps, chat, so chat is current, maps is
		// the previous app and mail the one before it.
		FloatingViewServiceTest.bringToFront(service.get(), mail);
		FloatingViewServiceTest.bringToFront(service.get(), maps);
		FloatingViewServiceTest.bringToFront(service.get(), FloatingViewServiceTest.install(app, "com.example.chat"));
		// Starts from the setup are cleared so the next started activity can only come from the
		// dot.
		shadowOf(app).clearNextStartedActivities();

		DotView dot = FloatingViewServiceTest.dot(app);
		// The top icon is a square as wide as the dot, so (size/2, size/2) is its centre.
		int size = params(dot).width;
		touch(dot, size / 2f, size / 2f);
		assertEquals(maps, shadowOf(app).getNextStartedActivity().getComponent());

		// height - size/2 is the centre of the bottom square, where the second icon sits.
		touch(dot, size / 2f, params(dot).height - size / 2f);
		assertEquals(mail, shadowOf(app).getNextStartedActivity().getComponent());

		// Without the second icon a double tap takes the one before, a single tap still the previous app
		settings.setSpreadPip(false);
		// Running posted work applies the setting, and the dot is fetched again because its window
		// may have been rebuilt.
		idle(0);
		dot = FloatingViewServiceTest.dot(app);
		// Two taps 50 ms apart fall within the double-tap timeout.
		for (int i = 0; i < 2; i++) {
			long down = SystemClock.uptimeMillis();
			send(dot, down, MotionEvent.ACTION_DOWN, params(dot).x + size / 2f, params(dot).y + size / 2f);
			send(dot, down, MotionEvent.ACTION_UP, params(dot).x + size / 2f, params(dot).y + size / 2f);
			idle(50);
		}
		idle(ViewConfiguration.getDoubleTapTimeout() + 500);
		assertEquals(mail, shadowOf(app).getNextStartedActivity().getComponent());
		// The double tap starts one activity only, with no extra launch from a single tap.
		assertNull(shadowOf(app).getNextStartedActivity());

		touch(dot, size / 2f, size / 2f);
		assertEquals(maps, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void longPressHidesAndTheNotificationBringsTheDotBack() throws Exception {
		DotView dot = FloatingViewServiceTest.dot(app);
		int size = params(dot).width;
		// The finger stays still for 100 ms beyond the long-press timeout.
		touch(dot, size / 2f, size / 2f, ViewConfiguration.getLongPressTimeout() + 100, 0, 0);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(FloatingViewServiceTest.HIDDEN_NOTIFICATION);
		assertEquals(app.getString(R.string.notify_eas_is_hidden), notification.extras.getString(Notification.EXTRA_TITLE));
		// While hidden, the dot's window narrows to the indicator width.
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.dot_indicator_width), params(dot).width);

		notification.contentIntent.send();
		// Robolectric records the started service intent rather than delivering it, so the test
		// hands it to the service itself; the start IDs 2, 3 and 4 rise with each command.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		idle(0);
		assertNull(shadowOf(notifications).getNotification(FloatingViewServiceTest.HIDDEN_NOTIFICATION));
		assertEquals(size, params(dot).width);

		// The notification's action hides the dot totally; its tap brings it back
		touch(dot, size / 2f, size / 2f, ViewConfiguration.getLongPressTimeout() + 100, 0, 0);
		// The first action of the notification hides the dot entirely.
		shadowOf(notifications).getNotification(FloatingViewServiceTest.HIDDEN_NOTIFICATION).actions[0].actionIntent.send();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		idle(0);
		assertNull(FloatingViewServiceTest.dot(app));
		notification = shadowOf(notifications).getNotification(FloatingViewServiceTest.HIDDEN_NOTIFICATION);
		assertEquals(app.getString(R.string.notify_eas_is_totally_hidden), notification.extras.getString(Notification.EXTRA_TITLE));

		notification.contentIntent.send();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
		idle(0);
		// The dot is fetched again because its window was removed and created anew.
		assertEquals(size, params(FloatingViewServiceTest.dot(app)).width);
		assertNull(shadowOf(notifications).getNotification(FloatingViewServiceTest.HIDDEN_NOTIFICATION));
	}

	@Test
	public void dragMovesTheDotToTheNearerEdgeAndSavesThePlace() {
		DotView dot = FloatingViewServiceTest.dot(app);
		int size = params(dot).width;
		// The starting x is used below to place the finger in the left half, whatever edge the dot
		// started at.
		int startX = params(dot).x;
		// A slow drag to the left half: no swipe
		touch(dot, size / 2f, size / 2f, 0, -20, 0, 500, 20 - startX, 100);
		// The dot snaps to the left edge with a third of its width off screen; for size 90, x is
		// -30.
		assertEquals(-size / 3, params(dot).x);
		assertNull(FloatingViewServiceTest.window(app, FloatingPanel.class));
		// The saved place is read only after ten seconds of clock have passed.
		idle(10000);
		assertEquals(-size / 3, settings.getInt("touch_dot_pos_x", -1));
	}

	@Test
	public void swipesRunTheirActionsAndLeaveTheDotInPlace() {
		// The swipe-down action is set to show notifications, and idle(0) lets the dot pick up the
		// change.
		settings.setString("pref_swipe_down_action", app.getString(R.string.action_show_notificaions_value));
		idle(0);
		DotView dot = FloatingViewServiceTest.dot(app);
		int size = params(dot).width;
		int x = params(dot).x;
		int y = params(dot).y;
		// A move of 100 px straight down with no delay counts as a swipe down.
		touch(dot, size / 2f, size / 2f, 0, 0, 100);
		assertTrue(shadowOf(service.get()).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS));
		assertEquals(x, params(dot).x);
		assertEquals(y, params(dot).y);

		// A quick 100 px move to the left opens a panel, which here is a SmallPanel.
		touch(dot, size / 2f, size / 2f, 0, -100, 0);
		assertTrue(FloatingViewServiceTest.window(app, FloatingPanel.class) instanceof SmallPanel);
	}
}
