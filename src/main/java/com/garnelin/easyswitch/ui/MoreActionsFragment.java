/*
 * Preference screen built from pref_more_actions and bound to the "pref_main_settings" file; q()
 * sets the more-actions title and always shows the up button on the TitledActivity host.
 */
package com.garnelin.easyswitch.ui;

import android.os.Bundle;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.easyswitch.R;

public class MoreActionsFragment extends PreferenceFragment {

	@Override
	public void a(Bundle paramBundle) {
		super.a(paramBundle);
        getPreferenceManager().setSharedPreferencesName("pref_main_settings");
		addPreferencesFromResource(R.xml.pref_more_actions);
	}

	@Override
	public void q() {
		super.q();
		i().setTitle(R.string.app_more_actions);
		
		((TitledActivity) i()).showUpButton(true);
	}
	
	@Override
	public void s() {
		super.s();
	}
}
