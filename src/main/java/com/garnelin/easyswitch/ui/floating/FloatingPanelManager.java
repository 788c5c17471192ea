/*
 * Coordinates the floating dot overlay, the side panel controller, the display layout helper and
 * the foreground app tracker, and owns the hide state they share. start() and stop() bring these
 * parts up and down in roughly mirrored order; the registered flag guards both, so a repeated call
 * does nothing. Touches on the dot reach gestureListener, which turns them into panel modes or
 * accessibility global actions according to the settings. Layout and foreground app changes go to
 * hide(), hideWithLevel() and the restore methods. These move between visible, low profile (the
 * mode is pushed to the dot and the panel, and a notification is shown) and totally hidden (dot
 * detached, display listening stopped, notification shown). Informational dialogs open as system
 * alert windows, and most are shown once, with a settings flag recording that.
 */
package com.garnelin.easyswitch.ui.floating;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.activity.HomeKeySettingsActivity;
import com.garnelin.easyswitch.util.DisplayUtils;
import com.garnelin.easyswitch.util.Feedback;

import java.util.Set;

public class FloatingPanelManager implements AccessibilityHelper.ForegroundListener, DisplayUtils.DisplayListener {
    public static final boolean SDK_AT_LEAST_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    private Context context;
    /**
     * True between a completed start() and stop(). It makes both calls idempotent, so the receiver
     * and the listeners are registered at most once.
     */
    private boolean registered;

    /**
     * Totally hidden: the gesture overlay is detached and display listening is stopped until
     * resumeFromHidden() runs.
     */
    private boolean hidden;
    /**
     * Mirrors the low profile mode last pushed to the side panel and the overlay; only
     * setLowProfile() and stop() change it.
     */
    private boolean lowProfile;
    /**
     * Strongest reason for the current hide, 1 by default. The restore paths compare against it to
     * decide whether they may undo a hide: leaving fullscreen restores only at level 1, and
     * leaving an immersive app only at level 2. hideWithLevel() sets it to 3.
     */
    private int hideLevel;
    /**
     * Highest level passed to hideWithLevel() since the last resumeFromHidden(). Leaving a totally
     * immersive app resumes only while this is exactly 2, so a later level 3 hide keeps the dot
     * hidden.
     */
    private int maxPriority;
    private FloatingWindowController sidePanel;
    /**
     * Null while stopped or totally hidden, which is why most methods check it before touching the
     * dot.
     */
    private DotView gestureOverlay = null;

    private AccessibilityHelper foregroundTracker;

    private SettingsManager settings;
    private DisplayUtils overlayHelper;
    private NotificationManager notificationManager;
    private WindowManager windowManager;

