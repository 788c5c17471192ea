/*
 * Wheel panel that fills a CycleView each time it attaches, with up to three pinned favourites
 * followed by up to eight recent apps, then reveals the wheel after a delay. The wheel's corner
 * comes from the direction the controller sets before adding the window. A click launches the app
 * behind the slot, or opens the favourites screen for an empty slot. It then sends action 2 so the
 * controller hides the panel.
 */
package com.garnelin.easyswitch.ui.floating;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.item.AppItem;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.activity.FavoriteAppsActivity;
import com.garnelin.easyswitch.util.Feedback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 小型滚轮面板视图
 */
public class SmallPanel extends FloatingPanel implements CycleView.ItemListener {
    private Handler handler = new Handler();
    private Runnable revealTask = new Runnable() {
        @Override
        public void run() {
            cycleView.reveal(true);
        }
    };

    private AccessibilityHelper appManager;

    private CycleView cycleView;
    private SettingsManager settings;

    public SmallPanel(Context context) {
        this(context, null, 0);
    }

    public SmallPanel(Context context, AttributeSet attrs, int defStyle) {
        // The themed context is used both for super and for inflation, so the inflated views pick
        // up the panel style chosen from the background setting.
        super(wrapWithTheme(context), attrs, defStyle);
        appManager = AccessibilityHelper.getInstance(getContext());
        settings = SettingsManager.getInstance(getContext());

        inflate(wrapWithTheme(context), R.layout.small_panel_view, this);
        cycleView = (CycleView) findViewById(R.id.panel_view);
    }

    public static SmallPanel create(Context context) {
        return new SmallPanel(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // panelDirection comes from the controller's updateSmallPosition, which runs before
        // addView.
        cycleView.setCorner(panelDirection);

        int initialPos = 0;
        List<AppItem> appItemList = new ArrayList<AppItem>();
        // Skips the first one or two recent entries when the tap and the double tap switch to the
        // previous app. With both on, recents start at getRecentApp(2).
        if (settings.isDefaultPreviousApp()) initialPos++;
        if (settings.isDoubleTapPreviousApp()) initialPos++;

        Set<String> pinnedKeys = new HashSet<String>();
        // Favourites that are missing or not displayable leave no gap. The keys of shown
        // favourites are remembered so the same app is not shown again among the recents.
        int pinnedN = 3;
        for (int i = 0; i < pinnedN; i++) {
            AppItem item = appManager.getFavoriteApp(i);
            if (item != null && item.isDisplayable()) {
                appItemList.add(item);
                pinnedKeys.add(item.getFlatKey());
            }
        }
        int cycleN = 8;
        for (int i = 0; i < cycleN; i++) {
            // Eight recent slots are read, starting after the skipped ones. Entries that are
            // already pinned or not displayable are dropped without reading further, so the wheel
            // can hold fewer than eleven items.
            AppItem item = appManager.getRecentApp(i + initialPos);
            if (item != null && item.isDisplayable() && !pinnedKeys.contains(item.getFlatKey())) {
                appItemList.add(item);
            }
        }
        cycleView.setItems(appItemList);
        cycleView.setOnItemClickListener(this);
        cycleView.setCurrentPosition(0);

        // Plays the wheel in after a short delay
        handler.postDelayed(revealTask, 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the delayed reveal from touching the wheel after the panel has left the window.
        handler.removeCallbacks(revealTask);
    }

    /**
     * 应用主题背景
     */
    @Override
    protected void applyBackground(Drawable bg, int alpha) {
        cycleView.setBackground(bg, alpha);
    }
    
    @Override
    public void enableBackKey() {
        super.enableBackKey();
        // 小面板不做特殊处理
    }
    
    @Override
    public void disableBackKey() {
        super.disableBackKey();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Each slot carries its AppItem as the view tag; a null tag marks an empty slot.
        AppItem item = (AppItem) view.getTag();
        if (item != null) {
            Feedback.vibrate(getContext());
            appManager.launchItem(item);
        } else {
            // empty slot — open favorites picker
            AccessibilityHelper.startComponent(getContext(),
                    new ComponentName(getContext(), FavoriteAppsActivity.class));
        }
        // Sent in both branches, so the panel closes after launching an app or opening the picker.
        notifyAction(2);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // With the option off, a long press does nothing and the panel stays open. With it on, an
        // uninstall request is started and the panel closes, even if the slot was empty.
        if (settings.isLongPressPanelItem()) {
            AppItem item = (AppItem) view.getTag();
            if (item != null) {
                AccessibilityHelper.requestUninstall(getContext(), item.packageName);
            }
            notifyAction(2);
        }
    }
}
