package com.garnelin.easyswitch.ui.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garnelin.appcommon.b.IconLoader;
import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.item.AppItem;
import com.garnelin.easyswitch.item.ItemFactory;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.util.DisplayUtils;

/**
 * The floating dot: an overlay window holding the dot icon, a small picture of the app a tap
 * switches to and, with spread picture-in-picture, a second icon for the double-tap action. It
 * turns touches into DotGestureListener calls, follows drags and keeps its place in SettingsManager.
 */
public class DotView extends FrameLayout {

    public interface DotGestureListener {
        /** First call of every touch. */
        void onDown();

        /** Each move past the touch slop: ms and px since the touch began. */
        void onDrag(long duration, float dx, float dy);

        /** End of every touch, before any tap call: ms and px since the touch began. */
        void onUp(long duration, float dx, float dy);

        /** Every single tap, at once. */
        void onTap();

        /** A single tap that no second tap followed. */
        void onConfirmedTap();

        /** A double tap, or with spread picture-in-picture a tap on the second icon. */
        void onDoubleTap();

        /** A long press without movement; no tap follows it. */
        void onLongPress();
    }

    private static final long SNAP_DURATION = 200L;

    private final SettingsManager settings;
    private final ImageView iconView;
    private final ImageView pipView;
    private final ImageView secondView;
    private final View indicatorView;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private final int minSize;
    private final int maxSize;
    private final int spacing;
    private final int indicatorWidth;

    private DotGestureListener listener;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private boolean attached;

    private int iconSize;
    // The dot's own place, as saved; the window may show it lifted over the keyboard or hiding
    private int posX;
    private int posY;
    private Point screenSize;
    private boolean lowProfile;
    private boolean avoidKeyboard;
    private boolean keyboardShown;
    private boolean partial;
    private boolean iconBackground;
    private boolean secondShown;
    private boolean doubleTapEnabled;
    private String iconUri;

    private ValueAnimator snapAnimator;
    private int snapFromX;

    private float downRawX;
    private float downRawY;
    private long downTime;
    private int downPosX;
    private int downPosY;
    private int dragBaseX;
    private int dragBaseY;
    private boolean dragging;
    private boolean longPressed;
    private boolean secondTouched;

