/*
 * Shares one SharedPreferences file, "pref_main_settings", across processes: a ContentProvider
 * reads and writes the file, and SettingsPreferences is a SharedPreferences that goes through the
 * provider and keeps a local cache. An editor updates the cache at once and gathers ContentValues;
 * apply() sends a delete if clear() was called, then an insert. The provider writes the file, and
 * its change listener notifies a URI ending in the changed key. The observer in
 * SettingsPreferences then queries that key back and passes the queued changes to its listeners.
 * String sets cross the boundary as single strings via StringSetCodec, booleans as 1 or 0.
 */
package com.garnelin.easyswitch.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

public class SettingsProvider extends ContentProvider implements OnSharedPreferenceChangeListener{
	/**
	 * Every URI used here is this authority plus path segments, so an observer registered on it
	 * with descendants receives the per-key notifications.
	 */
	public static final Uri AUTHORITY_URI = Uri.parse("content://com.garnelin.easyswitch.PREFFERENCE_AUTHORITY");
	/**
	 * Column order key, type, value; loadValues() reads the columns by index 0, 1, 2, so the order
	 * matters.
	 */
	private static final String[] PROJECTION = new String [] {"key","type","value"};
	
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int MATCH_SETTINGS = 0x10000;

	private static final String PREF_MAIN_SETTINGS = "pref_main_settings";

	/**
	 * Created once by getSharedSettings(); volatile so the double-checked read sees a fully built
	 * instance.
	 */
	private static volatile SharedPreferences sharedSettings = null;

	static {
		// Matches exactly two path segments of any text, such as the "key/type" URI from
		// buildUri(); any other shape throws in each handler.
		URI_MATCHER.addURI("com.garnelin.easyswitch.PREFFERENCE_AUTHORITY",
				"*/*", MATCH_SETTINGS);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = URI_MATCHER.match(uri);
		switch (match) {
		case MATCH_SETTINGS:
			Context appContext = getContext().getApplicationContext();
			SharedPreferences settings = appContext.getSharedPreferences(
					PREF_MAIN_SETTINGS, Context.MODE_PRIVATE);
			Editor editor = settings.edit();
			// The whole file is cleared whatever the selection, and the return value is 0 rather
			// than a count of removed keys.
			editor.clear();
			editor.commit();
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		int match = URI_MATCHER.match(uri);
		switch (match) {
		case MATCH_SETTINGS:
			Context appContext = getContext().getApplicationContext();
			SharedPreferences settings = appContext.getSharedPreferences(
					PREF_MAIN_SETTINGS, Context.MODE_PRIVATE);
			Editor editor = settings.edit();
			
			
			Object value;
			// Each ContentValues entry becomes one editor call; a null value, as sent by the
			// editor's remove(), deletes the key.
			for (Entry<String, Object> entry : values.valueSet()) {
				value = entry.getValue();
				String key = entry.getKey();
				if (value == null) {
					editor.remove(key);
					continue;
				}
				if (value instanceof String) {
					
					String strValue = (String) value;
					// A string containing the codec marker is taken as an encoded string set and
					// stored as a set.
					if (StringSetCodec.hasMarker(strValue)) {
						editor.putStringSet(key, StringSetCodec.decode(strValue));
					} else {
						editor.putString(key, strValue);
					}					
					
				} else if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Long) {
					editor.putLong(key, (Long) value);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				} else if (value instanceof Float) {
					editor.putFloat(key, (Float) value);
				} else {
					// Throwing here happens before apply() or commit(), so none of this batch
					// reaches the file.
					throw new IllegalArgumentException("Unsupported type " + uri);
				}

			}
			// apply() on API levels above 8, commit() on older ones.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				editor.apply();
			} else {
				editor.commit();
			}
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}

