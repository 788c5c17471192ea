/*
 * Hosts ExcludeAppsFragment in R.id.container, adding it only on a fresh start, since after
 * recreation the fragment manager restores the existing one.
 */
package com.garnelin.easyswitch.ui.activity;

import android.os.Bundle;

import com.garnelin.appcommon.ui.BaseActivity2;
import com.garnelin.easyswitch.R;

public class ExcludeAppsActivity extends BaseActivity2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
		    getSupportFragmentManager().beginTransaction()
		    		.add(R.id.container, new ExcludeAppsFragment())
		    		.commit();
		}
	}
}
