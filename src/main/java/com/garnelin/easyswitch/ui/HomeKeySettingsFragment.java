/*
 * Home-key preference screen loaded from pref_home_key_settings into the "pref_main_settings"
 * file; q() sets its title and shows the up button only when the host is MainActivity.
 */
package com.garnelin.easyswitch.ui;

import android.os.Bundle;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.easyswitch.R;

public class HomeKeySettingsFragment extends PreferenceFragment{

	@Override
	public void a(Bundle paramBundle) {
		super.a(paramBundle);
		getPreferenceManager().setSharedPreferencesName("pref_main_settings");
		addPreferencesFromResource(R.xml.pref_home_key_settings);
	}
	
	@Override
	public void q() {
		super.q();
		// The host must be a TitledActivity or the cast that follows fails.
		i().setTitle(R.string.pref_home_key_title);
		
		((TitledActivity) i()).showUpButton(i() instanceof MainActivity);
	}
	
	@Override
	public void s() {
		super.s();
	}
}
