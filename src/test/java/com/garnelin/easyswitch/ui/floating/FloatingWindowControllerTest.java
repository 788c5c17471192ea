/*
 * Robolectric tests of the panels that the dot opens in each trigger mode: the small wheel, the
 * medium grid, the large panel and the combined mode. Four apps are installed in setUp, and
 * start() then opens them in turn so the clock app is current, drags the dot slowly to where the
 * test wants it, and clears earlier launches. Helpers swipe the dot and walk a panel's view tree
 * to collect the visible app cells in view order. They tap a view at its centre, and long-press
 * and drop one cell on another with synthetic drag events. They read back the started activity or
 * a favourite's saved position, so each test can assert what the panel launched, showed or stored.
 */
package com.garnelin.easyswitch.ui.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.FloatingViewServiceTest;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.TestState;
import com.garnelin.easyswitch.item.AppItem;
import com.garnelin.easyswitch.item.ItemSpec;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.activity.FavoriteAppsActivity;
import com.garnelin.easyswitch.ui.activity.MainActivity;
import com.garnelin.easyswitch.ui.activity.ThemeAndUIActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The panels as the dot opens them: the service started and connected as the system does, the recent apps fed
 * by window-state events of installed apps, the dot swiped with touch events.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowControllerTest {
	/**
	 * These keys are in the ComponentName.flattenToShortString form, and AppItem.getFlatKey is
	 * compared against them.
	 */
	private static final String MAIL = "com.example.mail/.Main";
	private static final String MAIN = "com.garnelin.easyswitch/.ui.activity.MainActivity";
	private static final String ALL_APPS = "com.garnelin.easyswitch/.ui.activity.AllAppsActivity";

	private Application app;
	private SettingsManager settings;
	private DotView dot;
	/**
	 * Install order matters: start() brings these apps to the front in this order, so clock ends
	 * up current and mail oldest.
	 */
	private final List<ComponentName> apps = new ArrayList<>();

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
		settings = SettingsManager.getInstance(app);
		for (String name : new String[]{"mail", "maps", "notes", "clock"}) {
			apps.add(FloatingViewServiceTest.install(app, "com.example." + name));
		}
	}

	/**
	 * Starts and connects the service with the given trigger mode, opens mail, maps, notes and clock in turn and
	 * drags the dot by (dx, dy) slowly, which moves it without a gesture.
	 */
	private void start(String triggerMode, int dx, int dy) {
		settings.setPanelTriggerMode(triggerMode);
		FloatingViewService service = FloatingViewServiceTest.start(app).get();
		for (ComponentName activity : apps) {
			FloatingViewServiceTest.bringToFront(service, activity);
		}
		dot = FloatingViewServiceTest.window(app, DotView.class);
		// Over 1000 ms the move is slow enough to shift the dot without triggering a swipe.
		touchDot(dx, dy, 1000);
		// Launches from the setup are cleared so assertStarted only sees what the panel starts.
		shadowOf(app).clearNextStartedActivities();
	}

	private void touchDot(int dx, int dy, long duration) {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) dot.getLayoutParams();
		// This is the dot's centre on the screen, and the events carry it as their x/y without
		// shifting by the window origin.
		int x = params.x + dot.getWidth() / 2, y = params.y + dot.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		dot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A midpoint move is sent at half the duration; integer halving turns dx = 60 into 30.
		dot.dispatchTouchEvent(MotionEvent.obtain(t, t + duration / 2, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		dot.dispatchTouchEvent(MotionEvent.obtain(t, t + duration, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		dot.dispatchTouchEvent(MotionEvent.obtain(t, t + duration, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// A full second of clock lets any delayed work from the gesture run before the caller goes
		// on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void swipeDot() {
		// A 60 px move to the right within 100 ms, which is fast enough to count as a swipe rather
		// than the slow drag used by start().
		touchDot(60, 0, 100);
	}

	/** The items the panel shows, in the order of its views. */
	private static List<View> shown(View view, List<View> out) {
		// Only visible views tagged with an AppItem are collected; a pre-order walk keeps them in
		// the order the views sit in the tree.
		if (view.getTag() instanceof AppItem && view.isShown()) {
			out.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				shown(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	private static List<String> keys(View panel) {
		List<String> keys = new ArrayList<>();
		for (View view : shown(panel, new ArrayList<View>())) {
			keys.add(((AppItem) view.getTag()).getFlatKey());
		}
		return keys;
	}

	private static View shownItem(View panel, String key) {
		for (View view : shown(panel, new ArrayList<View>())) {
			if (key.equals(((AppItem) view.getTag()).getFlatKey())) {
				return view;
			}
		}
		// A missing key fails the test instead of returning null.
		throw new AssertionError(key + " not shown");
	}

	private static Rect boundsIn(View panel, View view) {
		Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
		((ViewGroup) panel).offsetDescendantRectToMyCoords(view, rect);
		return rect;
	}

	private static void tap(View panel, View view) {
		Rect rect = boundsIn(panel, view);
		long t = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		// A finger moves a little within a tap
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_MOVE, rect.centerX() + 1, rect.centerY(), 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, rect.centerX() + 1, rect.centerY(), 0));
		// Pending main-looper tasks run so that click handlers and window removal finish before
		// the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** Presses the item long enough to start its drag and drops it on the target. */
	private static void drop(View panel, View item, View target) {
		Rect from = boundsIn(panel, item);
		long t = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
		// No ACTION_UP is sent: the held press is left to start the drag, and the drag events
		// below finish it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Edit mode shows the empty cells: the target is where they are laid out now
		Rect to = boundsIn(panel, target);
		// The drag goes started, location, drop, all at the target's centre, then ends with a
		// successful result.
		for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP}) {
			panel.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(item)
					.setX(to.centerX()).setY(to.centerY()).build());
		}
		panel.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(item)
				.setResult(true).build());
	}

	private void assertStarted(String component) {
		// getNextStartedActivity consumes the intent, so each assert reads the next launch once;
		// null means nothing was started.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(component, intent.getComponent().flattenToShortString());
	}

	// The tap and the double tap switch to notes and maps, so the panels' recent apps begin with mail.

	@Test
	public void smallTriggerSwipeOpensTheWheelInTheDotsCorner() {
		// The dot is dragged 300 px left before the swipe opens the wheel.
		start(settings.triggerModeSmallValue, -300, 0);
		// The loop runs twice to check the layout on a second show as well as the first.
		for (int i = 0; i < 2; i++) {
			swipeDot();
			SmallPanel panel = FloatingViewServiceTest.window(app, SmallPanel.class);
			assertEquals(Arrays.asList(MAIN, ALL_APPS, MAIL), keys(panel));
			// A dot in the upper left: a quarter wheel in the top left corner, on every show
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
			assertEquals(0, params.x);
			// A quarter wheel sits in a square window.
			assertEquals(panel.getWidth(), panel.getHeight());

			long t = SystemClock.uptimeMillis();
			// A touch outside the window closes the wheel.
			panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, 300, 400, 0));
			assertNull(FloatingViewServiceTest.window(app, SmallPanel.class));
		}
	}

	@Test
	public void mediumTriggerSwipeOpensTheGridAndATapLaunchesAndCloses() {
		start(settings.triggerModeMediumValue, -300, 0);
		swipeDot();
		MediumPanelView panel = FloatingViewServiceTest.window(app, MediumPanelView.class);
		// The grid's background lives in a window of its own beside the grid.
		assertNotNull(FloatingViewServiceTest.window(app, MediumPanelView.PanelBackground.class));
		assertEquals(Arrays.asList(MAIL, MAIN, ALL_APPS), keys(panel));
		// The cells fade in with the view's alpha; their icons stay fully drawn
		for (View cell : shown(panel, new ArrayList<View>())) {
			assertEquals(255, ((ImageView) cell).getImageAlpha());
		}

		// icon_1 opens the favourite apps screen rather than an app.
		tap(panel, panel.findViewById(R.id.icon_1));
		assertStarted(new ComponentName(app, FavoriteAppsActivity.class).flattenToShortString());
		assertNull(FloatingViewServiceTest.window(app, MediumPanelView.class));

		swipeDot();
		// The earlier panel reference is tapped again after the reopen, so this relies on the same
		// view being shown again.
		tap(panel, shownItem(panel, MAIL));
		assertStarted(MAIL);
		assertNull(FloatingViewServiceTest.window(app, MediumPanelView.class));
		assertNull(FloatingViewServiceTest.window(app, MediumPanelView.PanelBackground.class));
	}

	@Test
	public void panelShowsAnOwnBackgroundWhoseFileNameHasASpace() throws Exception {
		// The space in the name makes Uri.fromFile encode it as %20 in the stored string.
		File file = new File(app.getFilesDir(), "my background.png");
		try (InputStream in = app.getAssets().open("preloaded_icons/icon_blue_circle.png")) {
			Files.copy(in, file.toPath());
		}
		String own = Uri.fromFile(file).toString();
		start(settings.triggerModeMediumValue, -300, 0);
		// The image is set after the service has started, and idling lets the change be applied
		// before the swipe.
		settings.setPanelBgImage(own);
		ShadowLooper.idleMainLooper();
		swipeDot();
		assertEquals(own, settings.getPanelBgImage());
		assertNotNull(background().getDrawable());
	}

	@Test
	public void backgroundAlphaChangeReachesTheShownGrid() {
		start(settings.triggerModeMediumValue, -300, 0);
		swipeDot();
		// Integer percent to byte alpha: 50 * 255 / 100 = 127, and 20 gives 51.
		assertEquals(50 * 255 / 100, background().getDrawable().getAlpha());
		settings.setPanelBgAlpha(20);
		ShadowLooper.idleMainLooper();
		assertEquals(20 * 255 / 100, background().getDrawable().getAlpha());
	}

	private ImageView background() {
		return (ImageView) FloatingViewServiceTest.window(app, MediumPanelView.PanelBackground.class).findViewById(R.id.background);
	}

	@Test
	public void dismissRemovesTheShownGrid() {
		start(settings.triggerModeMediumValue, -300, 0);
		// A separate controller from the service's own is created here, started, and made to show
		// the medium grid that the next line checks for.
		FloatingWindowController controller = new FloatingWindowController(app, (WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
		controller.start();
		controller.showMode(1);
		assertNotNull(FloatingViewServiceTest.window(app, MediumPanelView.class));
		controller.dismiss();
		assertNull(FloatingViewServiceTest.window(app, MediumPanelView.class));
	}

	@Test
	public void mediumPanelAboveALowDotKeepsTheRecentsRowNextToIt() {
		// The dot dragged to the lower left: the grid opens above it, its recents row at the bottom
		start(settings.triggerModeMediumValue, -300, 400);
		swipeDot();
		MediumPanelView panel = FloatingViewServiceTest.window(app, MediumPanelView.class);
		// The mail cell's bottom equals the panel height, so the recents row lies on the panel's
		// lower edge, next to the dot.
		assertEquals(panel.getHeight(), boundsIn(panel, shownItem(panel, MAIL)).bottom);
	}

	@Test
	public void combinedTriggerOpensTheWheelThenTheLargePanel() {
		start(settings.triggerModeCombinedValue, -300, 0);
		swipeDot();
		SmallPanel small = FloatingViewServiceTest.window(app, SmallPanel.class);
		// In combined mode one swipe opens the wheel, and tapping an item launches it and closes
		// the wheel.
		tap(small, shownItem(small, MAIL));
		assertStarted(MAIL);
		assertNull(FloatingViewServiceTest.window(app, SmallPanel.class));

		// A second swipe while the wheel is open replaces it with the large panel.
		swipeDot();
		swipeDot();
		assertNull(FloatingViewServiceTest.window(app, SmallPanel.class));
		LargePanelView large = FloatingViewServiceTest.window(app, LargePanelView.class);
		assertEquals(Arrays.asList("com.example.notes/.Main", "com.example.maps/.Main", MAIL, MAIN, ALL_APPS), keys(large));
		tap(large, shownItem(large, "com.example.maps/.Main"));
		assertStarted("com.example.maps/.Main");
		assertNull(FloatingViewServiceTest.window(app, LargePanelView.class));

		swipeDot();
		swipeDot();
		tap(large, large.findViewById(R.id.theme));
		assertStarted(new ComponentName(app, ThemeAndUIActivity.class).flattenToShortString());
		assertNull(FloatingViewServiceTest.window(app, LargePanelView.class));

		swipeDot();
		swipeDot();
		tap(large, large.findViewById(R.id.settings));
		assertStarted(new ComponentName(app, MainActivity.class).flattenToShortString());
		assertNull(FloatingViewServiceTest.window(app, LargePanelView.class));

		swipeDot();
		swipeDot();
		// A back key release closes the large panel.
		large.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNull(FloatingViewServiceTest.window(app, LargePanelView.class));
	}

	@Test
	public void reorderInTheMediumGridIsSavedAsFavoritePositions() {
		start(settings.triggerModeMediumValue, -300, 0);
		swipeDot();
		MediumPanelView panel = FloatingViewServiceTest.window(app, MediumPanelView.class);
		View main = shownItem(panel, MAIN);
		// The long press starts a drag of the cell; it is dropped three cells to the right
		drop(panel, main, panel.findViewById(R.id.icon_24));
		// The positions below are read after this first back key and an idle; the second back key
		// then precedes the reopen.
		panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();

		// Positions count from the first favourite cell; the other favourite, never placed, is stored where it is
		assertEquals(3, favoritePosition(MAIN));
		assertEquals(1, favoritePosition(ALL_APPS));
		panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		swipeDot();
		// On the next show the moved favourite is in the cell it was dropped on, and the other one
		// stays in icon_22.
		assertEquals(MAIN, ((AppItem) panel.findViewById(R.id.icon_24).getTag()).getFlatKey());
		assertEquals(ALL_APPS, ((AppItem) panel.findViewById(R.id.icon_22).getTag()).getFlatKey());
	}

	@Test
	public void largePanelEditModeSavesTheReorderedFavorites() {
		start(settings.triggerModeLargeValue, -300, 0);
		swipeDot();
		LargePanelView panel = FloatingViewServiceTest.window(app, LargePanelView.class);
		ViewGroup favorites = panel.findViewById(R.id.favorite_apps);
		// The edit button enters edit mode, where the favourite cells accept drops.
		tap(panel, panel.findViewById(R.id.edit));
		drop(panel, shownItem(panel, MAIN), favorites.getChildAt(7));
		tap(panel, panel.findViewById(R.id.back_button));
		ShadowLooper.idleMainLooper();
		assertEquals(7, favoritePosition(MAIN));
		assertEquals(1, favoritePosition(ALL_APPS));

		panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		swipeDot();
		// After the reopen the favourite is still in the eighth child, index 7, where it was
		// dropped.
		assertEquals(MAIN, ((AppItem) favorites.getChildAt(7).getTag()).getFlatKey());
		// The first child of the favourites row opens the favourite apps screen and closes the
		// panel.
		tap(panel, favorites.getChildAt(0));
		assertStarted(new ComponentName(app, FavoriteAppsActivity.class).flattenToShortString());
		assertNull(FloatingViewServiceTest.window(app, LargePanelView.class));
	}

	private int favoritePosition(String key) {
		// A favourite's stored position is returned by key; a key that is not among the favourites
		// fails the test.
		for (ItemSpec spec : settings.getFavorites(false)) {
			if (key.equals(spec.getKey())) {
				return spec.position;
			}
		}
		throw new AssertionError(key + " not a favourite");
	}
}
