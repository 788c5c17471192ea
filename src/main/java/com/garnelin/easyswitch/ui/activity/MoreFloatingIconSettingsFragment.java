package com.garnelin.easyswitch.ui.activity;

import android.os.Bundle;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;

public class MoreFloatingIconSettingsFragment extends PreferenceFragment {

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("pref_main_settings");
        addPreferencesFromResource(R.xml.more_floating_icon_settings);
    }

    @Override
    public void q() {
        super.q();

        i().setTitle(R.string.pref_more_settings);
        ((BaseActivity) i()).setHomeAsUpEnabled(true);
    }
    
    
    @Override
    public void s() {
        super.s();
    }
}
