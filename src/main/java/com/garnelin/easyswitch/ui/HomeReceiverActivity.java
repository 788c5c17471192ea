/*
 * Passes the Home key through to a chosen home app: on creation it reads the stored home component
 * from SettingsManager and starts it with a home intent. If no component is stored, or starting it
 * fails, it opens HomeKeySettingsActivity instead, and it finishes itself in every case. The two
 * static helpers switch this activity component on or off in the package manager without killing
 * the app process.
 */
package com.garnelin.easyswitch.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.activity.HomeKeySettingsActivity;

/**
 * Redirects the Home key to the chosen home app, or opens the Home key settings when none is set.
 */
public class HomeReceiverActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ComponentName home = SettingsManager.getInstance(getApplicationContext()).getHomeComponentName();
    if (home == null) {
      openHomeKeySettings();
    } else {
      launchHome(home);
    }
    // Runs on every path, so this activity never stays open after it redirects.
    finish();
  }

  private void openHomeKeySettings()  {
    Intent intent = new Intent(this, HomeKeySettingsActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
    }
  }

  private void launchHome(ComponentName home) {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Naming the component makes the intent explicit, so only the stored app is targeted rather
    // than any activity that matches a home intent.
    intent.setComponent(home);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      /* Failed. Open settings */
      openHomeKeySettings();
    }
  }

  /** Disable the receiver */
  public static void disableReceiver(Context context) {
    PackageManager pm = context.getPackageManager();
    ComponentName receiver = new ComponentName(context, HomeReceiverActivity.class);
    // While this component is disabled, intents can no longer resolve to it; DONT_KILL_APP keeps
    // the running process alive during the change.
    pm.setComponentEnabledSetting(receiver,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
  }

  /** Enable the receiver */
  public static void enableReceiver(Context context) {
    PackageManager pm = context.getPackageManager();
    ComponentName receiver = new ComponentName(context, HomeReceiverActivity.class);
    pm.setComponentEnabledSetting(receiver,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
  }
}
