package com.garnelin.easyswitch.util;

import android.content.Context;
import android.os.Vibrator;

import com.garnelin.easyswitch.FloatingViewService;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.settings.SettingsManager;

/**
 * Haptic feedback of the floating views, and the global actions they run.
 */
public class Feedback {
    private static final long VIBRATE_MILLIS = 25;

    /**
     * A short vibration, when haptic feedback is on in the settings.
     */
    public static void vibrate(Context context) {
        if (SettingsManager.getInstance(context).isHapticFeedback()) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_MILLIS);
        }
    }

    /**
     * 1 back, 2 home, 3 recents, 4 notifications (AccessibilityService.GLOBAL_ACTION_*), run by the
     * connected service. Without one, the user is led to turn the service on.
     */
    public static void performGlobalAction(Context context, int action) {
        if (!AccessibilityHelper.getInstance(context).performGlobalAction(action)) {
            FloatingViewService.enableAccessibilityGuide(context);
        }
    }
}
