/*
 * Owns three overlay windows and shows one at a time through the WindowManager: the small wheel
 * (mode 0), the column (mode 1) and the full-height bar (any other mode). Panels are created on
 * first use and kept between showings. Each mode has its own LayoutParams, which currentParams
 * picks from the current mode, so mode has to be set before a window is added or updated.
 * Positions follow the saved dot location and are corrected after the panel measures itself,
 * through a posted layout pass. start fills in the window type, flags and sizes that showMode
 * relies on, and stop hides and removes everything.
 */
package com.garnelin.easyswitch.ui.floating;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.util.DisplayUtils;

public class FloatingWindowController implements FloatingPanel.ActionListener, View.OnTouchListener {
    private Context context;
    private WindowManager windowManager;
    private FloatingPanel smallPanel, columnPanel, barPanel, currentPanel;
    private WindowManager.LayoutParams smallParams = null, columnParams = null, barParams = null;
    private boolean active = false;
    private int smallWidth = 0, smallHeight = 0, columnWidth = 0, columnHeight = 0;
    private int mode = 0;
    private boolean lowProfile = false;
    private SettingsManager settings;
    /**
     * The shorter screen side is read once from the default display during construction. The bar
     * uses it as its width, and it is not refreshed on rotation.
     */
    private final int shortSide;

    public FloatingWindowController(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;
        barParams = new WindowManager.LayoutParams();
        smallParams = new WindowManager.LayoutParams();
        columnParams = new WindowManager.LayoutParams();
        settings = SettingsManager.getInstance(this.context);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        shortSide = Math.min(size.x, size.y);
    }

    /**
     * 初始化布局参数
     */
    public void initLayoutParams() {
        initSmallParams();
        initColumnParams();
        initBarParams();
    }

    /**
     * Prepares the window params of the three panels; called when the overlay starts.
     */
    public void start() {
        initLayoutParams();
    }

    /**
     * Drops pending tasks, hides the shown panel and releases the panels; called when the overlay
     * stops.
     */
    public void stop() {
        // Clears the posted layout and hide tasks before the panels go away.
        handler.removeCallbacksAndMessages(null);
        hidePanel(true);
        dismiss();
    }