    /**
     * Of the three registered actions, only close-system-dialogs closes the side panel; screen off
     * and screen on pass through with no effect.
     */
    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                    && !Intent.ACTION_SCREEN_ON.equals(intent.getAction())
                    && Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                sidePanel.hidePanel(false);
            }
        }
    };

    /**
     * Per-gesture state: consumed and tapState are set in onDown and read by the later callbacks
     * of the same touch.
     */
    private DotView.DotGestureListener gestureListener = new DotView.DotGestureListener() {
        private boolean consumed;
        // 0 when the panel is not active, 1 when the combined trigger is on and the panel is
        // active in mode 0, 2 otherwise. Values below 2 open a mode and 2 closes the panel.
        private int tapState;
        
        @Override
        public void onDown() {
            consumed = false;
            if (!sidePanel.isActive()) {
                tapState = 0;
            } else if (settings.isTriggerCombined() && sidePanel.isActive() && sidePanel.getMode() == 0) {
                tapState = 1;
            } else {
                tapState = 2;
            }
        }

        @Override
        public void onDrag(long duration, float dx, float dy) {
            final float absX = Math.abs(dx);
            final float absY = Math.abs(dy);
            // A drag counts as a horizontal swipe only when it passes the swipe threshold, is
            // wider than tall and lasts under 500 ms; any other drag does nothing here.
            if (absX > DisplayUtils.getSwipeThreshold() && absX > absY && duration < 500L) {
                if (tapState < 2) {
                    // Without the combined trigger, the configured trigger alone picks the mode: 0
                    // for small, 1 for medium, 2 otherwise.
                    if (!settings.isTriggerCombined()) {
                        sidePanel.showMode(settings.isTriggerSmall()
                                ? 0
                                : (settings.isTriggerMedium()
                                ? 1
                                : 2));
                    } else {
                        // With the combined trigger, a first swipe opens mode 0, and a swipe while
                        // mode 0 is showing (tapState 1) opens mode 2.
                        sidePanel.showMode(tapState == 0
                                ? 0
                                : 2);
                    }
                } else {
                    sidePanel.hidePanel(false);
                }
            }
        }
        
        @Override
        public void onUp(long duration, float dx, float dy) {
            final int distanceThreshold = DisplayUtils.getSwipeThreshold();
            final float absX = Math.abs(dx);

            // A vertical swipe must be longer than twice the threshold, taller than wide and under
            // 200 ms. With a threshold of 30 px, a downward dy of 61 px in 150 ms qualifies. The
            // first enabled option among notifications, back and home wins.
            if (dy > distanceThreshold * 2 && dy > absX && duration < 200L) {
                if (settings.isSwipeDownNotifications()) {
                    consumed = true;
                    Feedback.vibrate(context);
                    Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                } else if (settings.isSwipeDownBack()) {
                    consumed = true;
                    Feedback.vibrate(context);
                    Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_BACK);
                } else if (settings.isSwipeDownHome()) {
                    consumed = true;
                    Feedback.vibrate(context);
                    Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_HOME);
                }
            }
            // The same rule applies upward, with -dy compared against the width. Since dy cannot
            // be both above and below zero, at most one of the two branches runs for a gesture.
            if (dy < -distanceThreshold * 2 && -dy > absX && duration < 200L) {
                if (settings.isSwipeUpNotifications()) {
                    consumed = true;
                    Feedback.vibrate(context);
                    Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                } else if (settings.isSwipeUpBack()) {
                    consumed = true;
                    Feedback.vibrate(context);
                    Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_BACK);
                } else if (settings.isSwipeUpHome()) {
                    consumed = true;
                    Feedback.vibrate(context);
                    Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_HOME);
                }
            }

            // move the dot view to the edge
            if (gestureOverlay != null && !settings.isFixedPosition() && !lowProfile) {
                // Skipped for a fixed position and in low profile, where the dot keeps its place;
                // consumed tells moveToEdge whether the swipe ran an action.
                gestureOverlay.moveToEdge(DisplayUtils.getScreenSize(), consumed);
            }
        }

        @Override
        public void onTap() {
            // Gives feedback only; the actions run in onConfirmedTap and onDoubleTap.
            Feedback.vibrate(context);
        }

        @Override
        public void onConfirmedTap() {
            // In low profile the tap is ignored unless tapping while hiding is allowed. The first
            // enabled default action wins; back leaves the panel as it is, while the others close
            // it first.
            if (settings.isTapAllowedWhileHiding() || !lowProfile) {
                if (settings.isDefaultPreviousApp()) {
                    sidePanel.hidePanel(false);
                    foregroundTracker.switchTo(0);
                } else if (settings.isDefaultRecentApps()) {
                    sidePanel.hidePanel(false);
                    Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_RECENTS);
                } else if (settings.isDefaultBack()) {
                    Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_BACK);
                } else if (settings.isDefaultHome()) {
                    sidePanel.hidePanel(false);
                    Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_HOME);
                } else if (settings.isDefaultShowPanel()) {
                    // Uses the same mode choice as onDrag, with the tapState captured in onDown.
                    if (tapState < 2) {
                        if (!settings.isTriggerCombined()) {
                            sidePanel.showMode(settings.isTriggerSmall()
                                    ? 0
                                    : (settings.isTriggerMedium()
                                    ? 1
                                    : 2));
                        } else {
                            sidePanel.showMode(tapState == 0
                                    ? 0
                                    : 2);
                        }
                    } else {
                        sidePanel.hidePanel(false);
                    }
                }
            }
        }

        @Override
        public void onDoubleTap() {
            if (settings.isTapAllowedWhileHiding() || !lowProfile) {
                // When the single tap already switches to index 0, the double tap goes one step
                // further to index 1, so the two gestures reach different apps.
                final int recentIndex = (settings.isDefaultPreviousApp()
                        ? 1
                        : 0);
                if (settings.isDoubleTapPreviousApp()) {
                    // If the tracker cannot switch to that index, nothing happens: no vibration
                    // and no closing of the panel.
                    if (foregroundTracker.canSwitchTo(recentIndex)) {
                        sidePanel.hidePanel(false);
                        Feedback.vibrate(context);
                        foregroundTracker.switchTo(recentIndex);
                    }
                } else if (settings.isDoubleTapRecentApps()) {
                    sidePanel.hidePanel(false);
                    Feedback.vibrate(context);
                    Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_RECENTS);
                } else if (settings.isDoubleTapBack()) {
                    Feedback.vibrate(context);
                    Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_BACK);
                } else if (settings.isDoubleTapHome()) {
                    sidePanel.hidePanel(false);
                    Feedback.vibrate(context);
                    Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_HOME);
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onLongPress() {
            // Hide-icon toggles the state. Outside low profile it hides at level 3 with a ticker;
            // in low profile it restores, which restoreFromLowProfile skips under always-hide.
            if (settings.isLongPressHideIcon()) {
                Feedback.vibrate(context);
                if (!lowProfile) {
                    hide(true, 3);
                } else if (hideLevel <= 3){
                    restoreFromLowProfile();
                }
            } else if (settings.isLongPressTotallyHideIcon()) {
                Feedback.vibrate(context);
                hideWithLevel(3);
            } else if (settings.isLongPressHome()) {
                Feedback.vibrate(context);
                Feedback.performGlobalAction(context, AccessibilityService.GLOBAL_ACTION_HOME);
            }
        }

    };

    /**
     * Only creates the helpers and the side panel controller; nothing is shown or registered until
     * start() runs.
     */
    public FloatingPanelManager(Context context) {
        this.context = context;
        registered = false;
        lowProfile = false;
        hideLevel = 1;
        hidden = false;

        settings = SettingsManager.getInstance(this.context);
        foregroundTracker = AccessibilityHelper.getInstance(this.context);
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        overlayHelper = new DisplayUtils(this.context, windowManager);
        overlayHelper.setListener(this);

        sidePanel = new FloatingWindowController(this.context, windowManager);
    }

    /**
     * Cancels any leftover notification, then starts display listening, the side panel and the
     * foreground tracker before attaching the dot and registering the receiver. registered is set
     * before the always-hide and version checks.
     */
    public void start() {
        if (!registered) {
            cancelNotification();
            overlayHelper.startListening();
            sidePanel.start();

            foregroundTracker.start();
            foregroundTracker.addListener(this);

            attachGestureOverlay();

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.registerReceiver(screenStateReceiver, filter);
            registered = true;
            // hidden is still false at this point, so setTemporaryHide(true) only enters low
            // profile.
            if (settings.isAlwaysHide()) {
                setTemporaryHide(true);
            }
            // A missing stored version code reads as 0, so it also leads to the dialog check.
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("last_version_code", 0) < 340) {
                showSwitchToOldUiDialog();
            }
        }
    }

    /**
     * Undoes start() roughly in reverse order, then resets the hide flags so the next start()
     * begins visible at hideLevel 1.
     */
    public void stop() {
        if (registered) {
            cancelNotification();
            context.unregisterReceiver(screenStateReceiver);
            foregroundTracker.removeListener(this);
            foregroundTracker.stop();

            detachGestureOverlay();
            sidePanel.stop();
            overlayHelper.stopListening();
            registered = false;
            hidden = lowProfile = false;
            hideLevel = 1;
        }
    }

    private void attachGestureOverlay() {
        if (gestureOverlay == null) {
            // Built on the application context and created only when none exists, so repeated
            // calls keep a single overlay.
            gestureOverlay = DotView.create(context.getApplicationContext());
            gestureOverlay.setOnGestureListener(gestureListener);
            gestureOverlay.attach(windowManager);
        }
    }

    public void refreshGestureOverlay() {
        if (gestureOverlay != null) {
            gestureOverlay.refresh();
        }
    }

    private void detachGestureOverlay() {
        if (gestureOverlay != null) {
            // The listener is cleared before detaching. Setting the field to null then marks the
            // dot as absent for every other method.
            gestureOverlay.setOnGestureListener(null);
            gestureOverlay.detach();
            gestureOverlay = null;
        }
    }

    public void setAvoidKeyboard(boolean state) {
        if (gestureOverlay != null) {
            gestureOverlay.setAvoidKeyboard(state);
        }
    }

    public void refresh() {
        refreshGestureOverlay();
    }

    public void refreshForeground() {
        foregroundTracker.refreshForeground();
    }

    private void showSwitchToOldUiDialog() {
        // Shown once: the flag defaults to true and is cleared right after show(), whichever
        // button is pressed later.
        if (settings.getBoolean("switch_to_old_ui", true)) {
            AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_App))
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(context.getText(R.string.notification_switch_to_old_ui))
                    .setCancelable(false)
                    .setPositiveButton(context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK switches the trigger to the medium mode value; cancel changes
                            // nothing.
                            settings.setPanelTriggerMode(settings.triggerModeMediumValue);
                        }
                    })
                    .setNegativeButton(context.getText(android.R.string.cancel), null)
                    .create();
            // The window type is set before show() so the dialog can open as a system alert window
            // outside any activity.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
            settings.setBoolean("switch_to_old_ui", false);
        }
    }

    @Override
    public void onLayoutChanged(boolean fullScreenChanged, boolean fullScreen, boolean keyboard,
                                boolean uiVisible, int navigationGravity, int navigationSize, int statusBarSize) {

        // Dot-related hide logic runs only while the dot is attached; the side panel layout update
        // at the end runs in every case.
        if (gestureOverlay != null) {
            gestureOverlay.onPositionChanged(fullScreenChanged, fullScreen, keyboard,
                    uiVisible, navigationGravity, navigationSize, statusBarSize);
            if (fullScreenChanged) {
                // Entering fullscreen with the setting on hides at level 1. Otherwise, only a
                // level 1 hide is restored, so a hide from an immersive app (2) or a long press
                // (3) survives. For example, with hideLevel 2, leaving fullscreen keeps low
                // profile.
                if (fullScreen && settings.isHideFromFullscreen()) {
                    hide(false, 1);
                } else if (hideLevel == 1) {
                    restoreFromLowProfile();
                }

                // Shown the first time fullscreen is entered. OK turns the setting on and hides at
                // once if the screen is still fullscreen; cancel turns it off and restores.
                if (fullScreen && settings.getBoolean("show_hide_from_fullscreen_dialog", true)) {
                    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_App))
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(context.getText(R.string.pref_hide_from_fullscreen))
                            .setMessage(context.getText(R.string.pref_hide_from_fullscreen_summary))
                            .setCancelable(false)
                            .setPositiveButton(context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!settings.isHideFromFullscreen()) {
                                        settings.setHideFromFullscreen(true);
                                        
                                        // hide directly
                                        if (DisplayUtils.isFullScreen()) {
                                            hide(false, 1);
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (settings.isHideFromFullscreen()) {
                                        settings.setHideFromFullscreen(false);
                                        
                                        // restore directly
                                        if (DisplayUtils.isFullScreen()) {
                                            restoreFromLowProfile();
                                        }
                                    }
                                }
                            })
                            .create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                    settings.setBoolean("show_hide_from_fullscreen_dialog", false);
                }
            }
        }

        sidePanel.updatePanelLayout(fullScreenChanged, fullScreen, keyboard,
                uiVisible, navigationGravity, navigationSize, statusBarSize);
    }

    /**
     * Leaves the totally hidden state: restarts display listening, reattaches the dot and resets
     * both levels to 1.
     */
    public void resumeFromHidden() {
        if (hidden) {
            hidden = false;
            overlayHelper.startListening();
            attachGestureOverlay();
            hideLevel = 1;
            maxPriority = 1;
            // Clearing low profile first makes the later setLowProfile(true) a real change, so the
            // new overlay receives the mode through the change guard in setLowProfile.
            setLowProfile(false);
            cancelNotification();
            if (settings.isAlwaysHide()) {
                setLowProfile(true);
            }
        }
    }

    /**
     * maxPriority rises on every call, even when the dot is already hidden, but the detach and the
     * notification happen only on the first call. hideLevel becomes 3 whatever level is passed.
     */
    public void hideWithLevel(int level) {
        if (level > maxPriority) {
            maxPriority = level;
        }

        if (!hidden) {
            hidden = true;
            hideLevel = 3;
            detachGestureOverlay();
            overlayHelper.stopListening();
            showNotification(true);
        }
    }

    /**
     * Acts only on a change. While totally hidden the overlay is null, so only the side panel gets
     * the mode.
     */
    public void setLowProfile(boolean lowProfile) {
        if (this.lowProfile != lowProfile) {
            this.lowProfile = lowProfile;
            sidePanel.setLowProfile(lowProfile);
            if (gestureOverlay != null) {
                gestureOverlay.setLowProfileMode(this.lowProfile);
            }
        }
    }

    /**
     * Enabling first leaves any total hide and drops its notification, then enters low profile.
     * Disabling only clears low profile and leaves hideLevel and any notification as they are.
     */
    public void setTemporaryHide(boolean enable) {
        if (enable) {
            resumeFromHidden();
            cancelNotification();
        }
        setLowProfile(enable);
    }

    /**
     * Leaves both hide states. Under always-hide, resumeFromHidden re-enters low profile and
     * restoreFromLowProfile then does nothing.
     */
    public void restore() {
        if (hidden) {
            resumeFromHidden();
        }
        if (lowProfile) {
            restoreFromLowProfile();
        }
    }

    public void restoreFromLowProfile() {
        // Under always-hide, low profile is permanent, so nothing changes.
        if (!settings.isAlwaysHide() && lowProfile) {
            hideLevel = 1;
            setLowProfile(false);
            cancelNotification();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void hide(boolean temporary, int level) {
        // The level is raised even when already in low profile. For example, hide(false, 1) then
        // hide(false, 2) gives hideLevel 2 with a single notification, because the second call
        // finds lowProfile true.
        if (level > hideLevel) {
            hideLevel = level;
        }
        if (!settings.isAlwaysHide() && !lowProfile) {
            showNotification(temporary);
            setLowProfile(true);
        }
    }

    /**
     * Builds one ongoing notification whose tap sends the show-icon action to FloatingViewService.
     * Both PendingIntents use request code 0 but differ in action, so neither replaces the other.
     */
    private void showNotification(boolean temporary) {
        PendingIntent showIntent = PendingIntent.getService(context.getApplicationContext(), 0,
                new Intent("com.garnelin.easyswitch.show_icon_action").setComponent(new ComponentName(context.getPackageName(), FloatingViewService.class.getName())),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getText(R.string.notify_eas_is_hidden))
                .setContentText(context.getText(R.string.notify_tap_to_return_to_screen))
                .setContentIntent(showIntent).setSmallIcon(R.drawable.ic_notify).setOngoing(true);

        // In low profile, a second action offers total hiding; when already totally hidden, the
        // title changes instead.
        if (!hidden) {
            PendingIntent totallyHideIntent = PendingIntent.getService(context.getApplicationContext(), 0,
                    new Intent("com.garnelin.easyswitch.totally_hide_icon_action").setComponent(new ComponentName(context.getPackageName(), FloatingViewService.class.getName())),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(android.R.drawable.ic_delete, context.getText(R.string.action_totally_hide_icon), totallyHideIntent);
        } else {
            builder.setContentTitle(context.getText(R.string.notify_eas_is_totally_hidden));
        }
        if (temporary) {
            builder.setTicker(context.getText(hidden ? R.string.notify_eas_is_totally_hidden : R.string.notify_eas_is_hidden));
        }

        // The fixed id is shared with cancelNotification, so at most one of these notifications is
        // posted at a time.
        notificationManager.cancel(233819391);
        notificationManager.notify(233819391, builder.build());
    }

    private void cancelNotification() {
        notificationManager.cancel(233819391);
    }

    public void updatePosition() {
        if (gestureOverlay != null) {
            gestureOverlay.restorePosition(DisplayUtils.getScreenSize());
        }
    }
    
    public void setViewSizePercent(int percent) {
        if (gestureOverlay != null) {
            gestureOverlay.setViewSizePercent(percent);
        }
    }

    public void setViewAlphaPercent(int percent) {
        if (gestureOverlay != null) {
            gestureOverlay.setViewAlphaPercent(percent);
        }
    }

    public void releaseSidePanels(boolean setNull) {
        if (sidePanel != null) {
            sidePanel.releasePanels(setNull);
        }
    }

    public void recreateViews() {
        // Only an attached overlay is rebuilt, so a totally hidden state stays hidden. The new
        // overlay takes over the low profile mode.
        if (gestureOverlay != null) {
            detachGestureOverlay();
            attachGestureOverlay();
            gestureOverlay.setLowProfileMode(lowProfile);
        }
    }

    @Override
    public void onForegroundAppChanged(boolean changed, String lastApp, String currentApp) {
        // On Android M and later, while the setting allows it and the dot is attached, a move from
        // the system settings app to the installer shows the overlay issue dialog.
        if (SDK_AT_LEAST_M && settings.isScreenOverlayDialogShown() && gestureOverlay != null) {
            if ("com.google.android.packageinstaller".equals(currentApp)
                && "com.android.settings".equals(lastApp)) {
                showOverlayIssueDialog();
            }
        }

        // Runs on every callback, even when changed is false, whenever a previous-app gesture is
        // configured.
        if (settings.isDoubleTapPreviousApp() || settings.isDefaultPreviousApp()) {
            refreshGestureOverlay();
        }

        if (changed) {
            // The package is read from the tracker rather than from currentApp.
            String pkg = foregroundTracker.getForegroundPackage();
            
            Set<String> totallyHiddenPkgs = settings.getTotallyImmersivePackages();
            // Totally immersive packages are checked first: a match hides at level 2 and returns,
            // so the immersive list is not consulted. Otherwise, only a total hide whose highest
            // level is exactly 2 is undone.
            if (totallyHiddenPkgs.size() > 0) {
                if (pkg != null && totallyHiddenPkgs.contains(pkg)) {
                    hideWithLevel(2);
                    return;
                } else if (maxPriority == 2) {
                    resumeFromHidden();
                }
            }
            
            Set<String> immersivePkgs = settings.getImmersivePackages();
            // A match enters low profile at level 2, and any other app restores only a level 2
            // hide. An empty list skips both branches, so an existing level 2 hide stays.
            if (immersivePkgs.size() > 0) {
                if (pkg != null && immersivePkgs.contains(pkg)) {
                    hide(false, 2);
                } else if (hideLevel == 2) {
                    restoreFromLowProfile();
                }
            }
        }
    }

    @Override
    public void showStartingAppDelayedDialog() {
        // Shown once, like the other dialogs; OK opens the home key settings screen.
        if (settings.getBoolean("show_starting_app_delayed_dialog", true)) {
            AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_App))
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(context.getText(R.string.starting_app_was_delayed))
                    .setMessage(context.getText(R.string.pref_homekey_settings_summary))
                    .setCancelable(false)
                    .setPositiveButton(context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, HomeKeySettingsActivity.class);
                            // NEW_TASK lets the activity start from a context outside any activity
                            // task; a missing activity is ignored.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // ignore
                            }
                        }
                    })
                    .setNegativeButton(context.getText(android.R.string.cancel), null)
                    .create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
            settings.setBoolean("show_starting_app_delayed_dialog", false);
        }
    }

    /**
     * Not gated here, and the flag is cleared after show(). OK adds both installer packages to the
     * totally immersive list, so the dot is detached while either one is in front.
     */
    public void showOverlayIssueDialog() {
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_App))
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(context.getText(R.string.screen_overlay_issue))
                .setMessage(context.getText(R.string.screen_overlay_issue_desc))
                .setCancelable(false)
                .setPositiveButton(context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.addTotallyImmersivePackage("com.android.packageinstaller");
                        settings.addTotallyImmersivePackage("com.google.android.packageinstaller");
                        Toast.makeText(context, R.string.successed, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(context.getText(android.R.string.cancel), null)
                .create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
        settings.setBoolean("show_screen_overlay_dialog", false);
    }
}
