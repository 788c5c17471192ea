/*
 * Fills a grid of recent-app cells on each attach, placing recent app i from AccessibilityHelper
 * in slot i and mirroring columns under the same dot-position rule as the favorites grid. Tapping
 * a filled cell launches the app and notifies the host with 2. A long press opens the app's
 * details page only when the setting allows it. Cells are not reordered here; the drag listener
 * only makes the dragged view visible again when a drag ends. In the IDE preview every cell shows
 * a placeholder all-apps item instead.
 */
package com.garnelin.easyswitch.ui.floating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.item.AppItem;
import com.garnelin.easyswitch.item.ItemFactory;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.util.DisplayUtils;
import com.garnelin.easyswitch.util.Feedback;

public class RecentAppsView extends GridLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * touching is cleared, and the down coordinates are recorded, on each touch-down in
     * dispatchTouchEvent.
     */
    private boolean touching;
    float downX, downY, downRawY;

    private boolean mirrored;

    private SettingsManager settings;
    private AccessibilityHelper recentApps;

    private int iconSize;

    public RecentAppsView(Context context) {
        this(context, null, 0);
    }

    public RecentAppsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentAppsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if(isInEditMode()) {
            // do nothing when in IDE edit mode
            return;
        }

        settings = SettingsManager.getInstance(getContext());

        // get instance of AccessibilityHelper
        recentApps = AccessibilityHelper.getInstance(getContext());

        // Converts 20 dp into pixels once for this device's density.
        iconSize = DisplayUtils.dpToPx(getContext(), 20f);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // register drag listener
        setOnDragListener(new RecentDragListener());

        // register click listener and long click listener
        int count = getChildCount();
        for(int i = 0; i < count; ++i) {
            PanelItemView item = (PanelItemView)getChildAt(i);
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // In the IDE preview settings is null, so mirrored stays false and slots map straight to
        // children.
        if(!isInEditMode()) {
            // reorder recent apps by the bubble position
            mirrored = settings.isPanelOrderByDotPos() && settings.getDotX() > DisplayUtils.getScreenWidth() * 3 / 4;
        }

        int count = getChildCount();
        for(int i = 0; i < count; ++i) {
            PanelItemView view = (PanelItemView)getChildAt(toDisplayIndex(i));
            // Preview cells get the launcher icon, the all-apps label and an all-apps item, so the
            // layout can be seen without real data.
            if(isInEditMode()) {
                view.setVisibility(View.VISIBLE);
                view.setIcon(getResources().getDrawable(R.mipmap.ic_launcher));
                view.setText(getResources().getString(R.string.all_apps));
                view.setTag(ItemFactory.createAllAppsItem(getContext()));
            }
            else {
                // A null or non-displayable entry leaves the cell cleared but keeps its current
                // visibility until the trailing pass below.
                AppItem item = recentApps.getRecentApp(i);
                if(item != null && item.isDisplayable()) {
                    view.setVisibility(View.VISIBLE);
                    view.setIcon(item.icon);
                    view.setText(item.label);
                    view.setTag(item);
                }
                else {
                    view.setIcon(null);
                    view.setText(null);
                    view.setTag(null);
                }
            }
        }

        // hide trailing empty items after the first row
        for(int i = count - 1; i >= 5; --i) {
            PanelItemView view = (PanelItemView)getChildAt(i);
            if(view.getTag() != null) {
                break;
            }
            view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // onExitEdit has an empty body, so this call adds nothing beyond the superclass detach.
        onExitEdit();
    }

    public void onEnterEdit() {
    }

    public void onExitEdit() {
    }

    // mirrors the column inside each row of five
    private int toDisplayIndex(int slot) {
        // Same mirroring as the favorites grid: when mirrored, slot 6 maps to child 8.
        return mirrored ? 4 - slot % 5 + slot / 5 * 5 : slot;
    }

    @Override
    public void onClick(View v) {
        AppItem app = (AppItem)v.getTag();
        // Empty cells ignore taps, and the host is notified only when an app was launched.
        if(app != null) {
            Feedback.vibrate(getContext());

            recentApps.launchItem(app);

            notifyHost(2);
        }
    }

    private FloatingPanel findPanelHost(View view) {
        View parent = (View)view.getParent();
        if(parent != null) {
            if(parent instanceof FloatingPanel) {
                return (FloatingPanel)parent;
            }
            return findPanelHost(parent);
        }
        return null;
    }

    private void notifyHost(int action) {
        FloatingPanel host = findPanelHost(this);
        if(host != null) {
            host.notifyAction(action);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true even when the setting is off or the cell is empty, so a long press never
        // falls through to onClick.
        if(settings.isLongPressPanelItem()) {
            AppItem app = (AppItem)v.getTag();
            if(app != null) {
                AccessibilityHelper.openPackageDetails(getContext(), app.packageName);

                notifyHost(2);
            }
        }

        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Records where each touch began and clears touching, then passes every event on
        // unchanged, so children still get their clicks and long presses.
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touching = false;
            downRawY = event.getRawY();
            downX = event.getX();
            downY = event.getY();
            break;
        case MotionEvent.ACTION_UP:
            touching = false;
            break;
        }
        return super.dispatchTouchEvent(event);
    }

    class RecentDragListener implements OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            // The local state is the dragged view; a drop here, or a drag that ends without
            // success, makes it visible again, undoing the INVISIBLE set by
            // FavoriteAppsView.startDrag.
            View view = (View)event.getLocalState();
            switch(event.getAction()) {
            case DragEvent.ACTION_DROP:
                view.setVisibility(View.VISIBLE);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                if(!event.getResult()) {
                    view.setVisibility(View.VISIBLE);
                }
                break;
            }
            // Returning true keeps this grid receiving events for the whole drag, so it can take
            // drops.
            return true;
        }
    }
}
