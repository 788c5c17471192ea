/*
 * Nulls the app's static singletons and cached items through reflection, so the next getInstance
 * in a test behaves as on a fresh process. Tests call reset first thing, and some call it again
 * midway to check that a value was stored rather than only cached.
 */
package com.garnelin.easyswitch;

import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.item.ItemFactory;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.settings.SettingsProvider;
import com.garnelin.easyswitch.theme.DisplayState;
import com.garnelin.easyswitch.util.DisplayUtils;

import java.lang.reflect.Field;

/** Robolectric keeps static fields between tests: the app's process-wide singletons start empty in each test. */
public final class TestState {
	private TestState() {
	}

	/**
	 * Each entry names a static field by its exact name; if an app field is renamed or removed,
	 * clear throws, so this list has to follow the app classes.
	 */
	public static void reset() {
		clear(SettingsProvider.class, "sharedSettings");
		clear(SettingsManager.class, "INSTANCE");
		clear(AccessibilityHelper.class, "INSTANCE");
		clear(DisplayState.class, "INSTANCE");
		clear(DisplayUtils.class, "display");
		clear(ItemFactory.class, "deleteIconItem");
		clear(ItemFactory.class, "backKeyItem");
		clear(ItemFactory.class, "homeKeyItem");
		clear(ItemFactory.class, "recentKeyItem");
		clear(com.garnelin.appcommon.b.IconLoader.class, "instance");
		clear(loadClass("com.garnelin.appcommon.b.ImageCache"), "instance");
	}

	private static Class<?> loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * field.set(null, null) only works for a static field; setAccessible lifts private access, and
	 * any reflective failure becomes an IllegalStateException that fails the test in its setup.
	 */
	private static void clear(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
