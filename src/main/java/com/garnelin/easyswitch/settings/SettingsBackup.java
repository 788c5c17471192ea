/*
 * Keeps the app's settings in a SharedPreferences store and copies the whole store to and from one
 * file on external storage. The constructor picks the store: the provider-backed shared instance
 * from SettingsProvider, or the local "pref_main_settings" file that the provider itself serves.
 * backup() serializes the full key-to-value map as one object. restore() first calls the
 * subclass's prepareRestore(), then reads the map back through a stream that accepts only listed
 * classes, rewrites the store and calls onRestoreComplete().
 */
package com.garnelin.easyswitch.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

abstract class SettingsBackup {

	/**
	 * Class names restoreFromFile() will resolve; any other class named in the stream stops the
	 * read with InvalidClassException. Number is listed because reading an Integer, Long or Float
	 * also resolves its superclass descriptor.
	 */
	private static final Set<String> BACKUP_TYPES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap",
			"java.util.HashSet",
			"java.util.LinkedHashSet",
			"java.util.TreeSet",
			"java.lang.Number",
			"java.lang.Boolean",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.Float",
			"java.lang.String"));

	protected final Context context;
	private final SharedPreferences prefs;
	/**
	 * File name under the external storage root, replaced by a non-null constructor argument.
	 */
	private String backupFileName = "settings_backup";
	private File backupFile = null;
	private boolean cachingEnabled = false;
	


	protected SettingsBackup(Context context,boolean sharedPreference,String backupName) {
		this.context = context;
		if (backupName != null) {
			this.backupFileName = backupName;	
		}
		
		// true routes reads and writes through SettingsProvider's process-wide instance; false
		// opens the same "pref_main_settings" file directly in this process.
		if(sharedPreference){
			prefs = SettingsProvider.getSharedSettings(this.context);
		}else{
			prefs =this.context.getSharedPreferences("pref_main_settings", Context.MODE_PRIVATE);	
		}
		
	}

	public final SharedPreferences getPrefs() {
		return prefs;
	}

	
	public final void setCachingEnabled(boolean enabled) {
		this.cachingEnabled  = enabled;
		// Subclasses hear of the switch as a setting change with a null key.
		this.onSettingChanged(null);
	}
	
	public final boolean isCachingEnabled() {
		return this.cachingEnabled;
	}

	public final boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public final void setBoolean(String key, boolean value) {
		Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
	
	public final int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public final void setInt(String key, int value) {
		Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}
	
	public final String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public final void setString(String key, String value) {
		Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	public final Set<String> getStringSet(String key, Set<String> defValue) {
		// Returns a copy, so callers may change the set without altering what the store holds.
		return new HashSet<String>(prefs.getStringSet(key, defValue));
	}
	
	public final void setStringSet(String key, Set<String> value) {
		Editor editor = prefs.edit();
		editor.putStringSet(key, value);
		editor.apply();
	}
	

	public final File getBackupFile() {
		if (backupFile == null) {
			backupFile = new File(Environment.
					getExternalStorageDirectory().getPath(), backupFileName);
		}
		return backupFile;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private final boolean isExternalReadable() {
		// From Android 6 on, the runtime permission is checked first; a mounted card without the
		// grant counts as unavailable.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && 
	    		ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) 
	    			!= PackageManager.PERMISSION_GRANTED) return false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		// A read-only mount still allows restoring, while backup() needs MEDIA_MOUNTED.
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	private final boolean isExternalWritable() {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M &&
	    		ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
	    			!= PackageManager.PERMISSION_GRANTED) return false;
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public final boolean backup() {
		boolean result = false;
		if (!isExternalWritable())
			return result;
		if (getBackupFile().exists())
			getBackupFile().delete();
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(new FileOutputStream(getBackupFile()));
			// The whole map from getAll() goes out as one object, so a restore reads it back with
			// a single readObject() call.
			output.writeObject(prefs.getAll());
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing runs on success and failure alike; an error while closing is only logged and
			// leaves result as it was.
			if (output != null) {
				try {
					output.flush();
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}


	public final boolean restore() {
		// prepareRestore() runs even when the file then turns out to be unreadable or rejected.
		prepareRestore();
		return restoreFromFile();
	}

	public final boolean restoreFromFile() {
		boolean result = false;
		if (!isExternalReadable())
			return result;
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new FileInputStream(getBackupFile())) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Called for every class descriptor in the stream, superclasses included,
					// before any object of that class is built.
					if (!BACKUP_TYPES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unsupported backup entry type");
					}
					return super.resolveClass(desc);
				}
			};
			Editor prefEdit = prefs.edit();
			// Cleared only once the file is read, so a file that fails to read, or holds a
			// rejected class, changes neither storage nor the cached values.
			@SuppressWarnings("unchecked")
			Map<String, Object> entries = (Map<String, Object>) input
					.readObject();
			prefEdit.clear();
			// Each value is written back with the put method for its runtime type; values of any
			// other type are skipped.
			for (Entry<String, Object> entry : entries.entrySet()) {
				Object value = entry.getValue();
				String key = entry.getKey();
		
				if (value instanceof Boolean) {
					prefEdit.putBoolean(key, ((Boolean) value).booleanValue());
				} else if (value instanceof Float) {
					prefEdit.putFloat(key, ((Float) value).floatValue());
				} else if (value instanceof Integer) {
					prefEdit.putInt(key, ((Integer) value).intValue());
				} else if (value instanceof Long) {
					prefEdit.putLong(key, ((Long) value).longValue());
				} else if (value instanceof String) {
					prefEdit.putString(key, ((String) value));
				} else if(value instanceof Set){
					prefEdit.putStringSet(key, ((Set<String>) value));
				}
			}
			// commit() writes synchronously, so onRestoreComplete() sees the restored values.
			prefEdit.commit();
			
			onRestoreComplete();
			// Set after the hook through a separate editor, so the flag is not wiped by the
			// clear() above.
			setInt("pref_settings_restored", 1);
			
			result = true;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return result;
	}	
	
	
	protected abstract void onSettingChanged(String key);	
	
	/**
	 * Runs before the backup file is opened.
	 */
	protected abstract void prepareRestore();
	
	protected abstract void onRestoreComplete();

}
