/*
 * Fills a grid of favorite-app cells each time it is attached, putting items at their stored slots
 * or in the first free ones, and lets the user rearrange cells by dragging while in edit mode.
 * Attaching reads favorites from AccessibilityHelper and decides whether columns are mirrored.
 * toDisplayIndex and toSlotIndex then convert between stored slot numbers and child indexes using
 * that same flag. Edit mode starts only through enterEditMode, after which a touch-down starts a
 * drag and the drag listener swaps children. exitEditMode, which also runs on detach, writes
 * changed slots back through SettingsManager.
 */
package com.garnelin.easyswitch.ui.floating;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.item.AppItem;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.activity.FavoriteAppsActivity;
import com.garnelin.easyswitch.util.DisplayUtils;
import com.garnelin.easyswitch.util.Feedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteAppsView extends GridLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * True only between enterEditMode and exitEditMode; it gates startDrag, the touch-down
     * shortcut in dispatchTouchEvent and the save in exitEditMode.
     */
    private boolean editing;
    /**
     * Set on each attach and read by both index conversions, so slots saved in exitEditMode use
     * the same mapping that filled the grid.
     */
    private boolean mirrored;

    private SettingsManager settings;
    private AccessibilityHelper favoriteApps;

    public FavoriteAppsView(Context context) {
        this(context, null, 0);
    }

    public FavoriteAppsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavoriteAppsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the IDE preview, settings and favoriteApps stay null. Any code that reads them must
        // check isInEditMode first.
        if(isInEditMode()) {
            // do nothing when in IDE edit mode
            return;
        }

        settings = SettingsManager.getInstance(getContext());

        // get instance of AccessibilityHelper
        favoriteApps = AccessibilityHelper.getInstance(getContext());

        editing = false;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // register drag listener
        setOnDragListener(new FavoriteDragListener());

        // register click listener and long click listener
        int count = getChildCount();
        for(int i = 0; i < count; ++i) {
            // Every child must be a PanelItemView, since this cast throws a ClassCastException
            // otherwise.
            PanelItemView item = (PanelItemView)getChildAt(i);
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(isInEditMode()) {
            return;
        }

        // mirror the item order when the dot sits near the right edge
        mirrored = settings.isPanelOrderByDotPos() && settings.getDotX() > DisplayUtils.getScreenWidth() * 3 / 4;

        // Collects the cells in slot order; cells taken by positioned items are removed below,
        // leaving the pool that auto-positioned items fill from slot 0 up.
        ArrayList<PanelItemView> children = new ArrayList<PanelItemView>();
        int count = getChildCount();
        for(int i = 0; i < count; ++i) {
            PanelItemView view = (PanelItemView)getChildAt(toDisplayIndex(i));
            children.add(view);
        }

        int firstPos = 6;

        // find first position
        for(int i = 0; i < 40; ++i) {
            AppItem item = favoriteApps.getFavoriteApp(i);
            if(item != null && item.position != -1) {
                firstPos = Math.min(firstPos, item.position);
            }
        }

        // shift stored positions back by 6 when none of them is below 6
        int offset = firstPos >= 6 ? -6 : 0;

        List<AppItem> itemsWithoutPos = new ArrayList<AppItem>();

        // fill items with specified position first
        for(int i = 0; i < 40; ++i) {
            AppItem item = favoriteApps.getFavoriteApp(i);
            if(item != null && item.isDisplayable()) {
                // Items with no position, or a position of 39 or more, join the auto-positioned
                // list in favorite-index order.
                if(item.position != -1 && item.position < 39) {
                    int pos = (item.position + offset);
                    PanelItemView viewToFill = (PanelItemView)getChildAt(toDisplayIndex(pos));
                    // If two items share a position, the later favorite overwrites the earlier
                    // one's icon, label and tag in the same cell, and the earlier item is not
                    // shown; removing an already removed view changes nothing.
                    children.remove(viewToFill);

                    viewToFill.setVisibility(View.VISIBLE);
                    viewToFill.setIcon(item.icon);
                    viewToFill.setText(item.label);
                    viewToFill.setTag(item);
                }
                else {
                    itemsWithoutPos.add(item);
                }
            }
        }

        // fill items which need to auto-position
        for(PanelItemView view : children) {
            boolean hasItem = false;
            if(itemsWithoutPos.size() > 0) {
                AppItem item = itemsWithoutPos.remove(0);
                if(item != null && item.isDisplayable()) {
                    view.setVisibility(View.VISIBLE);
                    view.setIcon(item.icon);
                    view.setText(item.label);
                    view.setTag(item);

                    hasItem = true;
                }
            }
            if(!hasItem) {
                view.setIcon(null);
                view.setText(null);
                view.setTag(null);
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

        // exit edit mode every time out of screen
        exitEditMode();
    }

    /**
     * Shows every cell, including empty ones hidden by the trailing pass, so any slot can be a
     * drag target; calls made while already editing do nothing.
     */
    public void enterEditMode() {
        if(!editing) {
            editing = true;

            int count = getChildCount();

            for(int i = 0; i < count; ++i) {
                PanelItemView view = (PanelItemView)getChildAt(i);
                view.setBackgroundResource(R.drawable.griditem_dragging_bg);
                view.setVisibility(View.VISIBLE);
            }

            notifyHost(3);
        }
    }

    public void exitEditMode() {
        // Collects only items whose slot changed, keyed by getFlatKey, so an edit session with no
        // moves queues no settings update.
        Map<String, Integer> positions = new HashMap<String, Integer>();

        if(editing) {
            // flag quit editing
            editing = false;

            // update favorite order
            int count = getChildCount();
            for(int i = 0; i < count; ++i) {
                // Child order reflects the swaps made while dragging, and toSlotIndex turns it
                // back into a stored slot; when mirrored, child 8 is slot 4 - 8 % 5 + 8 / 5 * 5 =
                // 4 - 3 + 5 = 6.
                int index = toSlotIndex(i);
                View view = getChildAt(i);
                AppItem item  = (AppItem)view.getTag();
                if(item == null || !item.isDisplayable()) {
                    continue;
                }
                if(item.position != index) {
                    // The AppItem object is updated in place as well as being recorded for the
                    // settings update.
                    item.position = index;

                    positions.put(item.getFlatKey(), index);
                }
            }

            if(!positions.isEmpty()) {
                settings.queueFavoriteOrderUpdate(positions);
            }

            // hide child background
            for(int i = 0; i < count; ++i) {
                PanelItemView view = (PanelItemView)getChildAt(i);
                view.setBackgroundDrawable(null);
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
    }

    // mirrors the column inside each row of five
    private int toDisplayIndex(int slot) {
        // Keeps the row and reverses the column; applying it twice returns the start value, which
        // is why toSlotIndex can use the same formula. Slot 6 (row 1, column 1) maps to child 8
        // (row 1, column 3).
        return mirrored ? 4 - slot % 5 + slot / 5 * 5 : slot;
    }

    private int toSlotIndex(int displayIndex) {
        return mirrored ? 4 - displayIndex % 5 + displayIndex / 5 * 5 : displayIndex;
    }

    private int indexOfView(View view) {
        int count = getChildCount();
        for(int i = 0; i < count; ++i) {
            if(getChildAt(i) == view) {
                return i;
            }
        }
        return -1;
    }

    private int childIndexAt(float x, float y) {
        // Cell width and height come from integer division of the grid size by the column and row
        // counts: 500 by 300 pixels with 5 columns and 3 rows gives 100-pixel cells, so (250, 150)
        // is column 2, row 1, index 7. Indexes past the last child are clamped to the last child.
        int index = (int)(x / (getWidth() / getColumnCount()));
        int row = (int) Math.floor(y / (getHeight() / getRowCount()));
        index += row * getColumnCount();
        if(index >= getChildCount()) {
            index = getChildCount() - 1;
        }
        return index;
    }

    @Override
    public void onClick(View v) {
        // A null tag marks an empty cell, which opens FavoriteAppsActivity instead of launching an
        // app; both paths then notify the host with 2.
        AppItem app = (AppItem)v.getTag();
        if(app != null) {
            Feedback.vibrate(getContext());
            favoriteApps.launchItem(app);
        }
        else {
            // start FavoriteAppsActivity
            AccessibilityHelper.startComponent(getContext(), new ComponentName(getContext(), FavoriteAppsActivity.class));
        }
        notifyHost(2);
    }

    private void startDrag(View view) {
        if(editing && view != null) {
            // The dragged view itself is passed as local state, which is how FavoriteDragListener
            // identifies the cell being moved; the clip data carries nothing.
            ClipData data = ClipData.newPlainText("", "");
            DragShadowBuilder builder = new DragShadowBuilder(view);
            view.startDrag(data, builder, view, 0);
            // INVISIBLE keeps the cell's space in the grid while the shadow follows the finger; a
            // drop or a failed drag end makes it visible again.
            view.setVisibility(View.INVISIBLE);
        }
    }

    private FloatingPanel findPanelHost(View view) {
        // Walks up the parent chain recursively and returns the nearest FloatingPanel ancestor, or
        // null once the chain ends without one.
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
        // The back key is enabled on every long press, but the drag starts only if edit mode is
        // already on; returning true keeps the press from also firing onClick.
        FloatingPanel host = findPanelHost(this);
        if(host != null) {
            host.enableBackKey();
        }

        startDrag(v);

        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = true;
        // While editing, a touch-down is consumed here and never reaches the children, so it
        // starts a drag of the cell under the finger instead of a click; every other event is
        // dispatched normally.
        if(event.getAction() == MotionEvent.ACTION_DOWN && editing) {
            startDrag(getChildAt(childIndexAt(event.getX(), event.getY())));
        }
        else {
            result = super.dispatchTouchEvent(event);
        }
        return result;
    }

    class FavoriteDragListener implements OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            // The local state is the view passed to startDrag; drags without local state are
            // ignored, and a view that is not a child of this grid is only logged.
            View view = (View)event.getLocalState();
            if(view != null) {
                switch(event.getAction()) {
                case DragEvent.ACTION_DRAG_LOCATION:
                    if(view != v) {
                        // A non-negative index means the dragged view is a child of this grid, so
                        // the two cells can be swapped.
                        int indexOfView = indexOfView(view);
                        if(indexOfView >= 0) {
                            // reorder children view
                            int indexOfChild = childIndexAt(event.getX(), event.getY());
                            View viewOfChild = getChildAt(indexOfChild);
                            if(view != viewOfChild && view != null && viewOfChild != null) {
                                // Both views are removed and re-added at the lower index first, so
                                // each addView targets an index that exists; dragging child 7 over
                                // child 2 puts the dragged view at 2 and the other view at 7.
                                removeView(view);
                                removeView(viewOfChild);
                                if(indexOfChild < indexOfView) {
                                    addView(view, indexOfChild);
                                    addView(viewOfChild, indexOfView);
                                }
                                else {
                                    addView(viewOfChild, indexOfView);
                                    addView(view, indexOfChild);
                                }
                            }
                        }
                        else {
                            // receive an item sent from recent apps view
                            Object tag = view.getTag();
                            if(tag != null && tag instanceof AppItem) {
                                AppItem app = (AppItem)tag;
                                Log.d("FavoriteAppsView", "receive a recent app " + app.toString());
                            }
                        }
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    view.setVisibility(View.VISIBLE);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    if(!event.getResult()) {
                        view.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
            // Returning true for every event keeps this listener receiving drag events for the
            // whole drag.
            return true;
        }
    }
}
