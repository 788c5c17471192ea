/*
 * Drives a whole app start the way a device does, and prints what came of it instead of asserting.
 * The grants come first; then MainActivity is launched with a launcher intent, and the service
 * intent it sent is read back from the shadow application and used to build, start and connect the
 * service. After that, print writes the settings screen as an indented tree, the overlay windows
 * are listed with size and position, and save renders the main window and the dot to PNG files
 * under target.
 */
package com.garnelin.easyswitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.WindowManager;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.easyswitch.ui.activity.MainActivity;
import com.garnelin.easyswitch.ui.activity.Screens;
import com.garnelin.easyswitch.ui.floating.DotView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as a device does (README: mvn -q test -Dtest=StartApp): the user grants the overlay permission
 * and turns the accessibility service on, the launcher starts MainActivity, the system runs and connects the
 * service that MainActivity started. Prints the main settings titles and the overlay windows, and saves
 * target/start-main.png and target/start-dot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The grants come before the activity is built, so it starts as on a device that already
		// has both.
		Screens.grant(app, true, true);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app, MainActivity.class));
		// setup takes the activity through its start lifecycle up to resumed; the idle runs work
		// posted during it before the sent service intent is read.
		Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		ShadowLooper.idleMainLooper();

		// Printed as received, so the output shows exactly which intent MainActivity sent.
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		System.out.println("Service intent sent by MainActivity: " + serviceIntent);
		ServiceController<FloatingViewService> service = Robolectric.buildService(FloatingViewService.class, serviceIntent);
		// Start id 1 as the first command; the connection is made by hand, as in
		// FloatingViewServiceTest.start.
		service.create().startCommand(0, 1);
		service.get().onServiceConnected();
		ShadowLooper.idleMainLooper();

		System.out.println("Main settings screen:");
		// The settings screen is the fragment held in R.id.container, and its preference tree is
		// printed from the root.
		PreferenceFragment fragment = (PreferenceFragment) ((MainActivity) main).getSupportFragmentManager()
				.findFragmentById(R.id.container);
		print(fragment.getPreferenceScreen(), "  ");
		save(main.getWindow().getDecorView(), "target/start-main.png");

		// Every overlay window the shadow window manager holds, in its list order; a window that
		// is not VISIBLE gets " (hidden)" after its size and position.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
		System.out.println("Overlay windows added: " + windows.size());
		for (View window : windows) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
			System.out.println("  " + window.getClass().getSimpleName() + " " + params.width + "x" + params.height
					+ " at " + params.x + "," + params.y + (window.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
		// Only DotView windows are saved; if several are attached, each overwrites the same file,
		// so the last one wins.
		for (View window : windows) {
			if (window instanceof DotView) {
				save(window, "target/start-dot.png");
			}
		}
	}

	/**
	 * Depth-first walk: a nested group's title is printed first, then its children with two more
	 * spaces of indent; a summary is added in parentheses only when it is not null.
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			System.out.println(indent + preference.getTitle() + (preference.getSummary() != null ? "  (" + preference.getSummary() + ")" : ""));
			if (preference instanceof PreferenceGroup) {
				print((PreferenceGroup) preference, indent + "  ");
			}
		}
	}

	private static void save(View view, String path) throws Exception {
		// A view that was never laid out is measured with AT_MOST 1080 by 1920 and laid out at its
		// measured size, so it draws at its wrap size instead of not at all.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// Math.max(1, …) keeps createBitmap from receiving a zero size, which it rejects, when the
		// view still measures 0 after layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The light grey background lets transparent parts of the view stand out in the PNG.
		canvas.drawColor(Color.LTGRAY);
		view.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + path);
	}
}
