package com.garnelin.easyswitch.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

/**
 * Screen facts for the overlay windows, and a watcher (an invisible full-size overlay window) that
 * reports fullscreen, keyboard and navigation-bar changes.
 */
public class DisplayUtils {
    private static final float SWIPE_THRESHOLD_DP = 30f;
    // A bottom inset taller than this is the keyboard rather than the navigation bar
    private static final float KEYBOARD_MIN_DP = 100f;

    // The display of the last watcher made; until then the system metrics stand in
    private static Display display;
    private static boolean fullScreen;

    public interface DisplayListener {
        /**
         * fullScreenChanged is true when the fullscreen state differs from the last report (and on
         * the first report after startListening); fullScreen is true while the status bar is
         * hidden. navigationGravity is the edge of the navigation bar (Gravity.BOTTOM, LEFT or
         * RIGHT, 0 while hidden); sizes are in px.
         */
        void onLayoutChanged(boolean fullScreenChanged, boolean fullScreen, boolean keyboard, boolean uiVisible,
                             int navigationGravity, int navigationSize, int statusBarSize);
    }

    private final Context context;
    private final WindowManager windowManager;
    private DisplayListener listener;
    private View watcher;
    private int systemUiVisibility;

    private boolean reported;
    private boolean lastFullScreen;
    private boolean lastKeyboard;
    private boolean lastUiVisible;
    private int lastNavigationGravity;
    private int lastNavigationSize;
    private int lastStatusBarSize;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            update();
        }
    };

    private final View.OnSystemUiVisibilityChangeListener uiListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            systemUiVisibility = visibility;
            update();
        }
    };

    public DisplayUtils(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Usable screen size in px for the current orientation.
     */
    public static Point getScreenSize() {
        Point size = new Point();
        if (display != null) {
            display.getSize(size);
        } else {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        return size;
    }

    public static int getScreenWidth() {
        return getScreenSize().x;
    }

    public static int getScreenHeight() {
        return getScreenSize().y;
    }

    public static boolean isPortrait() {
        Point size = getScreenSize();
        return size.y >= size.x;
    }

    /**
     * Rotation of the screen from its natural orientation, Surface.ROTATION_0 to ROTATION_270.
     */
    public static int getOrientation() {
        if (display != null) {
            return display.getRotation();
        }
        return isPortrait() ? Surface.ROTATION_0 : Surface.ROTATION_90;
    }

    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id != 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Distance in px a finger must travel for a swipe on the dot.
     */
    public static int getSwipeThreshold() {
        return Math.round(SWIPE_THRESHOLD_DP * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Whether the status bar was hidden at the watcher's last layout.
     */
    public static boolean isFullScreen() {
        return fullScreen;
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("deprecation")
    public static int getWindowType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public void setListener(DisplayListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the watcher window. It takes no touch and no focus, yet is placed like a window that
     * takes input, so the system bars and the keyboard shape it.
     */
    public void startListening() {
        if (watcher == null) {
            watcher = new View(context);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    getWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    PixelFormat.TRANSPARENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            // A see-through window lets touches pass to the apps below on every release
            params.alpha = 0f;
            watcher.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            watcher.setOnSystemUiVisibilityChangeListener(uiListener);
            windowManager.addView(watcher, params);
        }
    }

    public void stopListening() {
        if (watcher != null) {
            watcher.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            watcher.setOnSystemUiVisibilityChangeListener(null);
            windowManager.removeView(watcher);
            watcher = null;
            reported = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void update() {
        Point real = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(real);
        } else {
            display.getSize(real);
        }
        int[] location = new int[2];
        watcher.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = real.x - left - watcher.getWidth();
        int bottom = real.y - top - watcher.getHeight();

        boolean keyboard = bottom > dpToPx(context, KEYBOARD_MIN_DP);
        int navigationGravity;
        int navigationSize;
        if (keyboard) {
            // The keyboard covers the bottom bar, which keeps its last known place
            navigationGravity = lastNavigationGravity;
            navigationSize = lastNavigationSize;
        } else if (bottom > 0) {
            navigationGravity = Gravity.BOTTOM;
            navigationSize = bottom;
        } else if (right > 0) {
            navigationGravity = Gravity.RIGHT;
            navigationSize = right;
        } else if (left > 0) {
            navigationGravity = Gravity.LEFT;
            navigationSize = left;
        } else {
            navigationGravity = Gravity.NO_GRAVITY;
            navigationSize = 0;
        }
        boolean full = top == 0;
        boolean uiVisible = (systemUiVisibility
                & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0;
        fullScreen = full;

        if (!reported || full != lastFullScreen || keyboard != lastKeyboard || uiVisible != lastUiVisible
                || navigationGravity != lastNavigationGravity || navigationSize != lastNavigationSize
                || top != lastStatusBarSize) {
            boolean fullScreenChanged = !reported || full != lastFullScreen;
            reported = true;
            lastFullScreen = full;
            lastKeyboard = keyboard;
            lastUiVisible = uiVisible;
            lastNavigationGravity = navigationGravity;
            lastNavigationSize = navigationSize;
            lastStatusBarSize = top;
            if (listener != null) {
                listener.onLayoutChanged(fullScreenChanged, full, keyboard, uiVisible,
                        navigationGravity, navigationSize, top);
            }
        }
    }
}
