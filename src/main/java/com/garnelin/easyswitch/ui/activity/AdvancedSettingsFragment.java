package com.garnelin.easyswitch.ui.activity;

import android.os.Bundle;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;

/** Advanced settings */
public class AdvancedSettingsFragment extends PreferenceFragment {

  @Override
  public void a(Bundle savedInstanceState) {
    super.a(savedInstanceState);

    // Set before the preferences load, so this screen reads and writes the "pref_main_settings"
    // file instead of the default one.
    getPreferenceManager().setSharedPreferencesName("pref_main_settings");
    addPreferencesFromResource(R.xml.advanced_settings);
  }

  @Override
  public void q() {
    super.q();
    i().setTitle(R.string.pref_advanced_settings);
    ((BaseActivity) i()).setDisplayHomeAsUp(true);
  }

  @Override
  public void s() {
    super.s();
  }
}