		return null;
	}

	@Override
	public boolean onCreate() {
		Context appContext = getContext();
		SharedPreferences settings = appContext.getSharedPreferences(PREF_MAIN_SETTINGS, Context.MODE_PRIVATE);
		// Every change to the file, from any caller, leads to onSharedPreferenceChanged() and so
		// to a per-key notification.
		settings.registerOnSharedPreferenceChangeListener(SettingsProvider.this);		
		return true;
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = URI_MATCHER.match(uri);
		switch (match) {
		case MATCH_SETTINGS: {
			
			// First path segment is either "SettingsProviderGetAll" or the requested keys joined with '&'
			String path = uri.getPathSegments().get(0);

			Context appContext = getContext().getApplicationContext();
			SharedPreferences settings = appContext.getSharedPreferences(
					PREF_MAIN_SETTINGS, Context.MODE_PRIVATE);

			MatrixCursor cursor = new MatrixCursor(PROJECTION);
			Map<String, ?> all = settings.getAll();

			// Keys not in the file are left out, so the cursor can hold fewer rows than keys asked
			// for; empty pieces, like the one before a leading '&', are skipped.
			if (!path.equals("SettingsProviderGetAll")) {
				Map<String, Object> temp = new HashMap<String, Object>();
				String[] keys = path.split("&");
				for (String key : keys) {
					if (key != null && !key.isEmpty()){
						if (all.containsKey(key)) {
							Object value = all.get(key);
							temp.put(key, value);							
						}
					}
				}
				all = temp;

			}

			for (Entry<String, ?> entry : all.entrySet()) {
				Object value = entry.getValue();

				MatrixCursor.RowBuilder builder = cursor.newRow();

				builder.add(entry.getKey());
				if (value instanceof Boolean) {
					builder.add("boolean");
					// Booleans go out as 1 or 0; loadValues() turns them back with getInt(2) > 0.
					value = ((Boolean) value) ? 1 : 0;
				} else if (value instanceof Float) {
					builder.add("float");
				} else if (value instanceof Integer) {
					builder.add("integer");
				} else if (value instanceof Long) {
					builder.add("long");
				} else if (value instanceof String) {
					builder.add("string");
				}else if (value instanceof Set<?>) {
					builder.add("stringset");
					// Sets go out as one encoded string and are decoded on the reading side.
					value = StringSetCodec.encode((Set<String>) value);
				}

				builder.add(value);

			}

			return cursor;
		}

		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.com.garnelin.easyswitch.PREFFERENCE_AUTHORITY.item";
	}

	/**
	 * Builds AUTHORITY_URI/path/type, the two segments URI_MATCHER expects.
	 */
	private static final Uri buildUri(Context context, String path, String type) {
		return AUTHORITY_URI.buildUpon().appendPath(path).appendPath(type)
				.build();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key is appended as the first path segment, which the observer in SettingsPreferences
		// reads back to reload only that key.
		getContext().getContentResolver().notifyChange(Uri.withAppendedPath(AUTHORITY_URI, key), null);		
	}
	
	/**
	 * Null-aware equality: two nulls are equal, one null against a value is not, otherwise
	 * equals() decides.
	 */
	private static boolean valuesEqual(Object value, Object cachedValue) {
		if(value == null && cachedValue == null) return true;
		if(value == null && cachedValue != null) return false;
		if(value != null && cachedValue == null) return false;
		return value.equals(cachedValue);		
	}

	
	/**
	 * Uses the application context so the single instance holds no shorter-lived context; the lock
	 * is taken on the SettingsPreferences class.
	 */
	public static SharedPreferences getSharedSettings(Context context) {
		if(sharedSettings == null){
			synchronized (SettingsPreferences.class) {
				if(sharedSettings == null){
					sharedSettings = new SettingsPreferences(context.getApplicationContext());
				}				
			}
		}
		return sharedSettings;
	}
	
	/**
	 * Getters serve from an in-memory cache filled by a provider query in the constructor and
	 * refreshed by the content observer; writes go through SettingsEditor. Cache, pending keys and
	 * listeners are touched under this instance's lock.
	 */
	public static class SettingsPreferences implements SharedPreferences {

		private static final Object LISTENER_MARKER = new Object();
		private Context context;
		/**
		 * Keys whose value changed since the last dispatch; filled by storeValue(), clearCache()
		 * and reloadKey(), drained by dispatchChanges().
		 */
		private Set<String> changedKeys = new HashSet<String>();
		private Map<String, Object> cache;

		/**
		 * Weak keys: a listener with no other reference can be collected and then gets no more
		 * calls. LISTENER_MARKER is only the map value.
		 */
		private final WeakHashMap<OnSharedPreferenceChangeListener, Object> listeners = new WeakHashMap<OnSharedPreferenceChangeListener, Object>();
		
		/**
		 * Bound to the looper of the thread that creates the instance; message 1 means reload
		 * every key and dispatch.
		 */
		private Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					reloadKey(null);
					dispatchChanges();
				}				
			}
			
		};

		
		private final ContentObserver observer = new ContentObserver(new Handler()){

			@Override
			public void onChange(boolean selfChange) {
				onChange(selfChange, null);
				
			}

			@Override
			public void onChange(boolean selfChange, Uri uri) {
				String key = null;
				// A notification without a path segment names no key, so a full reload is queued;
				// the hasMessages(1) check folds several such notifications into one reload.
				if(uri != null && uri.getPathSegments().size()>0){
					key = uri.getPathSegments().get(0);	
				}
				if(key == null){
					if(!handler.hasMessages(1)){
						handler.sendEmptyMessage(1);
					}
				}else{
					// Runs on the observer's handler, so the provider query and the listener calls
					// happen on the creating thread's looper.
					reloadKey(key);
					dispatchChanges();
				}
				
			}
			
			
		};
		

		
		

		private SettingsPreferences(Context context) {
			this.context = context;
			// Registered with descendants, so the per-key URIs from onSharedPreferenceChanged()
			// reach the observer.
			context.getContentResolver().registerContentObserver(SettingsProvider.AUTHORITY_URI, true, observer);
			// Every key is loaded once up front; the getters afterwards never query the provider.
			this.cache = loadValues(null);
		}
		
		private void dispatchChanges(){
			Set<String> changed;
			// The pending keys are taken and cleared under the lock, so a key queued while
			// listeners run waits for the next dispatch.
			synchronized (this) {
				changed = new HashSet<String>(changedKeys);
				changedKeys.clear();
			}
			for (String change : changed) {	
				// Iterates a copy, taken under the lock, so listeners may register or unregister
				// while being called.
				Set<OnSharedPreferenceChangeListener> targets;
				synchronized (this) {
					targets = new HashSet<OnSharedPreferenceChangeListener>(listeners.keySet());
				}
				for (OnSharedPreferenceChangeListener listener : targets) {
					if(listener !=null)
						listener.onSharedPreferenceChanged(SettingsPreferences.this, change);
					
				}
				
			}
		}

		@Override
		public Editor edit() {
			return new SettingsEditor(this.context);
		}

		@Override
		public String getString(String key, String defValue) {
			synchronized (this) {
				// A value stored under another type makes the cast throw ClassCastException, the
				// same in each typed getter.
				String value = (String) cache.get(key);
				if (value == null) {
					value = defValue;
				}
				return value;
			}
		}
		
		@Override
		public long getLong(String key,long defValue){
			synchronized (this) {
				Long value = (Long) cache.get(key);
				if (value == null) {
					value = defValue;
				}
				return value;
			}
		}
		
		@Override
		public float getFloat(String key,float defValue){
			synchronized (this) {
				Float value = (Float) cache.get(key);
				if (value == null) {
					value = defValue;
				}
				return value;
			}
		}

		@Override
		public boolean getBoolean(String key, boolean defValue) {
			synchronized (this) {
				Boolean value = (Boolean) cache.get(key);
				if (value == null) {
					value = defValue;
				}
				return value;
			}
		}

		@Override
		public int getInt(String key, int defValue) {
			synchronized (this) {
				Integer value = (Integer) cache.get(key);
				if (value == null) {
					value = defValue;
				}
				return value;
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Set<String> getStringSet(String key, Set<String> defValue) {
			synchronized (this) {
				Set<String> value = (Set<String>) cache.get(key);
				if (value == null) {
					value = defValue;
				}
				// Returns the cached set itself, not a copy.
				return value;
			}
		}

		@Override
		public Map<String, ?> getAll() {
			synchronized (this) {
				// A shallow copy of the cache; any set values inside are shared.
				return new HashMap<String, Object>(cache);
			}
		}

		@Override
		public boolean contains(String key) {
			synchronized (this) {
				return cache.containsKey(key);
			}
		}
		
		@SuppressWarnings("deprecation")
		public Map<String, Object> loadValues(String[] keys){
			Map<String, Object> map = new HashMap<String, Object>();
			// null loads every key, otherwise the keys are sent joined with '&'
			String path = "";
			// Example: keys {"a", "b"} give the path "&a&b", which the provider splits into "",
			// "a", "b", skipping the empty first piece.
			if (keys ==  null ){
				path = "SettingsProviderGetAll";
			}else{
				for (String key : keys) {
					path += ("&"+ key);
				}
			}
			// The second segment "type" only fills the two-segment pattern; query() reads just the
			// first.
			Cursor cursor = context.getContentResolver().query(buildUri(context, path, "type"), PROJECTION, null, null, null);
			try
			{
				if(cursor != null)
				{
					while(cursor.moveToNext())
					{					
						String key = cursor.getString(0);
						String type = cursor.getString(1);
						Object value = null;
						if("integer".equals(type))
						{
							value = cursor.getInt(2);
						}
						else if("long".equals(type))
						{
							value = cursor.getLong(2);
						}
						else if("float".equals(type))
						{
							value = cursor.getFloat(2);
						}
						else if("boolean".equals(type))
						{
							value = cursor.getInt(2)>0;
						}
						else if("string".equals(type))
						{
							value = cursor.getString(2);
						} else if("stringset".equals(type))
						{
							value = StringSetCodec.decode(cursor.getString(2));
						}
						// A type name not matched above leaves value null, and the key is still
						// put with null.
						map.put(key, value);
					}
				}
			}
			finally
			{
				if(cursor != null)
					cursor.close();
			}
			return map;
		
		}
		
		/**
		 * Runs as soon as clear() is called, before apply(). The dropped keys are marked as changed,
		 * so listeners hear of them with the next dispatch.
		 */
		private void clearCache() {
			synchronized (this) {
				this.changedKeys.addAll(this.cache.keySet());
				this.cache.clear();	
			}
		}
		
		private void storeValue(String key, Object value) {
			if (key == null) {
				return;
			}
			synchronized (this) {
				Object cachedValue = this.cache.get(key);
				// Only a real change is queued for listeners, but the value is cached either way.
				// A null value drops the key, so contains() and getAll() no longer show it.
				if(!SettingsProvider.valuesEqual(cachedValue, value)) {
					this.changedKeys.add(key);
				}
				if (value == null) {
					this.cache.remove(key);
				} else {
					this.cache.put(key, value);
				}
			}
		}
		
		private void reloadKey(String key) {
			if (key != null) {
				Map<String, Object> newValues = loadValues(new String[]{key});
				// A key no longer in the provider is dropped from the cache, and the getters
				// return the default.
				storeValue(key, newValues.get(key));
			} else {
				Map<String, Object> newValues = loadValues(null);
				synchronized (this) {
					// Only keys present in the loaded map are compared, then the whole loaded map
					// replaces the cache under the lock.
					for (String k : newValues.keySet()) {
						Object cachedValue = this.cache.get(k);
						Object loadedValue = newValues.get(k);
						if(!SettingsProvider.valuesEqual(cachedValue, loadedValue)) {
							this.changedKeys.add(k);
						}
					}

					this.cache = newValues;
				}
			}
		}
		
		@Override
		public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
			synchronized (this) {
				this.listeners.put(listener, LISTENER_MARKER);	
			}
		}

		
		@Override
		public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
			synchronized (this) {
				this.listeners.remove(listener);
			}
		}
		
		
		public class SettingsEditor implements Editor{

			private ContentValues pendingValues = new ContentValues();
			private boolean cleared = false;
			
			Context context;
			
			private SettingsEditor(Context context) {
				this.context = context;
			}

			@Override
			public void apply() {
				// The delete goes first so a clear() in the same editor wipes the old keys but
				// keeps the values put alongside it.
				if(this.cleared) {
					Uri uri = buildUri(context, "key", "type");
					this.context.getContentResolver().delete(uri, null, null);
					this.cleared = false;
				}
				Uri uri = buildUri(context, "key", "type");
				// The insert is sent even when nothing was put.
				this.context.getContentResolver().insert(uri, this.pendingValues);
			}

			@Override
			public boolean commit() {
				apply();
				// apply() reports nothing back, so commit() answers true whatever the provider
				// did.
				return true;
			}

			@Override
			public Editor clear() {
				SettingsPreferences.this.clearCache();
				this.cleared = true;
				return this;
			}

			public SettingsEditor putValue(String key, String value) {
				// Each put first updates the local cache and queues the change, so getters show
				// the new value before apply() reaches the provider.
				SettingsPreferences.this.storeValue(key, value);
				this.pendingValues.put(key, value);
				return this;
			}

			
			public SettingsEditor putValue(String key, long value) {
				SettingsPreferences.this.storeValue(key, value);
				this.pendingValues.put(key, value);
				return this;
			}
			
			public SettingsEditor putValue(String key, boolean value) {
				SettingsPreferences.this.storeValue(key, value);
				this.pendingValues.put(key, value);
				return this;
			}
			
			public SettingsEditor putValue(String key, int value) {
				SettingsPreferences.this.storeValue(key, value);
				this.pendingValues.put(key, value);
				return this;
			}
			
			public SettingsEditor putValue(String key, float value) {
				SettingsPreferences.this.storeValue(key, value);
				this.pendingValues.put(key, value);
				return this;
			}
			
			public SettingsEditor putValue(String key, Set<String> values) {
				SettingsPreferences.this.storeValue(key, values);
				// Sets are sent encoded; the provider's insert() spots the marker and stores a set
				// again.
				this.pendingValues.put(key, StringSetCodec.encode(values));
				return this;
			}

			@Override
			public Editor putString(String key, String value) {
				return putValue(key, value);
			}

			@Override
			public Editor putLong(String key, long value) {
				return putValue(key, value);
			}

			@Override
			public Editor putInt(String key, int value) {
				return putValue(key, value);
			}
			
			@Override
			public Editor putFloat(String key, float value) {
				return putValue(key, value);
			}
			

			@Override
			public Editor putBoolean(String key, boolean value) {
				return putValue(key, value);
			}

			@Override
			public Editor remove(String key) {
				SettingsPreferences.this.storeValue(key, null);
				// putNull reaches insert() as a null value, which removes the key there.
				this.pendingValues.putNull(key);
				return this;
			}

            @Override
            public Editor putStringSet(String key, Set<String> values) {
                return putValue(key,values);
            }
		}
	}

    // String sets travel as one string: the marker, then each entry followed by the marker
    private static class StringSetCodec {

        private static final String HEADER = "#StringSet#";

        /**
         * Example: {"a", "b"} encodes as "#StringSet#a#StringSet#b#StringSet#" in the set's
         * iteration order; empty strings are dropped, and null or an empty set gives the marker
         * alone.
         */
        public static String encode(Set<String> values) {
            String result = HEADER;
            if (values != null) {
                for (String value : values) {
                    if (!value.isEmpty()) {
                        result += (value + HEADER);
                    }
                }
            }
            return result;
        }

        /**
         * Any string containing the marker anywhere counts as an encoded set.
         */
        public static boolean hasMarker(String str) {
            if (str != null) {
                return str.contains(HEADER);
            } else {
                return false;
            }
        }

        /**
         * Splitting yields an empty first piece and drops trailing empties, so the marker alone
         * decodes to an empty set; null or "" gives null rather than an empty set.
         */
        public static Set<String> decode(String str) {
            Set<String> values = null;
            if (str != null && !str.isEmpty()) {
                values = new HashSet<String>();
                String[] vals = str.split(HEADER);
                for (String val : vals) {
                    if (!val.isEmpty()) {
                        values.add(val);
                    }
                }
            }
            return values;
        }
    }
}
