/*
 * Shows the home key preferences from the home_key_settings resource, stored in the
 * pref_main_settings file. It titles the screen on resume and shows the up button only inside
 * MainActivity.
 */
package com.garnelin.easyswitch.ui.activity;

import android.os.Bundle;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;

public class HomeKeySettingsFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file name is set before the preferences are added, so they bind to that file.
		getPreferenceManager().setSharedPreferencesName("pref_main_settings");
		addPreferencesFromResource(R.xml.home_key_settings);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.launch_delay_issue);
		((BaseActivity) getActivity()).setHomeAsUpEnabled(getActivity() instanceof MainActivity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
