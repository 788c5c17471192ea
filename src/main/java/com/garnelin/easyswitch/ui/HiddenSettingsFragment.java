/*
 * Preference screen loaded into "pref_main_settings" from an XML resource, setting its title and
 * enabling up navigation in q().
 */
package com.garnelin.easyswitch.ui;

import android.os.Bundle;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.TitledActivity;

public class HiddenSettingsFragment extends PreferenceFragment {

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		a().setSharedPreferencesName("pref_main_settings");
		c(2131099653);
	}

	@Override
	public void q() {
		super.q();
		
		i().setTitle(2131558473);
		((TitledActivity) i()).setHomeAsUpEnabled(true);
	}

	@Override
	public void s() {
		super.s();
	}
}
