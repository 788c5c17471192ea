package com.garnelin.easyswitch.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.HomeReceiverActivity;

/**
 * Start-up work of the settings app.
 */
public class AppInitializer {

    /**
     * Brings the Home receiver in line with the saved home app. The service does this on each
     * change, but only while it runs, so a choice made while it was off is applied here.
     */
    public static void init(Context context) {
        if (SettingsManager.getInstance(context).getHomeComponent() != null) {
            HomeReceiverActivity.enableReceiver(context);
        } else {
            HomeReceiverActivity.disableReceiver(context);
        }
    }

    /**
     * Build number, and "debug" for a debuggable build, e.g. "(12)" or "(12 debug)".
     */
    public static String getBuildInfo(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return "(" + versionCode + (debug ? " debug" : "") + ")";
    }
}
