/*
 * Preference screen backed by "pref_main_settings" that sets its title and up navigation in q()
 * and fills two summaries with the number of favorite apps and excluded packages.
 */
package com.garnelin.easyswitch.ui;

import android.os.Bundle;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.easyswitch.preferences.AppPreferences;

public class FloatingPanelFragment extends PreferenceFragment {
	private AppPreferences appPrefs;

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		
		a().setSharedPreferencesName("pref_main_settings");
		c(2131099651);

		// Kept from a(Bundle) so q() can read the counts without looking up AppPreferences again.
		appPrefs = AppPreferences.getInstance(i());
	}

	@Override
	public void q() {
		super.q();
		
		i().setTitle(2131558475);
		((TitledActivity) i()).setHomeAsUpEnabled(true);

		// Both summaries use the same format string and are recomputed each time q() runs; e.g.
		// three favorites passes 3 as its argument.
		a("pref_favorite_apps").setSummary(a(2131558472, new Object[]{Integer.valueOf(appPrefs.getFavoriteApps().size())}));
		a("pref_exclude_more_apps").setSummary(a(2131558472, new Object[]{Integer.valueOf(appPrefs.getExcludedPackages().size())}));
	}

	@Override
	public void s() {
		super.s();
	}
}
