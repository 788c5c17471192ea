/*
 * Shows the floating-panel preferences from R.xml.floating_panel, stored in the pref_main_settings
 * file. On every resume it refreshes the favorites and excluded-apps summaries with the current
 * number of selected packages from SettingsManager, so counts changed on those screens appear on
 * return.
 */
package com.garnelin.easyswitch.ui.activity;

import android.os.Bundle;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.settings.SettingsManager;

public class FloatingPanelFragment extends PreferenceFragment {
    private SettingsManager settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before addPreferencesFromResource so the inflated preferences read and write that
        // file.
        getPreferenceManager().setSharedPreferencesName("pref_main_settings");
        addPreferencesFromResource(R.xml.floating_panel);
        settings = SettingsManager.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.pref_floating_panel);
        ((BaseActivity) getActivity()).setHomeAsUpEnabled(true);

        // Update favorites
        findPreference("pref_favorite_apps").setSummary(getString(R.string.selected_apps_num,
                settings.getFavoritePackages().size()));

        // Update excluded apps
        findPreference("pref_exclude_more_apps").setSummary(getString(R.string.selected_apps_num,
                settings.getExcludedPackages().size()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
