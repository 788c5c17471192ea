/*
 * Runs as an accessibility service that records which app is in the foreground. It keeps a
 * floating panel running while the on/off switch is on and overlay drawing is allowed. Static
 * helpers start or stop the service with an action intent, and onStartCommand maps that action to
 * starting, stopping, restoring or hiding the panel. onCreate builds the helpers and listens to
 * preference changes, while onServiceConnected and onUnbind turn the accessibility-enabled flag on
 * and off and attach or detach the service from AccessibilityHelper. Window-state events pass
 * through isTrackableActivity before the foreground package is recorded, and a package receiver
 * forwards installs and removals to the helper.
 */
package com.garnelin.easyswitch;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.theme.DisplayState;
import com.garnelin.easyswitch.theme.PanelTriggerModes;
import com.garnelin.easyswitch.ui.HomeReceiverActivity;
import com.garnelin.easyswitch.ui.activity.PermissionSettingsActivity;
import com.garnelin.easyswitch.ui.floating.FloatingPanelManager;
import com.garnelin.easyswitch.util.DisplayUtils;

public class FloatingViewService extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Value stored in activityCache; only successful lookups are cached.
     */
    static final Boolean ACTIVITY_VALID = true;

    /**
     * Created on first use in isTrackableActivity; holds up to 100 components that resolved to a
     * registered activity.
     */
    LruCache<ComponentName, Boolean> activityCache;

    private AccessibilityHelper accessibilityHelper;

    private FloatingPanelManager floatingIcon;
    private PackageChangeReceiver packageReceiver;
    private SettingsManager settings;
    /**
     * True from onServiceConnected until onUnbind, and reset to false in onCreate.
     */
    private boolean connected;

    public static void launch(Context context) {
        launchWithAction(context, null);
    }

    /**
     * A stop request is sent only if the service is running. Any other request is sent only when
     * the on/off switch (isStartStopEnabled) is on.
     */
    public static void launchWithAction(Context context, String action) {
        boolean launch;
        if ("com.garnelin.easyswitch.service_stop_action".equals(action)) {
            // A stop request is sent only while the service runs, so stop does not start the
            // service just to shut it down.
            launch = FloatingViewService.isRunning(context);
        } else {
            launch = SettingsManager.getInstance(context).isStartStopEnabled();
        }
        if (launch) {
            if (action != null) {
                // startService delivers the intent to onStartCommand, creating the service first
                // if it is not already running.
                context.startService(new Intent(context, FloatingViewService.class).setAction(action));
            } else {
                context.startService(new Intent(context, FloatingViewService.class));
            }
        }
    }

    public static void stop(Context context) {
        launchWithAction(context, "com.garnelin.easyswitch.service_stop_action");
    }

    public static void enableAccessibilityGuide(Context context) {
        AccessibilityHelper.startComponent(context, new ComponentName(context, PermissionSettingsActivity.class));
        Toast.makeText(context, R.string.accessibility_guide, Toast.LENGTH_LONG).show();
    }

    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 1000 running-service entries for one whose class name matches this class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(1000)) {
            if (service.service.getClassName().equals(FloatingViewService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each helper is created only if not already present, so existing instances are kept.
        if (accessibilityHelper == null) {
            accessibilityHelper = AccessibilityHelper.getInstance(this);
        }

        if (floatingIcon == null) {
            floatingIcon = new FloatingPanelManager(this);
        }

        if (packageReceiver == null) {
            packageReceiver = new PackageChangeReceiver();
            // Registered here and unregistered in onDestroy, so package broadcasts reach the
            // helper for the service's lifetime.
            packageReceiver.register();
        }
        settings = SettingsManager.getInstance(getApplicationContext());
        // From here until onDestroy unregisters it, every preference write reaches
        // onSharedPreferenceChanged.
        settings.getPrefs().registerOnSharedPreferenceChangeListener(this);
        settings.setCachingEnabled(true);
        // Accessibility is reported off until onServiceConnected, because creating the service
        // does not mean the system has bound it.
        settings.setAccessibilityEnabled(false);
        connected = false;
        // Up to API level M the service also starts FakeService and shows the foreground
        // notification.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            this.startService(new Intent(this, FakeService.class));
            FloatingViewService.showPersistentNotification(this);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showPersistentNotification(Service service) {
        // Tapping the notification sends show_icon_action back to this service, which
        // onStartCommand maps to restore. FLAG_UPDATE_CURRENT reuses the pending intent
        // for request code 0.
        PendingIntent thisIntent = PendingIntent.getService(service.getApplicationContext(), 0,
                new Intent("com.garnelin.easyswitch.show_icon_action").setComponent(new ComponentName(service.getPackageName(),
                        FloatingViewService.class.getName())), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                .setContentTitle(service.getText(R.string.app_name))
                .setContentText(service.getText(R.string.app_name))
                .setContentIntent(thisIntent)
                .setSmallIcon(R.drawable.ic_notify);
        // PRIORITY_MIN asks the system to show the notification as unobtrusively as it can.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        // Makes this a foreground service with the given notification; onDestroy removes the
        // notification through stopForeground(true).
        service.startForeground(233819390, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service, and that case is handled
        // as a plain start.
        String action = intent != null ? intent.getAction() : null;

        SettingsManager manager = SettingsManager.getInstance(getApplicationContext());
        // Runs on every start command, stop requests included; for those, the panel is then
        // stopped just below.
        if (manager.isStartStopEnabled() && DisplayUtils.canDrawOverlays(this)) {
            floatingIcon.start();
        }
        if ("com.garnelin.easyswitch.service_stop_action".equals(action)) {
            floatingIcon.stop();
            // stopSelf ends the started state of the service after the panel is stopped.
            stopSelf();
        } else if ("com.garnelin.easyswitch.show_icon_action".equals(action)) {
            floatingIcon.restore();
        } else if ("com.garnelin.easyswitch.totally_hide_icon_action".equals(action)) {
            floatingIcon.hideWithLevel(3);
        }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The panel is stopped before its reference is dropped; stopForeground(true) also removes
        // the notification from showPersistentNotification.
        floatingIcon.stop();
        floatingIcon = null;
        stopForeground(true);
        if (packageReceiver != null) {
            packageReceiver.unregister();
        }
        // Undoes onCreate: caching is turned off and the preference listener removed.
        settings.setCachingEnabled(false);
        settings.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // SettingsManager sees every key first. The handling below is skipped entirely unless
        // the on/off switch (isStartStopEnabled) is on.
        SettingsManager.getInstance(getApplicationContext()).onSettingChanged(key);
        if (SettingsManager.getInstance(getApplicationContext()).isStartStopEnabled()) {
            if ("pref_default_action".equals(key) || "pref_doubletap_action".equals(key)) {
                floatingIcon.refresh();
            } else if ("favorite_launchers".equals(key)) {
                accessibilityHelper.onFavoritesChanged();
            } else if ("excluded_packages".equals(key)) {
                accessibilityHelper.onExcludedPackagesChanged();
            } else if ("pref_double_horizontal_swipe_action".equals(key)) {
                // nothing to update for this setting
            } else if ("pref_icon_theme".equals(key) || "pref_show_label_for_icon".equals(key)) {
                DisplayState.getInstance(getApplicationContext()).setRefreshNeeded(true);
                floatingIcon.refreshForeground();
            } else if ("pref_icon_size".equals(key)) {
                // Size and alpha are read as percentages, defaulting to 50 when the key has no
                // value.
                floatingIcon.setViewSizePercent(sharedPreferences.getInt(key, 50));
            } else if ("pref_icon_alpha".equals(key)) {
                floatingIcon.setViewAlphaPercent(sharedPreferences.getInt(key, 50));
            } else if ("pref_icon_background".equals(key)) {
                floatingIcon.refreshGestureOverlay();
            } else if ("pref_partial_icon".equals(key)) {
                // Reapplies the icon size held by SettingsManager rather than reading a value
                // under this key.
                floatingIcon.setViewSizePercent(SettingsManager.getInstance(getApplicationContext()).getIconSize());
            } else if ("pref_settings_restored".equals(key)) {
                floatingIcon.updatePosition();
            } else if ("pref_always_hide".equals(key)) {
                floatingIcon.setTemporaryHide(sharedPreferences.getBoolean(key, false));
            } else if (key.contains("pref_default_icon")) {
                // Matched by substring, so any key containing pref_default_icon lands here; the
                // exact keys above are tested first.
                floatingIcon.refreshGestureOverlay();
            } else if ("pref_panel_bg_alpha".equals(key) || "pref_panel_bg_image".equals(key)) {
                // A new image drops the built panels; an alpha change re-themes them.
                floatingIcon.releaseSidePanels("pref_panel_bg_image".equals(key));
            } else if ("pref_avoid_keyboard".equals(key)) {
                floatingIcon.setAvoidKeyboard(sharedPreferences.getBoolean(key, true));
            } else if ("pref_home_component".equals(key)) {
                if (SettingsManager.getInstance(getApplicationContext()).getHomeComponent() != null) {
                    // The home receiver is enabled only while a home component is stored, and
                    // disabled once it is cleared.
                    HomeReceiverActivity.enableReceiver(getApplicationContext());
                } else {
                    HomeReceiverActivity.disableReceiver(getApplicationContext());
                }
            } else if ("pref_spread_pip".equals(key)) {
                floatingIcon.recreateViews();
            } else if ("pref_panel_trigger_mode".equals(key)) {
                if (settings.isTriggerMedium()) {
                    // On the first switch to medium mode, this resets spread pip, the background
                    // image and the alpha of 50. It then clears resetBgOnFirstSetMediumPanel so
                    // later switches keep whatever the user chose.
                    if (settings.getBoolean("resetBgOnFirstSetMediumPanel", true)) {
                        settings.setSpreadPip(false);
                        settings.setPanelBgImage(PanelTriggerModes.BlankBackground.NAME);
                        settings.setPanelBgAlpha(50);
                        settings.setBoolean("resetBgOnFirstSetMediumPanel", false);
                    }
                }
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onServiceConnected() {
        // The system has bound the service, so accessibility is now reported as enabled.
        connected = true;
        settings.setAccessibilityEnabled(true);
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only window state changes are requested, matching the event type onAccessibilityEvent
        // checks.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Includes views not marked important for accessibility in the reported events.
            info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Key event filtering is requested; onKeyEvent returns false, so keys still pass
            // through.
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        }
        if (!AccessibilityHelper.supportsPackageFilter) {
            info.packageNames = new String[]{""};
        }
        setServiceInfo(info);
        // AccessibilityHelper holds this service while it is bound; onUnbind sets it back to null.
        accessibilityHelper.setService(this);
        // After a reboot the system only binds the service: no start command comes to show the dot.
        if (settings.isStartStopEnabled() && DisplayUtils.canDrawOverlays(this)) {
            floatingIcon.start();
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        connected = false;
        settings.setAccessibilityEnabled(false);
        accessibilityHelper.setForegroundPackage(null);
        accessibilityHelper.setService(null);
        // Returning false means onRebind is not called when the system binds again; the state
        // above is reset as if never connected.
        return false;
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Returning false leaves each key event unconsumed, so it continues on to its normal
        // target.
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Package and class names can be null on an event, so both are checked before building a
        // component.
        CharSequence packageNameSequence = event.getPackageName();
        CharSequence classNameSequence = event.getClassName();
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
                packageNameSequence != null && classNameSequence != null) {
            ComponentName componentName = new ComponentName(packageNameSequence.toString(), classNameSequence.toString());
            if (isTrackableActivity(componentName)) {
                accessibilityHelper.setForegroundPackage(componentName.getPackageName());
            }
        }
    }

    private boolean isTrackableActivity(ComponentName componentName) {
        String packageName = componentName.getPackageName();
        // Components from the package named android are never tracked.
        if ("android".equals(packageName)) {
            return false;
        }

        // class names ending in 'dialog' are accepted without a package manager lookup
        if (componentName.getClassName().toLowerCase().endsWith("dialog")) {
            return true;
        }

        if (activityCache == null) {
            activityCache = new LruCache<>(100);
        }
        Boolean isTrackable = activityCache.get(componentName);
        if (isTrackable == null) {
            try {
                // getActivityInfo throws NameNotFoundException when no activity with this
                // component is registered; only its success matters here.
                getPackageManager().getActivityInfo(componentName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Failures are not cached, so that component is looked up again on each later
                // event.
                return false;
            }
            activityCache.put(componentName, ACTIVITY_VALID);
        }
        // Reached both for a cached hit and for a fresh successful lookup.
        return true;
    }

    private class PackageChangeReceiver extends BroadcastReceiver {
        void register() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            // Package broadcasts carry a package: data URI, so the filter needs this scheme to
            // match them.
            filter.addDataScheme("package");
            FloatingViewService.this.registerReceiver(this, filter);
        }

        void unregister() {
            FloatingViewService.this.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            // The package name is the scheme-specific part of the package: URI.
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            // A removal with EXTRA_REPLACING set is the first half of an app update, so it is not
            // reported as a removal.
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                FloatingViewService.this.accessibilityHelper.onPackageRemoved(packageName);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                FloatingViewService.this.accessibilityHelper.onPackageAdded(packageName);
            }
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            }
        }
    }
}
