/*
 * Lets the user pick which home-screen app to use from a list dialog. The summary starts from the
 * stored home label. When the dialog is built, loadHomeApps() fills two parallel arrays of labels
 * and components. A tap on a row stores that row's component in SettingsManager, updates the
 * summary and closes the dialog.
 */
package com.garnelin.easyswitch.ui.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.settings.SettingsManager;

import java.util.List;

public class ChooseHomePreference extends DialogPreference {

    private ComponentName[] componentNames = null;
    private CharSequence[] labels = null;
    
    public ChooseHomePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        //set the summary text
        CharSequence label = SettingsManager.getInstance(getContext()).getHomeLabel();
        // With no stored home label, the summary falls back to the same "not set" text used for
        // the first row of the dialog.
        setSummary(label == null ? getContext().getString(R.string.not_set) : label);
    }
    
    /**
     * Load the list of home apps into labels[]
     */
    private void loadHomeApps() {
        // labels doubles as the load-once flag, so the package query runs only for the first
        // dialog this instance shows; later dialogs reuse the arrays.
        if (labels == null) {
            final PackageManager manager = getContext().getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            final List<ResolveInfo> matches = manager.queryIntentActivities(intent, 0);
            
            //get rid of our app
            int j = matches.size();
            // After a removal, i and j both step back so the element that shifted into slot i is
            // checked too; for [A, own, B] the loop removes own at i=1, rechecks i=1, finds B and
            // ends with j=2.
            for (int i = 0; i < j; i++) {
                if (matches.get(i).activityInfo.applicationInfo.packageName.equals(getContext().getPackageName())) {
                    matches.remove(i);
                    i--;
                    j--;
                }
            }
            // Slot 0 is kept for "not set" with a null component, so each match moves up one
            // index; two other launchers give len 3.
            int len = matches.size() + 1;
            labels = new CharSequence[len];
            componentNames = new ComponentName[len];
            labels[0] = getContext().getString(R.string.not_set);
            componentNames[0] = null;
            for (int i = 1; i < len; i++) {
                ResolveInfo ri = matches.get(i - 1);
                labels[i] = ri.loadLabel(manager);
                componentNames[i] = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
            }
        }
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        
        loadHomeApps();
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	ComponentName component = componentNames[which];
            	// The "not set" row has no component, so it is stored as an empty string.
            	SettingsManager.getInstance(getContext()).setHomeComponent(component != null ? component.flattenToShortString() : "");
                CharSequence label = labels[which];
                setSummary(label);
                // Reports a positive click to DialogPreference before dismissing, so
                // onDialogClosed receives true even though the dialog has no OK button.
                ChooseHomePreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // Removes the OK button, so a tap on a row both chooses and closes.
        builder.setPositiveButton(null, null);
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }
}
