/*
 * Exposes the "pref_main_settings" shared preferences through a content provider, so other
 * processes can read, write and clear them by URI. query treats the first path segment as either
 * the get-all marker or an '&'-joined key list, and returns one key/type/value row per preference.
 * insert writes each ContentValues entry with the editor call that matches its Java type, and
 * delete clears the whole file. Every change to that file triggers a notification on contentUri
 * with the key appended, so observers know to re-query. String sets travel in both directions as
 * single strings in StringSetCodec form.
 */
package com.garnelin.easyswitch.preferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SettingsProvider extends ContentProvider implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final Uri contentUri = Uri.parse("content://com.garnelin.easyswitch.PREFFERENCE_AUTHORITY");
	
	/**
	 * Column order of every cursor query returns: key name, type tag, then value; readers index
	 * rows by this order.
	 */
	static final String[] columns = new String[]{"key", "type", "value"};
	
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.garnelin.easyswitch.PREFFERENCE_AUTHORITY", "*/*", 0x10000);
	}

	/**
	 * Registering here makes change notifications start as soon as the provider exists; returning
	 * true reports a successful start.
	 */
	public boolean onCreate() {
		getContext()
				.getSharedPreferences("pref_main_settings", Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(this);

		return true;
	}

	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.com.garnelin.easyswitch.PREFFERENCE_AUTHORITY.item";
	}

	/**
	 * Selection and path contents are ignored: any matching URI clears every key, and commit
	 * writes before the method returns.
	 */
	public int delete(Uri uri, String value, String[] selectionArgs) {
		switch(uriMatcher.match(uri)) {
			case 0x10000:
			{
				getContext()
						.getApplicationContext()
						.getSharedPreferences("pref_main_settings", Context.MODE_PRIVATE)
						.edit()
						.clear()
						.commit();
			} return 0;
			
			default:
				throw new IllegalArgumentException((new StringBuilder()).append("Unsupported uri ").append(uri).toString());
		}
	}

	public int update(Uri uri, ContentValues contentvalues, String s, String as[]) {
		throw new UnsupportedOperationException();
	}

	public Uri insert(Uri uri, ContentValues contentvalues) {
		switch(uriMatcher.match(uri)) {
			case 0x10000:
			{
				Editor prefEditor = getContext()
						.getApplicationContext()
						.getSharedPreferences("pref_main_settings", Context.MODE_PRIVATE)
						.edit();

				// The value's runtime type picks the editor call. A null value removes the key, so
				// a caller deletes a single key by inserting null for it.
				for(Entry<String,Object> entry : contentvalues.valueSet()) {
					Object value = entry.getValue();
					String key = entry.getKey();
					
					if(value == null) {
						prefEditor.remove(key);
					}
					
					else if(value instanceof String) {
						String strVal = (String)value;
						
						// string sets are passed in as encoded strings
						if(StringSetCodec.isEncoded(strVal)) {
							prefEditor.putStringSet(key, StringSetCodec.decode(strVal));
						} else {
							prefEditor.putString(key, strVal);
						}
					}
					
					else if(value instanceof Boolean) {
						prefEditor.putBoolean(key, (Boolean) value);
					}
					
					else if(value instanceof Long) {
						prefEditor.putLong(key, (Long) value);
					}
					
					else if(value instanceof Integer) {
						prefEditor.putInt(key, (Integer) value);
					}
					
					else if(value instanceof Float) {
						prefEditor.putFloat(key, (Float) value);
					}
					
					else {
						// Any other type, such as a Double or a byte array, throws before the
						// editor is applied, so none of the puts made earlier in this batch are
						// saved.
						throw new IllegalArgumentException((new StringBuilder()).append("Unsupported type ").append(uri).toString());
					}
				}
				
				// apply() exists only from API 9, the level after FROYO; older devices fall back
				// to the blocking commit().
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
					prefEditor.apply();
				} else {
					prefEditor.commit();
				}
			} return null;
			
			default:
				throw new IllegalArgumentException((new StringBuilder()).append("Unsupported uri ").append(uri).toString());
		}
	}

	public Cursor query(Uri uri, String[] aProjection, String s, String[] as1, String s1) {
		switch(uriMatcher.match(uri)) {
			case 0x10000:
			{
				// For a URI built by buildUri this is the name argument; the second segment is not
				// read.
				String path = (String)uri.getPathSegments().get(0);
				SharedPreferences prefs = getContext()
						.getApplicationContext()
							.getSharedPreferences("pref_main_settings", Context.MODE_PRIVATE);

				MatrixCursor cursor = new MatrixCursor(columns);
				Map<String,?> map = prefs.getAll();
				Map<String,Object> returnMap = new HashMap<String, Object>();
				
				// the first path segment holds either the "get all" marker or '&'-separated keys
				if(!path.equals("SettingsProviderGetAll")) {
					// Example: "a&&missing" splits into "a", "" and "missing"; the empty key is
					// skipped and "missing" gives no row if the file lacks it, so only "a" is
					// returned.
					String[] keys = path.split("&");

					for(String key : keys) {
						if(key != null
								&& !key.isEmpty()
									&& map.containsKey(key)) {
							returnMap.put(key, map.get(key));
						}
					}

					map = returnMap;
				}
				
				for(Entry<String,?> entry : map.entrySet()) {
					RowBuilder rowBuilder = cursor.newRow();
					Object value = entry.getValue();
					
					rowBuilder.add(entry.getKey());
					
					if(value instanceof Boolean) {
						rowBuilder.add("boolean");
						// Booleans go out as 1 or 0 tagged "boolean", so a reader must use the
						// type column to turn the integer back into a boolean.
						value = ((Boolean)value).booleanValue() ? 1 : 0;
					}
					
					else if(value instanceof Float) {
						rowBuilder.add("float");
					}
					
					else if(value instanceof Integer) {
						rowBuilder.add("integer");
					}
					
					else if(value instanceof Long) {
						rowBuilder.add("long");
					}
					
					else if(value instanceof String) {
						rowBuilder.add("string");
					}
					
					else if(value instanceof Set<?>) {
						rowBuilder.add("stringset");
						// The set becomes one string through StringSetCodec, the same codec whose
						// isEncoded check insert uses to store such strings back as sets.
						value = StringSetCodec.encode((Set)value);
					}
					
					rowBuilder.add(value);
				}

				return cursor;
			}
			
			default:
				throw new IllegalArgumentException((new StringBuilder()).append("Unsupported uri ").append(uri).toString());
		}
	}
	
	/**
	 * Produces contentUri/name/oldValue, the two-segment shape the matcher accepts; query reads
	 * name as its key list.
	 */
	static final Uri buildUri(Context context, String name, String oldValue) {
		return contentUri
				.buildUpon()
					.appendPath(name)
					.appendPath(oldValue)
						.build();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The notified URI is contentUri with the changed key as its only extra segment.
		getContext()
				.getContentResolver()
					.notifyChange(Uri.withAppendedPath(contentUri, key), null);
	}
	
	/**
	 * Null-tolerant equality: two nulls are equal, a single null is unequal, otherwise
	 * obj1.equals(obj2) decides. Example: (null, "x") fails the second test and ("x", null) fails
	 * the third, so both give false.
	 */
	static boolean objectsEqual(Object obj1, Object obj2) {
		return (obj1 == null && obj2 == null)
				? true
					: (obj1 != null || obj2 == null)
					&& (obj1 == null || obj2 != null)
					? (obj1.equals(obj2))
							: false;
	}
	
	/**
	 * Lazily created and held in a static field, so every caller in the process gets the same
	 * instance.
	 */
	private static SharedPreferences prefs = null;
	
	public static SharedPreferences getPrefs(Context ctx) {
		// The outer test skips locking once the instance exists. The inner test stops two threads
		// that both saw null from each building an instance.
		if (prefs == null) {
			synchronized (MainPreferences.class) {
				if (prefs == null) {
					prefs = new MainPreferences(ctx.getApplicationContext());
				}
			}
		}

		return prefs;
	}
}
