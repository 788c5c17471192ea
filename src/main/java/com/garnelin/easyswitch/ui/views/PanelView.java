/*
 * A 30-slot button grid, six per row, that places AppItems into slots according to a layout mode,
 * animates them in and reports clicks, long presses and Back to an ActionListener, with a
 * drag-based edit mode. setItems fills every slot through placeItem, which maps logical positions
 * to grid slots with remapIndex, and animateItem. A long press enters edit mode, later touch-downs
 * start drags, and commitEdit reads the grid children back through remapIndexForDirection to
 * report changed positions of pinned apps. lockedButtons, refilled by each setItems in overlay
 * mode, holds first-row buttons that never get the edit background or start a drag.
 */
package com.garnelin.easyswitch.ui.views;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.GridLayout;
import android.widget.ImageButton;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.core.AppItem;
import com.garnelin.easyswitch.core.DisplayUtils;
import com.garnelin.easyswitch.preferences.AppPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PanelView extends GridLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * One ID per slot in child order; the length sets BUTTON_COUNT to 30, and every index formula
     * below assumes six columns.
     */
    private static final int[] buttonIds = new int[]{
            R.id.button0,
            R.id.button1,
            R.id.button2,
            R.id.button3,
            R.id.button4,
            R.id.button5,
            R.id.button6,
            R.id.button7,
            R.id.button8,
            R.id.button9,
            R.id.button10,
            R.id.button11,
            R.id.button12,
            R.id.button13,
            R.id.button14,
            R.id.button15,
            R.id.button16,
            R.id.button17,
            R.id.button18,
            R.id.button19,
            R.id.button20,
            R.id.button21,
            R.id.button22,
            R.id.button23,
            R.id.button24,
            R.id.button25,
            R.id.button26,
            R.id.button27,
            R.id.button28,
            R.id.button29
    };

    public static final int BUTTON_COUNT = buttonIds.length;

    /**
     * 24 is the first logical index of the last row, and there are 30/6 = 5 rows.
     */
    public static final int LAST_ROW_START = BUTTON_COUNT - 6;
    public static final int ROW_COUNT = BUTTON_COUNT/6;

    /**
     * Shared by all instances; 0 means the dimension has not been read yet.
     */
    private static int cachedIconSize = 0;
    private static int cachedSpacing = 0;

    private boolean dragging;
    private boolean dragEnabled;
    private float rawTouchX;
    private float rawTouchY;
    private float touchDownX;
    private float touchDownY;
    private boolean touchMoved;
    private AppPreferences preferences;
    GridLayout gridLayout;
    /**
     * Set by setItems: 2 mirrors columns, 11 flips rows, 12 reverses the whole order, and any
     * other value keeps it; values below 10 put the divider line near the top.
     */
    private int mode;
    private ActionListener actionListener;
    private ImageButton buttons[] = new ImageButton[BUTTON_COUNT];
    private int iconSize;
    private int margin;

    /**
     * Holds setItems' regularAppIconSize; when true, the first six items are locked and a divider
     * line is drawn.
     */
    private boolean showOverlay;

    private int strokeWidth;
    /**
     * 16dp in pixels, the per-column and per-row offset buttons slide in from; field initialisers
     * run after the superclass constructor, so getContext() is already set here.
     */
    private long iconSpacing = DisplayUtils.dpToPx(getContext(), 16.0f);

    public PanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        dragging = false;
        strokeWidth = DisplayUtils.dpToPx(getContext(), 1.0f);
        margin = getResources().getDimensionPixelSize(R.dimen.standard_margin);
        preferences = AppPreferences.getInstance(getContext());
        iconSize = DisplayUtils.dpToPx(getContext(), 20.0f);
    }

    /**
     * The panel_view layout must have a PanelView root or the cast fails.
     */
    public static PanelView inflate(Context context) {
        return (PanelView) View.inflate(context, R.layout.panel_view, null);
    }

    @Override
    public void onFinishInflate() {
        // buttons[i] holds the view for buttonIds[i]; click and long-click listeners go on each
        // button once, and the drag listener on the inner grid.
        gridLayout = (GridLayout) findViewById(R.id.panel_grid);
        gridLayout.setOnDragListener(new DragListener(this));
        for(int i = 0; i < buttonIds.length; i++) {
            buttons[i] = (ImageButton) findViewById(buttonIds[i]);
            buttons[i].setOnClickListener(this);
            buttons[i].setOnLongClickListener(this);
        }
    }

    /**
     * The first call reads panel_icon_size and caches it statically, so later calls ignore their
     * context; a dimension of 0 would be re-read on every call.
     */
    public static int getIconSize(Context context) {
        if(cachedIconSize == 0)
            cachedIconSize = context.getResources().getDimensionPixelSize(R.dimen.panel_icon_size);
        return cachedIconSize;
    }

    /**
     * Buttons that stay out of edit mode: they never get the selector background, cannot be
     * dragged, and their long press falls back to action 1.
     */
    Set lockedButtons = new HashSet();
    /**
     * Fills all 30 slots in list order: surplus items are ignored, a short list leaves trailing
     * slots empty, and items that are neither app nor shortcut also become empty slots. The mode
     * and flags are stored before the loop because animateItem reads them.
     */
    public void setItems(List items, int panelMode, boolean regularAppIconSize, boolean dragEnabled) {
        mode = panelMode;
        showOverlay = regularAppIconSize;
        this.dragEnabled = dragEnabled;
        lockedButtons.clear();
        int ii = 0;
        AppItem item;
        for(int i = 0; i < BUTTON_COUNT; i++) {
            item = null;
            if(ii < items.size()) {
                item = (AppItem) items.get(ii);
                ii++;
            }
            placeItem(i, item);
        }
    }

    /**
     * With 30 slots, index 7 becomes (5-1)+6 = 10 in mode 2, 1+(5-1-1)*6 = 19 in mode 11 and 29-7
     * = 22 in mode 12; other modes return 7 unchanged.
     */
    private int remapIndex(int index, int mode) {
        int newIndex;
        if(mode == 2) {
            newIndex = (5 - index%6)+(index/6)*6;
        } else if(mode == 11) {
            newIndex = (index%6)+((BUTTON_COUNT/6)-1-index/6)*6;
        } else if(mode == 12) {
            newIndex = BUTTON_COUNT-1-index;
        } else
            newIndex = index;
        return newIndex;
    }

    /**
     * Maps an index in the button array to their spots on the UI, depends on the mode
     * @param indexMin index to remap
     * @return the actual index of this item on the panel
     */
    private int remapIndexForDirection(int indexMin, int direction) {
        // Uses the same formulas as remapIndex; each mode is its own inverse, so commitEdit can
        // turn a grid index back into a logical position with it.
        int index = indexMin;
        if (direction == 2) {
            index = (5 - indexMin % 6) + ((indexMin / 6) * 6);
        } else if (direction == 11) {
            index = (BUTTON_COUNT / 6 - 1 - indexMin / 6) * 6 + (indexMin % 6);
        } else if (direction == 12) {
            index = BUTTON_COUNT - 1 - indexMin;
        }
        return index;
    }

    /**
     * indexMin is the item's logical position in the list; index is the grid slot it lands in.
     */
    private void placeItem(int indexMin, AppItem item) {
        int index = remapIndex(indexMin, mode);
        // map the index of the item to the required pos on the grid
        if(item != null && (item.isApp() || item.isShortcut())) {
            animateItem(index, indexMin, item);
        } else {
            animateItem(index, indexMin, null);
        }
    }

    private void animateItem(int index, int i, AppItem item) {
        // Locking uses the logical index, so the first six items are locked wherever the mode
        // places them on screen.
        if(showOverlay && i < 6) {
            lockedButtons.add(buttons[index]);
        }
        // An empty slot only loses its image and tag; its visibility is left as it was.
        if(item == null) {
            buttons[index].setImageDrawable(null);
            buttons[index].setTag(null);
        } else {
            buttons[index].setVisibility(View.VISIBLE);
            buttons[index].setImageDrawable(item.icon);
            buttons[index].setTag(item);

            buttons[index].setAlpha(0);
            buttons[index].setTranslationY(0);

            // Mode 1 gives dx = dy = -iconSpacing, mode 2 gives dx = +iconSpacing and dy =
            // -iconSpacing, mode 12 gives both positive, and mode 11 gives dx negative and dy
            // positive.
            long dx = (mode == 2 || mode == 12) ? iconSpacing : -iconSpacing;
            long dy = (mode == 1 || mode == 2) ? -iconSpacing : iconSpacing;

            BaseInterpolator
                    interpolator = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? new DecelerateInterpolator(2f) : new OvershootInterpolator(1.3f);
            // The delay grows with logical column plus row: item 7 (column 1, row 1) waits 64 ms
            // and runs 264 ms, while item 0 starts at once and runs 200 ms, so items ripple out
            // from the first.
            long delay = 32 * (i % 6 + i / 6);

            // The start offset scales with logical column and row; in mode 1 item 7 starts one
            // iconSpacing left and one up, then slides to zero while fading in from alpha 0.
            buttons[index].setTranslationX(dx*(i%6));
            buttons[index].setTranslationY(dy * (i/6));
            buttons[index].animate()
                    .alpha(1)
                    .translationY(0)
                    .translationX(0)
                    .setStartDelay(delay)
                    .setDuration(200 + delay)
                    .setInterpolator(interpolator)
                    .start();
        }
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);

        // Draws a 1dp white line at alpha 50 of 255, inset by the standard margin, one icon size
        // below the top for modes under 10, otherwise one icon size above the bottom.
        if(showOverlay) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAlpha(50);
            paint.setAntiAlias(true);

            float x = margin, y;
            if(mode < 10) y = getIconSize(getContext());
            else y = getHeight() - getIconSize(getContext());
            c.drawRect(new RectF(x, y, getWidth() - margin, y + strokeWidth), paint);
        }
    }

    public void setOnActionListener(ActionListener listener) {
        actionListener = listener;
    }

    /**
     * Returns -1 when the view is not a child of the grid.
     */
    private int indexOfGridChild(View child) {
        int i, count = gridLayout.getChildCount();
        for(i = 0; i < count; i++) {
            if(gridLayout.getChildAt(i) == child)
                return i;
        }
        return -1;
    }

    /**
     * Converts a point in grid coordinates to a row-major child index; cell width uses integer
     * division, so for a 600px grid of 6 columns x = 250 gives column 2. Indexes past the last
     * child are clamped to it.
     */
    private int indexAt(float x, float y) {
        int xi = (int) (x / (gridLayout.getWidth() / gridLayout.getColumnCount()));
        int yi = (int) Math.floor(y / (gridLayout.getHeight() / gridLayout.getRowCount()));

        int i = xi + yi * gridLayout.getColumnCount();
        if(i >= gridLayout.getChildCount()) i = gridLayout.getChildCount() - 1;

        return i;
    }

    @Override
    public void onClick(View v) {
        // The tag is the AppItem set by animateItem, or null for an empty slot.
        if(actionListener != null)
            actionListener.onAction(0, (AppItem) v.getTag());
    }

    /**
     * Ends editing through commitEdit, so changed positions are still reported, then unlocks every
     * button until the next setItems.
     */
    public void cancelEdit() {
        commitEdit();
        lockedButtons.clear();
    }

    private void startDrag(View v) {
        // Acts only in edit mode; the view itself is the drag's local state, and hiding it leaves
        // only the shadow visible during the drag.
        if(dragging && v != null) {
            ClipData data = ClipData.newPlainText("", "");
            DragShadowBuilder shadowBuilder = new DragShadowBuilder(v);
            v.startDrag(data, shadowBuilder, v, 0);
            v.setVisibility(View.INVISIBLE);
        }
    }

    private void enterEditMode(View v) {
        // Runs once per edit session, so later long presses in edit mode do nothing here; empty
        // slots are made visible too, and the listener sees action 3 before the first drag starts.
        if(!dragging) {
            dragging = true;
            for(ImageButton ib : buttons) {
                if(!lockedButtons.contains(ib))
                    ib.setBackgroundResource(R.drawable.item_selector);
                ib.setVisibility(View.VISIBLE);
            }
            if(actionListener != null)
                actionListener.onAction(3, null);
            startDrag(v);
        }
    }

    /**
     * Leaves edit mode and reports the items whose position changed.
     */
    private void commitEdit() {

        Map updates = new HashMap();
        // A call outside edit mode, including a second call, changes nothing.
        if(!dragging) return;
        dragging = false;
        int num = gridLayout.getChildCount();
        for (int i = 0; i < num; i++) {
            // Grid children are read in their current order and mapped back through the mode; only
            // pinned apps whose stored position differs are updated and collected by key.
            int newi = remapIndexForDirection(i, mode);
            AppItem item = (AppItem) gridLayout.getChildAt(i).getTag();
            if(item != null && item.isApp() && item.pinned) {
                // new index and old indexes are different
                if(item.position != newi) {
                    item.position = newi;
                    updates.put(item.getKey(), newi);
                }
            }
        }
        // The listener is told only when at least one position changed.
        if(!updates.isEmpty() && actionListener != null)
            actionListener.onItemsMoved(updates);

        for (int i = 0; i < buttons.length; i++) {
            if(!lockedButtons.contains(buttons[i]))
                buttons[i].setBackgroundDrawable(null);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A locked button, or drag being disabled, falls through to action 1 when the long-press
        // setting is on; returning true in every case consumes the long press so no click follows.
        if(dragEnabled && !lockedButtons.contains(v)) {
            enterEditMode(v);
        } else if(actionListener != null && preferences.isLongPressActionEnabled()) {
            actionListener.onAction(1, (AppItem) v.getTag());
        }
        return true;
    }

    /**
     * While editing, a touch starts dragging the item under it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float rawX = event.getRawX();
        // Raw Y is measured from below the status bar.
        float rawY = event.getRawY() - DisplayUtils.getStatusBarHeight();

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //Remember where we started
                touchDownX = event.getX();
                touchDownY = event.getY();
                rawTouchX = rawX;
                rawTouchY = rawY;
                touchMoved = false;
                // In edit mode a touch-down picks the child under the finger and returns true
                // without dispatching to the children, so buttons do not see the press; a locked
                // child is simply not dragged.
                if(dragging) {
                    int i = indexAt(event.getX(), event.getY());
                    View v = gridLayout.getChildAt(i);
                    if(!lockedButtons.contains(v))
                        startDrag(v);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                rawTouchY = rawTouchX = touchDownY = touchDownX = 0;
                touchMoved = false;
                break;
        }

        // In every other case the result of normal dispatch is returned.
        boolean wasTouchEventConsumed =  super.dispatchTouchEvent(event);
        if (wasTouchEventConsumed) {
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Back is always consumed and reported as action 2 on its key-up only; other keys are
        // dispatched normally.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(actionListener != null && event.getAction() == KeyEvent.ACTION_UP) {
                actionListener.onAction(2, null);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
