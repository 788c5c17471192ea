/*
 * Shows the home-key settings screen and closes as soon as the home component preference changes,
 * first starting the newly stored home activity when there is one. The activity registers with the
 * AppPreferences singleton's preferences when it is created and unregisters when it is destroyed,
 * so onSharedPreferenceChanged only reacts while the activity exists.
 */
package com.garnelin.easyswitch.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.preferences.AppPreferences;

public class HomeKeySettingsActivity extends BaseActivity 
		implements SharedPreferences.OnSharedPreferenceChangeListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh start creates the fragment; with non-null saved state this is skipped, so
		// recreation does not add a second HomeKeySettingsFragment.
		if(savedInstanceState == null) {
			f().a().a(R.id.content_frame, new HomeKeySettingsFragment()).a();
		}
		
		AppPreferences.getInstance(getApplicationContext())
		.getPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppPreferences.getInstance(getApplicationContext())
		.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Other keys are ignored; a null stored component still finishes the activity without
		// launching anything.
		if("pref_home_component".equals(key)) {
			ComponentName homeComponent = AppPreferences.getInstance(getApplicationContext()).getHomeComponent();
			if(homeComponent != null) {
				launchHome(homeComponent);
			}
			finish();
		}
	}

	private void launchHome(ComponentName component) {
		Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
		mHomeIntent.addCategory(Intent.CATEGORY_HOME);
		mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mHomeIntent.setComponent(component);
		
		// Swallowing the failure lets the caller still reach finish() when the stored component no
		// longer resolves.
		try {
			startActivity(mHomeIntent);
		} catch(ActivityNotFoundException e) {}
	}
}
