/*
 * Shows the advanced settings from R.xml.pref_advanced, stored in the "pref_main_settings" file
 * that SettingsProvider also serves; naming the file before adding the resource is what binds
 * them. q sets the title and enables the up arrow.
 */
package com.garnelin.easyswitch.ui;

import android.os.Bundle;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.easyswitch.R;

public class AdvancedSettingsFragment extends PreferenceFragment {
	
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		
		getPreferenceManager().setSharedPreferencesName("pref_main_settings");
		addPreferencesFromResource(R.xml.pref_advanced);
	}
	
	@Override
	public void q() {
		super.q();
		i().setTitle(R.string.preference_advanced_settings);
		((TitledActivity)i()).setHomeAsUpEnabled(true);
	}
	
	@Override
	public void s() {
		super.s();
	}
}