    private final GestureDetector.SimpleOnGestureListener gestureHandler = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (listener != null) {
                listener.onTap();
                // Without double taps a tap is final at once
                if (!doubleTapEnabled) {
                    if (secondTouched) {
                        listener.onDoubleTap();
                    } else {
                        listener.onConfirmedTap();
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (listener != null && doubleTapEnabled) {
                listener.onConfirmedTap();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (listener != null && doubleTapEnabled) {
                listener.onDoubleTap();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            longPressed = true;
            if (listener != null) {
                listener.onLongPress();
            }
        }
    };

    public static DotView create(Context context) {
        return new DotView(context);
    }

    private DotView(Context context) {
        super(context);
        settings = SettingsManager.getInstance(context);
        Resources res = context.getResources();
        minSize = res.getDimensionPixelSize(R.dimen.dot_size_min);
        maxSize = res.getDimensionPixelSize(R.dimen.dot_size_max);
        spacing = res.getDimensionPixelSize(R.dimen.dot_spacing);
        indicatorWidth = res.getDimensionPixelSize(R.dimen.dot_indicator_width);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        iconView = new ImageView(context);
        pipView = new ImageView(context);
        secondView = new ImageView(context);
        indicatorView = new View(context);
        indicatorView.setBackgroundColor(ContextCompat.getColor(context, R.color.dot_indicator));
        addView(iconView);
        addView(pipView);
        addView(secondView);
        addView(indicatorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        gestureDetector = new GestureDetector(context, gestureHandler);
        iconSize = toPx(settings.getIconSize());
        avoidKeyboard = settings.isAvoidKeyboard();
        screenSize = DisplayUtils.getScreenSize();
        setViewAlphaPercent(settings.getIconAlpha());
        refresh();
    }

    public void setOnGestureListener(DotGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the dot as an overlay window at its saved place.
     */
    public void attach(WindowManager windowManager) {
        if (!attached) {
            this.windowManager = windowManager;
            params = new WindowManager.LayoutParams();
            params.type = DisplayUtils.getWindowType();
            params.format = PixelFormat.TRANSLUCENT;
            // NO_LIMITS lets the partial icon reach past the screen edge
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            screenSize = DisplayUtils.getScreenSize();
            posX = settings.getDotX();
            posY = settings.getDotY();
            place(!settings.isFixedPosition());
            updateWindow();
            windowManager.addView(this, params);
            attached = true;
        }
    }

    public void detach() {
        if (snapAnimator != null) {
            snapAnimator.cancel();
        }
        if (attached) {
            attached = false;
            windowManager.removeView(this);
        }
    }

    /**
     * Re-reads the look: icon, background, partial icon, the pictures of the apps the gestures
     * switch to, and whether double taps are told apart.
     */
    public void refresh() {
        partial = settings.isPartialIcon();
        iconBackground = settings.isIconBackground();

        String uri = settings.getDefaultIcon();
        if (iconUri == null || !iconUri.equals(uri)) {
            iconUri = uri;
            Drawable icon = null;
            if (!TextUtils.isEmpty(uri)) {
                icon = IconLoader.getInstance(getContext()).loadDrawable(Uri.parse(uri));
            }
            // An empty or unreadable icon falls back to the built-in one
            iconView.setImageDrawable(icon != null ? icon : ContextCompat.getDrawable(getContext(), R.drawable.ic_dot));
        }

        AccessibilityHelper tracker = AccessibilityHelper.getInstance(getContext());
        secondShown = settings.isSpreadPip() && !settings.isDoubleTapNone();
        // The picture shows the app the dot itself switches to, by tap or by double tap
        if (settings.isDefaultPreviousApp() || (!secondShown && settings.isDoubleTapPreviousApp())) {
            pipView.setImageDrawable(copyOf(tracker.getRecentApp(0)));
        } else {
            pipView.setImageDrawable(null);
        }
        if (secondShown) {
            // The second icon takes the double-tap action; switchTo skips the app a tap reaches
            AppItem second = null;
            if (settings.isDoubleTapPreviousApp()) {
                second = tracker.getRecentApp(settings.isDefaultPreviousApp() ? 1 : 0);
            } else if (settings.isDoubleTapRecentApps()) {
                second = ItemFactory.getRecentKey(getContext());
            } else if (settings.isDoubleTapBack()) {
                second = ItemFactory.getBackKey(getContext());
            } else if (settings.isDoubleTapHome()) {
                second = ItemFactory.getHomeKey(getContext());
            }
            secondView.setImageDrawable(copyOf(second));
        }
        doubleTapEnabled = !secondShown && !settings.isDoubleTapNone();
        gestureDetector.setOnDoubleTapListener(doubleTapEnabled ? gestureHandler : null);

        applySize();
        if (attached) {
            place(!settings.isFixedPosition());
            updateWindow();
        }
    }

    public void setAvoidKeyboard(boolean avoidKeyboard) {
        this.avoidKeyboard = avoidKeyboard;
        updateWindow();
    }

    /**
     * Arguments as DisplayUtils.DisplayListener reports them. The dot takes its own place again for
     * a new screen size (each orientation keeps one) and keeps clear of the keyboard.
     */
    public void onPositionChanged(boolean fullScreenChanged, boolean fullScreen, boolean keyboard, boolean uiVisible,
                                  int navigationGravity, int navigationSize, int statusBarSize) {
        keyboardShown = keyboard;
        Point size = DisplayUtils.getScreenSize();
        if (!size.equals(screenSize)) {
            restorePosition(size);
        } else {
            updateWindow();
        }
    }

    /**
     * While hiding, the dot is a thin strip at its edge, still touchable, drawn only when the
     * indicator is on.
     */
    public void setLowProfileMode(boolean lowProfile) {
        this.lowProfile = lowProfile;
        if (snapAnimator != null) {
            snapAnimator.end();
        }
        applySize();
        updateWindow();
    }

    /**
     * Snaps the dot to the nearer side edge and saves the place. A touch that already fired a swipe
     * action (consumed) first takes the dot back to where the touch began.
     */
    public void moveToEdge(Point screenSize, boolean consumed) {
        this.screenSize = screenSize;
        int fromX = params != null ? params.x : posX;
        if (consumed) {
            posX = downPosX;
            posY = downPosY;
            fromX = downPosX;
        }
        place(true);
        settings.setDotPosition(posX, posY);
        if (fromX != posX && attached) {
            snapFromX = fromX;
            snapAnimator = ValueAnimator.ofFloat(0f, 1f);
            snapAnimator.setDuration(SNAP_DURATION);
            snapAnimator.setInterpolator(new DecelerateInterpolator());
            snapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    updateWindow();
                }
            });
            snapAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    snapAnimator = null;
                    updateWindow();
                }
            });
            snapAnimator.start();
        } else {
            updateWindow();
        }
    }

    /**
     * Takes the saved place again (after a restore of the settings or a rotation).
     */
    public void restorePosition(Point screenSize) {
        this.screenSize = screenSize;
        posX = settings.getDotX();
        posY = settings.getDotY();
        place(!settings.isFixedPosition());
        updateWindow();
    }

    /**
     * percent 0 to 100 spans the smallest to the largest dot.
     */
    public void setViewSizePercent(int percent) {
        iconSize = toPx(percent);
        partial = settings.isPartialIcon();
        applySize();
        if (attached) {
            place(!settings.isFixedPosition());
            updateWindow();
        }
    }

    public void setViewAlphaPercent(int percent) {
        setAlpha(percent / 100f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getRawX() - downRawX;
        float dy = event.getRawY() - downRawY;
        long duration = event.getEventTime() - downTime;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (snapAnimator != null) {
                    snapAnimator.end();
                }
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downTime = event.getEventTime();
                downPosX = posX;
                downPosY = posY;
                dragBaseX = params != null ? params.x : posX;
                dragBaseY = params != null ? params.y : posY;
                dragging = false;
                longPressed = false;
                secondTouched = secondShown && !lowProfile && event.getY() >= secondView.getTop();
                if (listener != null) {
                    listener.onDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !longPressed && dx * dx + dy * dy > touchSlop * touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    if (!lowProfile && !settings.isFixedPosition()) {
                        posX = dragBaseX + Math.round(dx);
                        posY = dragBaseY + Math.round(dy);
                        place(false);
                        updateWindow();
                    }
                    if (listener != null) {
                        listener.onDrag(duration, dx, dy);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onUp(duration, dx, dy);
                }
                break;
        }
        // The window follows the finger, so the detector gets screen coordinates to see movement
        MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.setLocation(event.getRawX(), event.getRawY());
        gestureDetector.onTouchEvent(screenEvent);
        screenEvent.recycle();
        return true;
    }

    private int toPx(int percent) {
        return minSize + (maxSize - minSize) * percent / 100;
    }

    private int getDotHeight() {
        return secondShown ? iconSize * 2 + spacing : iconSize;
    }

    private boolean isOnRight() {
        return posX + iconSize / 2 > screenSize.x / 2;
    }

    /**
     * Keeps the place on the screen; snap puts it against the nearer side edge, a third past it
     * with the partial icon.
     */
    private void place(boolean snap) {
        int left = partial ? -iconSize / 3 : 0;
        int right = screenSize.x - iconSize - left;
        if (snap) {
            posX = isOnRight() ? right : left;
        } else {
            posX = Math.max(left, Math.min(posX, right));
        }
        posY = Math.max(0, Math.min(posY, screenSize.y - getDotHeight()));
    }

    /**
     * Sizes and shows the icons for the current size and hiding state.
     */
    private void applySize() {
        int padding = iconBackground ? iconSize / 6 : 0;
        placeChild(iconView, iconSize, 0, 0, padding);
        placeChild(pipView, iconSize / 2, iconSize / 2, iconSize / 2, 0);
        placeChild(secondView, iconSize, 0, iconSize + spacing, padding);
        iconView.setBackgroundResource(iconBackground ? R.drawable.dot_background : 0);
        secondView.setBackgroundResource(iconBackground ? R.drawable.dot_background : 0);

        iconView.setVisibility(lowProfile ? GONE : VISIBLE);
        pipView.setVisibility(!lowProfile && pipView.getDrawable() != null ? VISIBLE : GONE);
        secondView.setVisibility(!lowProfile && secondShown ? VISIBLE : GONE);
        indicatorView.setVisibility(lowProfile && settings.isIndicatorShownWhileHiding() ? VISIBLE : GONE);
    }

    private static void placeChild(ImageView view, int size, int left, int top, int padding) {
        LayoutParams lp = new LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = left;
        lp.topMargin = top;
        view.setLayoutParams(lp);
        view.setPadding(padding, padding, padding, padding);
    }

    /**
     * Puts the window where the dot shows now and tells SettingsManager its height.
     */
    private void updateWindow() {
        if (params == null) {
            return;
        }
        int width = lowProfile ? indicatorWidth : iconSize;
        int height = lowProfile ? iconSize : getDotHeight();
        int x;
        if (lowProfile) {
            x = isOnRight() ? screenSize.x - indicatorWidth : 0;
        } else if (snapAnimator != null) {
            x = Math.round(snapFromX + (posX - snapFromX) * snapAnimator.getAnimatedFraction());
        } else {
            x = posX;
        }
        int y = posY;
        if (avoidKeyboard && keyboardShown) {
            // The listener does not tell the keyboard's height: it is taken to cover the lower half
            int keyboardTop = screenSize.y / 2;
            if (y + height > keyboardTop) {
                y = Math.max(0, keyboardTop - height);
            }
        }
        params.x = x;
        params.y = y;
        params.width = width;
        params.height = height;
        settings.setDotHeight(height);
        if (attached) {
            windowManager.updateViewLayout(this, params);
        }
    }

    /**
     * A drawable of its own: the panels show the same items at other sizes.
     */
    private static Drawable copyOf(AppItem item) {
        if (item == null || item.icon == null) {
            return null;
        }
        Drawable.ConstantState state = item.icon.getConstantState();
        return state != null ? state.newDrawable().mutate() : item.icon;
    }
}
