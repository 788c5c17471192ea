/*
 * Hosts FavoriteAppsFragment in R.id.container. Every getSharedPreferences call on this activity
 * returns SettingsProvider's shared settings, whatever name or mode is requested.
 */
package com.garnelin.easyswitch.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.garnelin.appcommon.ui.BaseActivity2;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.settings.SettingsProvider;

public class FavoriteAppsActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after a restore the fragment manager
        // re-adds it itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new FavoriteAppsFragment())
                    .commit();
        }
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return SettingsProvider.getSharedSettings(this);
    }
}
