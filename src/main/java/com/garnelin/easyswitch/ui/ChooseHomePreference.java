/*
 * A dialog preference listing the home-screen apps other than this package, behind a leading
 * "default" entry whose component is null. Labels and component names are built lazily into two
 * parallel arrays, so entries[i] names componentNames[i]. HomeChoiceListener handles the tapped
 * item. The summary shows the label stored in AppPreferences, or the default string when none is
 * stored.
 */
package com.garnelin.easyswitch.ui;

import android.app.AlertDialog.Builder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.preferences.AppPreferences;

import java.util.List;

public class ChooseHomePreference extends DialogPreference {

	CharSequence[] entries = null;
	ComponentName[] componentNames = null;
	
	public ChooseHomePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		CharSequence stickyLabel = AppPreferences
				.getInstance(getContext())
					.getHomeLabel();
		
		setSummary(stickyLabel == null ? getContext().getString(R.string.default_) : stickyLabel);
	}

	private void loadEntries()
	{
		// Built once per preference object, so a home app installed afterwards appears only in a
		// new instance.
		if(entries == null) {
			PackageManager packageManager = getContext().getPackageManager();
	
	   		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
    		launchIntent.addCategory(Intent.CATEGORY_HOME);
    		List<ResolveInfo> homeActivities = packageManager.queryIntentActivities(launchIntent, 0);
	    	int homeCount = homeActivities.size();

    		// leave this app out of the list of home screens
    		for(int idx=0; idx<homeCount; idx++) {
    			ResolveInfo info = homeActivities.get(idx);
    			// Moving idx back after a removal re-checks the item that slid into this slot, and
    			// homeCount shrinks so the loop stays inside the list. Example: with [this, this,
    			// other], both copies of this package go and "other" ends at index 0.
    			if(info.activityInfo.applicationInfo.packageName.equals(getContext().getPackageName())) {
    				homeActivities.remove(idx);
    				idx--;
    				homeCount--;
    			}
    		}
    		
    		homeCount = homeActivities.size();
    		// One extra slot holds the default entry at index 0, and list item idx-1 fills slot
    		// idx. Example: two other home apps give count 3.
    		int count = homeCount + 1;
	    	
	    	entries = new CharSequence[count];
	    	componentNames = new ComponentName[count];
	    	
	    	entries[0] = getContext().getString(R.string.default_);
	    	componentNames[0] = null;
	    	
    		for(int idx=1; idx<count; idx++) {
    			ResolveInfo info = homeActivities.get(idx-1);
    			entries[idx] = info.loadLabel(packageManager);
    			componentNames[idx] = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
    		}
    	}
	}

	@Override
	protected void onPrepareDialogBuilder(Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		loadEntries();
		builder.setItems(entries, new HomeChoiceListener(this));
		// Clearing the positive button leaves tapping an item as the way to choose.
		builder.setPositiveButton(null, null);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}
}
