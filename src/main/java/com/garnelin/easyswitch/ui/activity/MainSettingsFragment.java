/*
 * Builds the main settings screen from a preferences resource stored in the "pref_main_settings"
 * file. It wires click handlers that open the store page, share a store link, back up and restore
 * settings on external storage, and show dialogs for the overlay and recents workarounds. Items
 * the device cannot use are removed at creation. The fragment registers as a change listener at
 * the end of onCreate and unregisters in onDestroy. Each change refreshes the matching summary,
 * and a change to the start/stop key launches or stops the floating view service.
 */
package com.garnelin.easyswitch.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.garnelin.appcommon.b.FileUtils;
import com.garnelin.appcommon.compat.PreferenceFragment;
import com.garnelin.appcommon.ui.BaseActivity;
import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.util.AppInitializer;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.floating.FloatingPanelManager;

import java.io.File;

public class MainSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set once in onCreate. Every click handler and summary update reads and writes settings
	 * through it, so none of them may run before onCreate.
	 */
	private SettingsManager settingsManager;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // this named file instead of the default one. The other settings fragments set the same
        // name, so they all share these values.
        getPreferenceManager().setSharedPreferencesName("pref_main_settings");
        addPreferencesFromResource(R.xml.main_settings);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        
        settingsManager = SettingsManager.getInstance(getActivity());
        
        findPreference("pref_donate_us").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The target id is this app's package name with "pro" appended, so a package named
                // a.b opens the store page for a.bpro.
                final Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName() + "pro");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                
                // The market: scheme needs an app that handles it. If none exists,
                // ActivityNotFoundException is caught and the same page is opened as an https
                // store link instead.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "pro")));
                }
                return true;
            }
        });
        
        
        Preference pref = findPreference("pref_rate_us");
        // Stays null if the package lookup fails, and the summary then keeps whatever the XML
        // resource gave it.
        String versionName = null;
        try {
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        if (versionName != null) {
        	// The summary is the version label, the version name and the build info from
        	// AppInitializer, joined by single spaces.
        	pref.setSummary(getString(R.string.version) + " " + versionName + " " + AppInitializer.getBuildInfo(getContext()));
        }
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }
                return true;
            }
        });


        findPreference("pref_share").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                // If no app can receive the share, the exception is swallowed and the click is
                // still reported as handled.
                try {
                    startActivity(Intent.createChooser(i, getString(R.string.share_to)));
                } catch (android.content.ActivityNotFoundException ex) {
                }

                return true;
            }
        });
        
        
        
        findPreference("pref_backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((BaseActivity) getActivity()).requestPermission(123,
						Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_write_storage_desc,
						new Runnable() {
							@Override
							public void run() {
								// An existing backup file is overwritten only after the user
								// confirms. With no file present, the backup runs at once.
								if (settingsManager.getBackupFile().exists()) {
									((BaseActivity) getActivity()).showConfirmDialog(getString(R.string.backup_existed),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													backupSettings();
												}
											});
								} else {
									backupSettings();
								}
							}
						}, new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
							}
						});
				return true;
			}
		});
        

        pref = findPreference("pref_restore");
        // Shows the backup path only when a backup already exists. backupSettings refreshes this
        // summary after a successful backup.
        if (settingsManager.getBackupFile().exists()) {
        	pref.setSummary(settingsManager.getBackupFile().getPath());
        }
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((BaseActivity) getActivity()).requestPermission(123,
						Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_write_storage_desc,
						new Runnable() {
							@Override
							public void run() {
								restoreSettings();
							}
						}, new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
							}
						});
				return true;
			}
		});
        
        
        pref = findPreference("pref_screen_overlay_issue");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new android.support.v7.app.AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.screen_overlay_issue))
				.setMessage(getString(R.string.screen_overlay_issue_desc))
				.setCancelable(false)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both installer package names go to the settings manager. The success
						// toast follows unconditionally, because nothing here checks a result.
						settingsManager.addTotallyImmersivePackage("com.android.packageinstaller");
						settingsManager.addTotallyImmersivePackage("com.google.android.packageinstaller");
						Toast.makeText(getActivity(), R.string.successed, Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(getString(android.R.string.cancel), null)
				.create()
				.show();
				return true;
			}
		});
        // The listener is attached first and the item is then dropped when SDK_AT_LEAST_M is
        // false, so on such devices that listener is never reached.
        if (!FloatingPanelManager.SDK_AT_LEAST_M) getPreferenceScreen().removePreference(pref);
        
        
        pref = findPreference("pref_correct_recents");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new android.support.v7.app.AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.correct_recents))
				.setMessage(getString(R.string.correct_recents_desc))
				.setCancelable(false)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The OK button only starts the service's accessibility guide. Cancel does
						// nothing.
						FloatingViewService.enableAccessibilityGuide(getContext());
					}
				})
				.setNegativeButton(getString(android.R.string.cancel), null)
				.create()
				.show();
				return true;
			}
		});
        if (!AccessibilityHelper.isCorrectRecentsSupported) {
        	getPreferenceScreen().removePreference(pref);
        }
        
        
        
        // Registered only after every preference is wired. The matching unregister in onDestroy
        // stops callbacks once the fragment is gone.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this); 
    }
    
	/**
	 * Copies the app's internal files directory into "eas_backup" at the root of external storage,
	 * then calls settingsManager.backup(). Only that call's boolean picks the toast; the copy's
	 * outcome is not checked. On success, the restore item's summary is updated to the backup file
	 * path.
	 */
	private void backupSettings() {
		FileUtils.copy(getContext().getFilesDir(), new File(Environment.getExternalStorageDirectory().getPath(), "eas_backup"));
		if (settingsManager.backup()) {
			Toast.makeText(getActivity(), R.string.successed, Toast.LENGTH_SHORT).show();
			Preference pref = findPreference("pref_restore");
	        if (settingsManager.getBackupFile().exists()) {
	        	pref.setSummary(settingsManager.getBackupFile().getPath());
	        }
		} else {
			Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Reverses backupSettings in the same order. The "eas_backup" folder is first copied back into
	 * the files directory, and only then is settingsManager.restore() called, whose result alone
	 * selects the toast.
	 */
	private void restoreSettings() {
		FileUtils.copy(new File(Environment.getExternalStorageDirectory().getPath(), "eas_backup"), getContext().getFilesDir());
		if (settingsManager.restore()) {
			Toast.makeText(getActivity(), R.string.successed, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), R.string.failed, Toast.LENGTH_SHORT).show();
		}
	}

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on every resume, so returning to this screen resets the title and hides the up
        // arrow.
        getActivity().setTitle(R.string.app_name);
        ((BaseActivity) getActivity()).setHomeAsUpEnabled(false);
        
        
        // A null key makes updateSummaries run every block, which picks up changes made while the
        // fragment was not visible.
        updateSummaries(null);
    }
    
    
    /**
     * Each block runs when key is null or equals that block's key. This lets onResume refresh
     * everything while a change callback refreshes only its own item. For example, key
     * "excluded_packages" runs only the last block.
     */
    private void updateSummaries(String key) {
    	ListPreference listPref;
    	
        // The default-action setting decides which label array the double-tap list shows. The
        // entries are therefore swapped before getEntry() is read for the summary, so the summary
        // uses the new labels. The title and dialog title follow isSpreadPip.
        if (key == null || key.equals("pref_default_action")) {
            listPref = (ListPreference) findPreference("pref_doubletap_action");
            if (settingsManager.isDefaultPreviousApp()) {
            	listPref.setEntries(R.array.doubletap_actions2);
            } else {
            	listPref.setEntries(R.array.doubletap_actions);
            }
    		listPref.setSummary(listPref.getEntry());
    		
    		listPref.setTitle(settingsManager.isSpreadPip() ? R.string.pref_singletap2_action : R.string.pref_doubletap_action);
    		listPref.setDialogTitle(settingsManager.isSpreadPip() ? R.string.pref_singletap2_action : R.string.pref_doubletap_action);
        }
    	
    	
        // When only the double-tap choice itself changes, the entries stay as they are and only
        // the summary is reread.
        if (key == null || key.equals("pref_doubletap_action")) {
        	listPref = (ListPreference) findPreference("pref_doubletap_action");
        	listPref.setSummary(listPref.getEntry());
        }

        
        if (key == null || key.equals("favorite_launchers")) {
            final Preference prefMoreApps = findPreference("pref_favorite_apps");
            // The summary is a formatted count. For example, three favorite packages give
            // selected_apps_num with the argument 3.
            prefMoreApps.setSummary(getString(R.string.selected_apps_num, settingsManager.getFavoritePackages().size()));
        }
        
        
        
        if (key == null || key.equals("excluded_packages")) {
            Preference prefExcludeApps = findPreference("pref_exclude_more_apps");
            prefExcludeApps.setSummary(getString(R.string.selected_apps_num, settingsManager.getExcludedPackages().size()));
        }
    }
    
    
    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so no change callback reaches the fragment while it
        // tears down.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu item is handled here; every selection goes to the superclass.
		return super.onOptionsItemSelected(item);
	}
    
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummaries(key);
		
		if ("pref_start_stop".equals(key)) {
			if (settingsManager.isStartStopEnabled()) {
				FloatingViewService.launch(getActivity());
			} else {
				FloatingViewService.stop(getActivity());
			}
		}
	}
    
    
}
