/*
 * Checks that SettingsProvider serves stored values through a content resolver and that the
 * SharedPreferences from getSharedSettings keeps what its editor wrote. The first test writes four
 * values through insert, reads them back by query and clears them with delete. The second writes
 * through an editor and reads through a second instance fetched after TestState.reset. Each test
 * calls TestState.reset first, so one test's values do not carry into the next.
 */
package com.garnelin.easyswitch.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.garnelin.easyswitch.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {
	/**
	 * Insert and delete go to this key/type path; the queries below put a key list or the get-all
	 * marker in the first segment instead.
	 */
	private static final Uri URI = SettingsProvider.AUTHORITY_URI.buildUpon().appendPath("key").appendPath("type").build();

	@Before
	public void reset() {
		TestState.reset();
	}

	@Test
	public void servesTypedValuesAndSetsThroughTheResolver() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("b", true);
		values.put("i", 7);
		values.put("s", "text");
		values.put("set", "#StringSet#x#StringSet#y#StringSet#");
		// Four values are stored here, which is why the get-all query below expects four rows.
		resolver.insert(URI, values);

		// The key segment names "i" and "missing" joined by '&'; only "i" was stored, so one row
		// comes back.
		Cursor one = resolver.query(SettingsProvider.AUTHORITY_URI.buildUpon().appendPath("&i&missing").appendPath("type").build(), null, null, null, null);
		assertEquals(1, one.getCount());
		// Column 0 holds the key, column 1 the type name and column 2 the value, as the next three
		// assertions read them.
		one.moveToFirst();
		assertEquals("i", one.getString(0));
		assertEquals("integer", one.getString(1));
		assertEquals(7, one.getInt(2));

		Cursor all = resolver.query(SettingsProvider.AUTHORITY_URI.buildUpon().appendPath("SettingsProviderGetAll").appendPath("type").build(), null, null, null, null);
		assertEquals(4, all.getCount());

		resolver.delete(URI, null, null);
		assertEquals(0, resolver.query(SettingsProvider.AUTHORITY_URI.buildUpon().appendPath("SettingsProviderGetAll").appendPath("type").build(), null, null, null, null).getCount());
	}

	@Test
	public void sharedSettingsReadBackWhatTheirEditorWrote() throws Exception {
		SharedPreferences prefs = SettingsProvider.getSharedSettings(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("b", true).putLong("l", 5L).putFloat("f", 1.5f)
				.putStringSet("set", new HashSet<>(Arrays.asList("a", "b"))).apply();
		// apply writes in the background, so queued main-looper work is run before the values are
		// read from another instance.
		ShadowLooper.idleMainLooper();

		TestState.reset();
		// This instance is fetched after the reset, so the assertions below read only what the
		// first instance's editor wrote.
		SharedPreferences fresh = SettingsProvider.getSharedSettings(RuntimeEnvironment.getApplication());
		assertTrue(fresh.getBoolean("b", false));
		assertEquals(5L, fresh.getLong("l", 0));
		assertEquals(1.5f, fresh.getFloat("f", 0), 0);
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), fresh.getStringSet("set", null));

		fresh.edit().remove("b").apply();
		// The removal already shows to getBoolean right after apply, before the looper has run.
		assertFalse(fresh.getBoolean("b", false));
		// and once the provider's notice of the removal is back
		ShadowLooper.idleMainLooper();
		assertFalse(fresh.contains("b"));
		assertFalse(fresh.getAll().containsKey("b"));
	}
}
