package com.garnelin.easyswitch;

import com.garnelin.easyswitch.settings.SettingsProvider;

import java.lang.reflect.Field;

/** Robolectric keeps static fields between tests: the app's process-wide singletons start empty in each test. */
public final class TestState {
	private TestState() {
	}

	public static void reset() {
		clear(SettingsProvider.class, "sharedSettings");
	}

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
