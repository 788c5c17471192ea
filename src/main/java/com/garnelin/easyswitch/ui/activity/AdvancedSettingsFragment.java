/*
 * Shows the advanced preferences from R.xml.advanced_settings, stored in the preferences file
 * pref_main_settings, and sets the title and Up button each time it resumes.
 */
package com.garnelin.easyswitch.ui.activity;

import android.os.Bundle;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;

/** Advanced settings */
public class AdvancedSettingsFragment extends PreferenceFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set before addPreferencesFromResource() so the inflated preferences read and write this file
    // instead of the default one.
    getPreferenceManager().setSharedPreferencesName("pref_main_settings");
    addPreferencesFromResource(R.xml.advanced_settings);
  }

  @Override
  public void onResume() {
    super.onResume();
    getActivity().setTitle(R.string.pref_advanced_settings);
    ((BaseActivity) getActivity()).setHomeAsUpEnabled(true);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
