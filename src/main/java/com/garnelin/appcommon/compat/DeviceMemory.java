/*
 * Answers whether the device counts as low on memory and loads a drawable for a chosen density,
 * each picking the platform call by API level.
 */
package com.garnelin.appcommon.compat;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Memory class of the device, and drawables loaded for a given density.
 */
public class DeviceMemory {

    public static boolean isLowMemoryDevice(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return manager.isLowRamDevice();
        }
        // Before KitKat there is no low-RAM flag, so a per-app memory class of 32 MB or less
        // counts as low: 32 gives true, 48 false.
        return manager.getMemoryClass() <= 32;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @SuppressWarnings("deprecation")
    public static Drawable getDensityDrawable(Resources res, int id, int density) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the overload taking a theme is used, with no theme; older versions
            // only have the two-argument form.
            return res.getDrawableForDensity(id, density, null);
        }
        return res.getDrawableForDensity(id, density);
    }
}
