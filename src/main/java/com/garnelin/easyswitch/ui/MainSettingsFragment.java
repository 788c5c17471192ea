/*
 * Main settings screen: a(Bundle) loads pref_settings into the "pref_main_settings" file, attaches
 * a click listener to each action entry, adds the app version and backup path to summaries, and
 * removes entries whose feature flags are off. The listener classes receive this fragment, and the
 * package-private show methods toast the boolean outcome of AppPreferences backup and restore
 * calls. The toolbar menu holds a switch that mirrors the service-enabled preference and starts or
 * stops FloatingViewService when toggled.
 */
package com.garnelin.easyswitch.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.TitledActivity;
import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.core.FeatureFlags;
import com.garnelin.easyswitch.preferences.AppPreferences;

public class MainSettingsFragment extends PreferenceFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Assigned in a(Bundle) and read by the menu, the switch and the show methods, so all of them
     * depend on that having run first.
     */
    AppPreferences preferences;

    @Override
    public void a(Bundle paramBundle) {
        super.a(paramBundle);
        // Must come before addPreferencesFromResource so the loaded entries read and write the
        // "pref_main_settings" file.
        getPreferenceManager().setSharedPreferencesName("pref_main_settings");
        addPreferencesFromResource(R.xml.pref_settings);
        c(true);

        preferences = AppPreferences.getInstance(i());

        findPreference("pref_donate_us").setOnPreferenceClickListener(new DonatePreferenceClickListener(this));

        Preference aboutPref = findPreference("pref_rate_us");
        // Stays null if the package lookup fails, and then the summary defined in XML is kept.
        String versionString = null;
        try {
            PackageManager pm = i().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(i().getPackageName(), 0);
            versionString = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(versionString != null) {
            // The summary becomes the pref_rate_us_summary text, a space, then the versionName.
            aboutPref.setSummary(b(R.string.pref_rate_us_summary)+" "+versionString);
        }
        aboutPref.setOnPreferenceClickListener(new RatePreferenceClickListener(this));

        findPreference("pref_share").setOnPreferenceClickListener(new SharePreferenceClickListener(this));

        findPreference("pref_backup").setOnPreferenceClickListener(new BackupPreferenceClickListener(this));

        final Preference pref_restore = findPreference("pref_restore");
        // The backup path is shown only when a backup file already exists.
        if(preferences.getBackupFile().exists())
            pref_restore.setSummary(preferences.getBackupFile().getPath());
        pref_restore.setOnPreferenceClickListener(new RestorePreferenceClickListener(this));

        findPreference("pref_help").setOnPreferenceClickListener(new HelpPreferenceClickListener(this));

        final Preference issuePref = findPreference("pref_screen_overlay_issue");
        issuePref.setOnPreferenceClickListener(new OverlayIssuePreferenceClickListener(this));
        // The listener is attached first; with the flag off the entry is simply dropped from the
        // screen.
        if(!FeatureFlags.OVERLAY_ISSUE_SUPPORTED)
            getPreferenceScreen().removePreference(issuePref);

        final Preference recentsPref = findPreference("pref_correct_recents");
        recentsPref.setOnPreferenceClickListener(new CorrectRecentsPreferenceClickListener(this));
        if(!FeatureFlags.RECENTS_FIX_SUPPORTED)
            getPreferenceScreen().removePreference(recentsPref);
    }

    /**
     * On success toasts details_saved and re-reads the restore entry, since the backup file may
     * only exist now; on failure toasts details_not_found.
     */
    final void showRestoreResult() {
        if(preferences.backupPreferences()) {
            Toast.makeText(i(), R.string.details_saved, Toast.LENGTH_SHORT).show();

            // reload the restore pref
            Preference pref_restore = findPreference("pref_restore");
            if(preferences.getBackupFile().exists())
                pref_restore.setSummary(preferences.getBackupFile().getPath());
        } else {
            Toast.makeText(i(), R.string.details_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toasts details_saved or details_not_found according to the boolean from restorePreferences.
     */
    final void showBackupResult() {
        if(preferences.restorePreferences()) {
            Toast.makeText(i(), R.string.details_saved, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(i(), R.string.details_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void q() {
        super.q();
        i().setTitle(R.string.pref_settings_title);

        ((TitledActivity) i()).showUpButton(false);
    }

    final void showHelpDialog() {
        WebView helpView = new WebView(i());
        // Loads the raw resource named help through the android_res URL scheme inside the dialog.
        helpView.loadUrl("file:///android_res/raw/help");
        new AlertDialog.Builder(i())
                .a(R.string.app_help)
                .b(helpView)
                .a(android.R.string.ok, null)
                .b().show();
    }

    @Override
    public void s() {
        super.s();
    }

    @Override
    public void a(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_settings, menu);

        // setChecked runs before the listener is attached, so reflecting the stored state here
        // does not start or stop the service.
        View v = menu.findItem(R.id.menu_services_toggle).getActionView();
        SwitchCompat sw = (SwitchCompat) v.findViewById(R.id.switch_item);
        sw.setChecked(preferences.isServiceEnabled());
        sw.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean a(MenuItem paramMenuItem) {
        return super.a(paramMenuItem);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Persists the new state first, then starts or stops FloatingViewService to match it.
        if(buttonView.getId() == R.id.switch_item) {
            preferences.setServiceEnabled(isChecked);
            if(isChecked) FloatingViewService.start(i());
            else FloatingViewService.stop(i());
        }
    }
}
