/*
 * Shows the extra floating-icon preferences from their XML resource, stored in the shared
 * "pref_main_settings" file. On each resume it sets the title to the more-settings string and
 * turns the up arrow on, which requires the host activity to be a BaseActivity.
 */
package com.garnelin.easyswitch.ui.activity;

import android.os.Bundle;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;

public class MoreFloatingIconSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("pref_main_settings");
        addPreferencesFromResource(R.xml.more_floating_icon_settings);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.pref_more_settings);
        ((BaseActivity) getActivity()).setHomeAsUpEnabled(true);
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
