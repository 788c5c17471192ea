/*
 * Entry screen: hosts MainSettingsFragment, starts FloatingViewService, shows the change log after
 * an update and runs AppInitializer. Each resume checks the accessibility service and the overlay
 * permission. If either is missing, it opens PermissionSettingsActivity and sets flags so that a
 * later resume, once both are granted, restarts the service or seeds favorites. Preference screens
 * that name a fragment are opened through onPreferenceStartFragment, replacing the container
 * content.
 */
package com.garnelin.easyswitch.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.settings.SettingsProvider;
import com.garnelin.easyswitch.util.AppInitializer;
import com.garnelin.easyswitch.util.DisplayUtils;

public class MainActivity extends BaseActivity implements PreferenceFragment.OnPreferenceStartFragmentCallback {
	/**
	 * Set while a permission is missing and acted on by a later resume once nothing is missing;
	 * restartServiceOnResume is cleared after the service is relaunched.
	 */
	private boolean restartServiceOnResume = false;
	private boolean addMostUsedOnResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_toolbar);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new MainSettingsFragment())
					.commit();
		}

		FloatingViewService.launch(getApplicationContext());

		checkVersionChange();

		AppInitializer.init(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean accessibilityRequired = false;
		if (AccessibilityHelper.IS_SUPPORTED &&
			!AccessibilityHelper.isServiceEnabled(getApplicationContext())) {
			accessibilityRequired = true;
		}
		boolean overlayRequired = false;
		if (!DisplayUtils.canDrawOverlays(getApplicationContext())) {
			overlayRequired = true;
		}
		// Deferred work runs only when both checks pass. For example, with only the overlay
		// permission missing, restartServiceOnResume is set and the permission screen opens;
		// returning with it granted relaunches the service once.
		if (accessibilityRequired || overlayRequired) {
			if (overlayRequired) {
				restartServiceOnResume = true;
			}
			if (accessibilityRequired) {
				addMostUsedOnResume = true;
			}
			startActivity(new Intent(this, PermissionSettingsActivity.class));
		} else {
			if (restartServiceOnResume) {
				restartServiceOnResume = false;
				FloatingViewService.launch(getApplicationContext());
			}
			if (addMostUsedOnResume) {
				// Seeds the favorites with the most used apps (a no-op without usage data).
				SettingsManager.getInstance(getApplicationContext()).addMostUsedToFavorites();
			}
		}
	}

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return SettingsProvider.getSharedSettings(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Shows the change log once after the app has been updated
	private void checkVersionChange() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stored code is updated whenever it differs from the installed one. A stored 0 means
		// no earlier run was recorded, so no log shows. For example, stored 12 with installed 13
		// writes 13 and shows the dialog, while stored 0 only writes.
		int lastVersionCode = prefs.getInt("last_version_code", 0);
		int currentVersionCode = 0;
		try {
			currentVersionCode = getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		if (lastVersionCode != currentVersionCode) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("last_version_code", currentVersionCode);
			editor.apply();
		}
		if (lastVersionCode != 0 && lastVersionCode != currentVersionCode) {
			WebView webView = new WebView(this);
			// The change log is loaded from the app's raw resources into a WebView shown as the
			// dialog body.
			webView.loadUrl("file:///android_res/raw/change_log");
			new AlertDialog.Builder(this)
					.setTitle(R.string.change_log)
					.setView(webView)
					.setPositiveButton(android.R.string.ok, null).create().show();
		}
	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		// Instantiate the new Fragment
		String className = pref.getFragment();
		// A name starting with a dot is relative to the app's package, so the package name is
		// prepended.
		if (className.startsWith(".")) {
			className = getPackageName() + className;
		}
		final Fragment fragment = Fragment.instantiate(
				this, className, null);
		if (fragment != null) {
			// The new fragment replaces the container content and goes on the back stack, so Back
			// returns to the previous screen.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, fragment, null)
					.addToBackStack(null)
					.commit();
			return true;
		}
		return false;
	}
}