    /**
     * 销毁面板
     */
    public void dismiss() {
        // Resets the state as well as the panels, so the next showMode starts outside low profile
        // and creates each panel anew.
        lowProfile = false;
        active = false;
        currentPanel = null;
        if (smallPanel != null) {
            // Removes the panel only when it still has a parent, since WindowManager.removeView
            // throws for a view that is not attached.
            if (smallPanel.getParent() != null) windowManager.removeView(smallPanel);
            smallPanel = null;
        }
        if (columnPanel != null) {
            if (columnPanel.getParent() != null) windowManager.removeView(columnPanel);
            columnPanel = null;
        }
        if (barPanel != null) {
            if (barPanel.getParent() != null) windowManager.removeView(barPanel);
            barPanel = null;
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
            }
        }
    };
    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hidePanel(false);
        }
    };

    /**
     * Runs after the panel has been laid out. When the measured size differs from the cached one,
     * the position is recomputed with the real size and pushed to the window. When the size
     * matches but is still zero, the panel has not been measured yet, so the task posts itself
     * again.
     */
    private Runnable layoutTask = new Runnable() {
        @Override
        public void run() {
            if (smallPanel != null) {
                if (smallPanel.getHeight() != smallHeight || smallPanel.getWidth() != smallWidth) {
                    updateSmallPosition();
                    if (smallPanel.getParent() != null) {
                        windowManager.updateViewLayout(smallPanel, currentParams());
                    }
                } else if (smallHeight == 0 || smallWidth == 0) {
                    handler.removeCallbacks(layoutTask);
                    handler.postDelayed(layoutTask, 0);
                }
            }
            if (columnPanel != null) {
                if (columnPanel.getHeight() != columnHeight || columnPanel.getWidth() != columnWidth) {
                    updateColumnPosition();
                    if (columnPanel.getParent() != null) {
                        windowManager.updateViewLayout(columnPanel, currentParams());
                    }
                } else if (columnHeight == 0 || columnWidth == 0) {
                    handler.removeCallbacks(layoutTask);
                    handler.postDelayed(layoutTask, 0);
                }
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public void showMode(final int mode) {
        handler.removeCallbacks(hideTask);
        // Showing the mode that is already active does nothing beyond cancelling a pending hide. A
        // different mode first hides the shown panel, so only one window stays attached.
        if (!active || this.mode != mode) {
            if (active && this.mode != mode) {
                hidePanel(true);
            }
            this.mode = mode;
            active = true;
            if (this.mode == 0) {
                if (smallPanel == null) {
                    smallPanel = SmallPanel.create(context.getApplicationContext());
                    smallPanel.setOnActionListener(this);
                    smallPanel.setOnTouchListener(this);
                    smallPanel.setLowProfileMode(this.lowProfile);
                }
                // The first placement uses the cached size, which is zero on first use. layoutTask
                // corrects the position once the real size is known.
                updateSmallPosition();
                handler.postDelayed(layoutTask, 0);
                currentPanel = smallPanel;
            } else if (this.mode == 1) {
                if (columnPanel == null) {
                    columnPanel = MediumPanelView.create(context.getApplicationContext());
                    columnPanel.setOnActionListener(this);
                    columnPanel.setOnTouchListener(this);
                    columnPanel.setLowProfileMode(this.lowProfile);
                }
                updateColumnPosition();
                handler.postDelayed(layoutTask, 0);
                currentPanel = columnPanel;
            } else {
                if (barPanel == null) {
                    barPanel = LargePanelView.create(context.getApplicationContext());
                    barPanel.setOnActionListener(this);
                    barPanel.setOnTouchListener(this);
                    barPanel.setLowProfileMode(this.lowProfile);
                }
                // The bar's position does not depend on its measured size, so no layout pass is
                // posted.
                updateBarPosition();
                currentPanel = barPanel;
            }

            // onPanelShown runs before addView, and so before onAttachedToWindow. A panel that is
            // already attached only gets its params refreshed.
            if (currentPanel.getParent() == null) {
                currentPanel.onPanelShown();
                windowManager.addView(currentPanel, currentParams());
            } else {
                windowManager.updateViewLayout(currentPanel, currentParams());
            }
        }
    }

    public void hidePanel(boolean instantly) {
        // The panel objects are kept, so the next showMode reuses them; only the window is
        // removed.
        active = false;
        if (currentPanel != null && currentPanel.getParent() != null) {
            windowManager.removeView(currentPanel);
            currentPanel.onPanelHidden();
        }
        currentPanel = null;
    }

    private void initSmallParams() {
        smallParams.type = DisplayUtils.getWindowType();
        smallParams.format = PixelFormat.TRANSLUCENT;
        // NOT_TOUCH_MODAL lets touches outside the panel reach the windows below.
        // WATCH_OUTSIDE_TOUCH delivers an ACTION_OUTSIDE event for those touches, which onTouch
        // uses to hide the panel.
        smallParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        smallParams.gravity = Gravity.TOP | Gravity.LEFT;
        smallParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        smallParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        updateSmallPosition();
    }

    public void updateSmallPosition() {
        if (smallPanel != null) {
            smallWidth = smallPanel.getWidth();
            smallHeight = smallPanel.getHeight();
        }
        // The dot's vertical centre is dotY plus half of dotHeight. That point decides whether the
        // panel sits at the top, centred on the dot, or at the bottom. A centred wheel is twice as
        // tall as a corner one, so half its height is the wheel size, whatever shape was measured.
        PanelPosition direction = PanelPosition.fromPosition(settings.getDotX(), settings.getDotY() + settings.getDotHeight() / 2,
                DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight(), context.getResources().getDimensionPixelSize(R.dimen.cycle_view_size));

        // The panel hugs the screen edge nearer the dot. On a 1080 px wide screen with the dot at
        // x 900, the dot is past 540, so x is 1080 minus the panel width.
        if (settings.getDotX() > DisplayUtils.getScreenWidth() / 2) {
            smallParams.x = DisplayUtils.getScreenWidth() - smallWidth;
        } else {
            smallParams.x = 0;
        }

        if (direction.isTop()) {
            smallParams.y = 0;
        } else if (direction.isCenter()) {
            // Centres the panel on the dot: a dot at y 800 with height 100 and a 400 px panel
            // gives 800 + 50 - 200 = 650.
            smallParams.y = settings.getDotY() + settings.getDotHeight() / 2 - smallHeight / 2;
        } else {
            smallParams.y = DisplayUtils.getScreenHeight() - smallHeight;
        }
        
        // Only ROTATION_0 gets the status bar offset; other rotations keep y as computed.
        if (DisplayUtils.getOrientation() == Surface.ROTATION_0) {
            smallParams.y += DisplayUtils.getStatusBarHeight();
        }
        if (smallPanel != null) {
            smallPanel.setPanelDirection(direction);
        }
    }

    private void initColumnParams() {
        columnParams.type = DisplayUtils.getWindowType();
        columnParams.format = PixelFormat.TRANSLUCENT;
        columnParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        columnParams.gravity = Gravity.TOP | Gravity.LEFT;
        columnParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        columnParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        updateColumnPosition();
    }

    public void updateColumnPosition() {
        // isTop stays true, meaning the column opens downward from the dot, unless the column has
        // to be moved up below.
        boolean isTop = true, isLeft = false;
        if (columnPanel != null) {
            columnWidth = columnPanel.getWidth();
            columnHeight = columnPanel.getHeight();
        }
        if (settings.getDotX() > DisplayUtils.getScreenWidth() / 2) {
            columnParams.x = DisplayUtils.getScreenWidth() - columnWidth;
            isLeft = false;
        } else {
            columnParams.x = 0;
            isLeft = true;
        }
        // In low profile the column's top is aligned with the dot's top. Otherwise its first item
        // is centred on the dot's vertical centre.
        if (this.lowProfile) {
            columnParams.y = settings.getDotY();
        } else {
            columnParams.y = settings.getDotY() + settings.getDotHeight() / 2 - MediumPanelView.getItemHeight(context) / 2;
        }
        if (DisplayUtils.getOrientation() == Surface.ROTATION_0) {
            columnParams.y += DisplayUtils.getStatusBarHeight();
        }

        // When the column would run past the screen bottom, it is moved up so that its last item
        // lines up with the dot instead. Example in ROTATION_0, where the added rotation value is
        // 0: item height 120, column height 600, y 1500 and screen height 1920. The sum 2100
        // exceeds 1920, so y becomes 1500 - 480 = 1020 and the panel opens upward.
        if (columnParams.y + columnHeight + DisplayUtils.getOrientation() > DisplayUtils.getScreenHeight()) {
            int y = 0;
            if (this.lowProfile) {
                y = columnParams.y - (columnHeight - settings.getDotHeight());
            } else {
                y = columnParams.y - (columnHeight - MediumPanelView.getItemHeight(context));
            }
            // The move is dropped when it would put the column above the screen top, and the
            // column keeps opening downward.
            if (y >= 0) {
                columnParams.y = y;
                isTop = false;
            }
        }
        if (columnPanel != null) {
            columnPanel.setPanelDirection(PanelPosition.fromFlags(isLeft, isTop));
        }
    }

    private void initBarParams() {
        barParams.type = DisplayUtils.getWindowType();
        barParams.format = PixelFormat.TRANSLUCENT;
        barParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        barParams.gravity = Gravity.TOP | Gravity.LEFT;
        barParams.width = shortSide;
        barParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        updateBarPosition();
    }

    public void updateBarPosition() {
        // Centres the bar horizontally. On a 1920 × 1080 landscape screen, x is (1920 - 1080) / 2
        // = 420. In portrait, where the width is the short side, x is 0.
        barParams.x = (DisplayUtils.getScreenWidth() - shortSide) / 2;
        barParams.y = 0;
        if (barPanel != null) {
            // The bar's direction is derived from the dot with a size argument of 0, unlike the
            // small panel.
            barPanel.setPanelDirection(PanelPosition.fromPosition(settings.getDotX(), settings.getDotY() + settings.getDotHeight() / 2,
                    DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight(), 0));
        }
    }

    private WindowManager.LayoutParams currentParams() {
        // Mode 0 picks the small params, 1 the column params and every other value the bar params,
        // matching the panel choice in showMode.
        return mode == 0 ? smallParams : mode == 1 ? columnParams : barParams;
    }

    public int getMode() {
        return mode;
    }

    public boolean isActive() {
        return active;
    }

    public void updatePanelLayout(boolean fullScreenChanged, boolean fullScreen, boolean keyboard,
                                  boolean uiVisible, int navigationGravity, int navigationSize, int statusBarSize) {
        // Positions are recomputed only when keyboard is true; the other flags go to the attached
        // panel.
        if (keyboard) {
            updateSmallPosition();
            updateColumnPosition();
            updateBarPosition();

            if (currentPanel != null && currentPanel.getParent() != null) {
                currentPanel.updateLayoutState(uiVisible, fullScreen, navigationGravity, navigationSize, statusBarSize);
                windowManager.updateViewLayout(currentPanel, currentParams());
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH, so a tap anywhere off the
        // panel hides it. All other touches are left to the panel.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            hidePanel(false);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onAction(int action) {
        // Action 2, sent by item clicks and the back key, hides the panel. Action 3 cancels a
        // pending hide, and other values are ignored.
        if (action == 2) {
            hidePanel(false);
        } else if (action == 3) {
            handler.removeCallbacks(hideTask);
        }
    }

    public void setLowProfile(boolean enabled) {
        // Stored so that panels created later start in the same mode; panels that already exist
        // are updated at once.
        this.lowProfile = enabled;
        if (smallPanel != null) {
            smallPanel.setLowProfileMode(enabled);
        }
        if (columnPanel != null) {
            columnPanel.setLowProfileMode(enabled);
        }
        if (barPanel != null) {
            barPanel.setLowProfileMode(enabled);
        }
    }

    /**
     * With setNull true, the references are dropped without removing any window, so the next
     * showMode builds fresh panels. With false, each existing panel reloads its theme and
     * background.
     */
    public void releasePanels(boolean setNull) {
        if (smallPanel != null) {
            if (setNull) {
                smallPanel = null;
            } else {
                smallPanel.applyTheme();
            }
        }
        if (columnPanel != null) {
            if (setNull) {
                columnPanel = null;
            } else {
                columnPanel.applyTheme();
            }
        }
        if (barPanel != null) {
            if (setNull) {
                barPanel = null;
            } else {
                barPanel.applyTheme();
            }
        }
    }
}
