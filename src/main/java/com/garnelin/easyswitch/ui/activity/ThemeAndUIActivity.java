/*
 * Shows ThemeAndUIFragment under a toolbar with the up arrow on. It passes "tab" = 1 so the
 * fragment opens on its second page, the floating-panel tab. The fragment is added only on first
 * creation. getSharedPreferences returns SettingsProvider's shared settings whatever name or mode
 * is asked for.
 */
package com.garnelin.easyswitch.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.settings.SettingsProvider;

public class ThemeAndUIActivity extends BaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);
        
        setHomeAsUpEnabled(true);
        
        if (savedInstanceState == null) {
        	Fragment fragment = new ThemeAndUIFragment();
        	Bundle arg = new Bundle();
        	arg.putInt("tab", 1);
        	fragment.setArguments(arg);
        	getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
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
