package com.garnelin.easyswitch.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.R;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** What the device and the user do on the settings screens: grant, tap a row and let the screen settle, find a view, read the toolbar. */
public final class Screens {
	private Screens() {
	}

	/** The user grants the overlay permission and turns the accessibility service on. */
	public static void grant(Application app, boolean overlay, boolean accessibility) {
		ShadowSettings.setCanDrawOverlays(overlay);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, accessibility ? 1 : 0);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				accessibility ? new ComponentName(app, FloatingViewService.class).flattenToString() : "");
	}

	/** Taps the row titled with the string titleId in the activity's preference list. */
	public static void tap(Activity activity, int titleId) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		String title = activity.getString(titleId);
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (adapter.isEnabled(i) && item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError("No row titled " + title);
	}

	/** Runs the main looper until it is idle; fails, instead of hanging, if the screen never settles. */
	public static void settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 10000 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		if (!looper.isIdle()) {
			throw new AssertionError("The main looper never goes idle");
		}
	}

	/** The first view of this type in the tree, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static CharSequence toolbarTitle(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
	}
}
