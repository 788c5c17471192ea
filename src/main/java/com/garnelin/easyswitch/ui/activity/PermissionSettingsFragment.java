/*
 * Shows three permission switches: overlay drawing, usage access and accessibility. Each switch is
 * checked from the current grant state, and a tap opens the matching system settings screen. The
 * state is reread in every onResume, so a change made in system settings shows up when the user
 * returns. Switches the API level or support flags rule out are locked or removed. The title and
 * up arrow are set only when MainActivity is the host.
 */
package com.garnelin.easyswitch.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.Toast;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.util.DisplayUtils;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.settings.SettingsManager;

public class PermissionSettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("pref_main_settings");
        addPreferencesFromResource(R.xml.permission_settings);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Under any other host, such as PermissionSettingsActivity, the title and up arrow are
        // left untouched.
        if (getActivity() instanceof MainActivity) {
	        getActivity().setTitle(R.string.pref_permission_settings);
	    	((BaseActivity) getActivity()).setHomeAsUpEnabled(true);
        }
        updatePermissionPrefs();
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    
    /**
     * Each switch is looked up by key and skipped when absent. A switch removed on an earlier
     * resume makes findPreference return null, so later resumes do not try to remove it again.
     */
    private void updatePermissionPrefs() {
    	SwitchPreference draw_overlays_permission = (SwitchPreference) findPreference("pref_draw_overlays_permission");
    	if (draw_overlays_permission != null) {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    	// Whatever a tap does to the switch, the next onResume resets it from the real
		    	// grant state.
		    	draw_overlays_permission.setChecked(DisplayUtils.canDrawOverlays(getContext()));
		    	draw_overlays_permission.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
						// The package: URI with this app's name makes the overlay settings page
						// open on this app's entry.
						intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	try {
							getActivity().startActivity(intent);
						} catch(ActivityNotFoundException e){
							// When no screen can be opened, the compatibility toast appears. The
							// enable-this-app toast still follows, because it sits outside the
							// try.
							Toast.makeText(getContext(), R.string.compatibility_issue_toast, Toast.LENGTH_LONG).show();
						}
			        	Toast.makeText(getContext(), R.string.enable_this_app, Toast.LENGTH_LONG).show();
			    		return true;
					}
				});
	    	} else {
	    		// Below API 23 the overlay permission is granted at install, so the switch is
	    		// shown on and cannot be changed.
	    		draw_overlays_permission.setChecked(true);
	    		draw_overlays_permission.setEnabled(false);
	    	}
    	}
    	
    	SwitchPreference usage_access_permission = (SwitchPreference) findPreference("pref_app_usage_permission");
    	if (usage_access_permission != null) {
    		// This support flag alone decides whether the usage-access switch is kept or removed.
    		if (AccessibilityHelper.isUsageAccessSupported) {
    			usage_access_permission.setChecked(AccessibilityHelper.hasUsageAccess(getContext()));
    			usage_access_permission.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	try {
							getActivity().startActivity(intent);
						} catch(ActivityNotFoundException e){
							Toast.makeText(getContext(), R.string.compatibility_issue_toast, Toast.LENGTH_LONG).show();
						}
			        	Toast.makeText(getContext(), R.string.enable_this_app, Toast.LENGTH_LONG).show();
			    		return true;
					}
				});
            } else {
            	getPreferenceScreen().removePreference(usage_access_permission);
            }
    	}
    	
    	
    	SwitchPreference accessibility_permission = (SwitchPreference) findPreference("pref_accessibility_permission");
    	if (accessibility_permission != null) {
    		// Below Jelly Bean the accessibility switch is removed. At or above it, the checked
    		// state comes from the settings manager instead of a system query.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    			accessibility_permission.setChecked((SettingsManager.getInstance(getContext())).isAccessibilityEnabled());
    			accessibility_permission.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
			        	try {
							getActivity().startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						} catch(ActivityNotFoundException e){
							Toast.makeText(getContext(), R.string.compatibility_issue_toast, Toast.LENGTH_LONG).show();
						}
			        	Toast.makeText(getContext(), R.string.enable_this_app, Toast.LENGTH_LONG).show();
			    		return true;
					}
				});
            } else {
            	getPreferenceScreen().removePreference(accessibility_permission);
            }
    	}
    }
}
