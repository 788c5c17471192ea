/*
 * Hosts PermissionSettingsFragment under a toolbar layout. The fragment is added only on first
 * creation, because after recreation the fragment manager restores it. getSharedPreferences
 * returns SettingsProvider's shared settings for any name and mode, and onCreateOptionsMenu
 * returns true without inflating any items.
 */
package com.garnelin.easyswitch.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;

import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.settings.SettingsProvider;

public class PermissionSettingsActivity extends BaseActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_with_shadow);
        if (savedInstanceState == null) {
        	getSupportFragmentManager().beginTransaction().add(R.id.container, new PermissionSettingsFragment()).commit();
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return SettingsProvider.getSharedSettings(this);
	}
}
