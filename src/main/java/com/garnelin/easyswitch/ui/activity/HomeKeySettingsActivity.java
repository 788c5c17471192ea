/*
 * Hosts HomeKeySettingsFragment and watches the shared settings for the pref_home_component key.
 * When that key changes, it launches the chosen home app if one is set, then finishes. The
 * listener is registered in onCreate and removed in onDestroy, so it lives as long as the
 * activity.
 */
package com.garnelin.easyswitch.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.garnelin.appcommon.ui.BaseActivity2;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.settings.SettingsManager;

public class HomeKeySettingsActivity extends BaseActivity2
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new HomeKeySettingsFragment())
					.commit();
		}
		SettingsManager.getInstance(getApplicationContext()).getPrefs()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SettingsManager.getInstance(getApplicationContext()).getPrefs()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("pref_home_component".equals(key)) {
			ComponentName componentName = SettingsManager.getInstance(getApplicationContext()).getHomeComponentName();
			if (componentName != null) {
				launchHomeApp(componentName);
			}
			// Finishes on any change to this key, even when no component is set.
			finish();
		}
	}

	private void launchHomeApp(ComponentName componentName) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(componentName);
		try {
			// A component that cannot be started is ignored, and onSharedPreferenceChanged still
			// finishes the activity.
			startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
		}
	}
}
