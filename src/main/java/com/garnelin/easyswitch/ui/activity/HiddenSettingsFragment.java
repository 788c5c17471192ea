/*
 * Shows the preferences from R.xml.hidden_settings, stored in the pref_main_settings file. On
 * resume it sets the hide-floating-icon title and enables home-as-up on the BaseActivity host.
 */
package com.garnelin.easyswitch.ui.activity;

import android.os.Bundle;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;

public class HiddenSettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the XML is added so the preferences bind to that file.
        getPreferenceManager().setSharedPreferencesName("pref_main_settings");
        addPreferencesFromResource(R.xml.hidden_settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.pref_hide_floating_icon);
        ((BaseActivity) getActivity()).setHomeAsUpEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
