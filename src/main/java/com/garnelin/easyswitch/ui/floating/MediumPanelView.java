/*
 * Shows a floating grid of up to 30 app shortcuts, recent apps first and favorites after them,
 * plus a separate full-screen backdrop window behind it. refreshItems builds an ordered slot list
 * from AccessibilityHelper and SettingsManager, and setItems binds it through bindItem and
 * applyItem, which map each slot index to a grid child index according to panelDirection. A long
 * press enters edit mode, where grid children are swapped while a button is dragged. Leaving edit
 * mode writes the new positions to settings. PanelWindowController adds, fades and removes the
 * backdrop window as the panel is shown and hidden.
 */
package com.garnelin.easyswitch.ui.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.AccessibilityHelper;
import com.garnelin.easyswitch.item.AppItem;
import com.garnelin.easyswitch.settings.SettingsManager;
import com.garnelin.easyswitch.ui.activity.AllAppsActivity;
import com.garnelin.easyswitch.ui.activity.FavoriteAppsActivity;
import com.garnelin.easyswitch.ui.activity.MainActivity;
import com.garnelin.easyswitch.util.DisplayUtils;
import com.garnelin.easyswitch.util.Feedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Medium sized panel.
 * The panel consists of a 6*5 grid at maximum.
 */
public class MediumPanelView extends FloatingPanel implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Reads the medium_panel_item_width dimension, not a height dimension, and caches it in a
     * static field on the first call; 0 marks it as not yet loaded, so a resolved size of 0 would
     * be read again on every call.
     */
    public static int getItemHeight(Context context) {
        if (cachedItemWidth == 0) {
            cachedItemWidth = context.getResources().getDimensionPixelSize(R.dimen.medium_panel_item_width);
        }
        return cachedItemWidth;
    }

    /**
     * Button ids in grid child order, five rows of six, so index i is row i / 6 and column i % 6;
     * the array index is the grid index used for slotButtons.
     */
    private static final int[] iconIds = {
            R.id.icon_1, R.id.icon_2, R.id.icon_3, R.id.icon_4, R.id.icon_5, R.id.icon_6,
            R.id.icon_21, R.id.icon_22, R.id.icon_23, R.id.icon_24, R.id.icon_25, R.id.icon_26,
            R.id.icon_31, R.id.icon_32, R.id.icon_33, R.id.icon_34, R.id.icon_35, R.id.icon_36,
            R.id.icon_41, R.id.icon_42, R.id.icon_43, R.id.icon_44, R.id.icon_45, R.id.icon_46,
            R.id.icon_51, R.id.icon_52, R.id.icon_53, R.id.icon_54, R.id.icon_55, R.id.icon_56,
    };
    public static final int iconCount = iconIds.length;

    private GridLayout gridLayout;

    /**
     * Indexed by grid index, not slot index; applyItem converts with toGridIndex before looking up
     * a button.
     */
    private ImageButton slotButtons[];
    /**
     * Largest start delay plus duration of any item animation so far; it is only ever raised.
     */
    private long longestDuration;
    /**
     * Pixels of starting offset per column or row step in the slide-in animation, 16dp.
     */
    private long slideDistance;

    private PanelWindowController windowController;

    /**
     * Set together with the first-row lock in setItems; draw paints the divider line only while it
     * is true.
     */
    private boolean showDropHint;
    private int highlightThickness;
    private int itemMargin;

    /**
     * True between enableBackKey and disableBackKey; startDragging and dispatchTouchEvent only
     * start drags in this state.
     */
    private boolean inEditMode;
    /**
     * Only the default layout turns this on; while it is false a long press never enters edit
     * mode.
     */
    private boolean dragEnabled;

    /**
     * Buttons that cannot be dragged or swapped into, keyed by button instance, so a lock follows
     * the button wherever the grid moves it.
     */
    private Set<ImageButton> lockedSlots;

    private SettingsManager settings;
    private AccessibilityHelper repository;

    private static int cachedItemWidth = 0;

    public static MediumPanelView create(Context context) {
        return new MediumPanelView(context);
    }

    public MediumPanelView(Context context) {
        this(context, null, 0);
    }

    public MediumPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(wrapWithTheme(context), attrs, defStyleAttr);

        this.slotButtons = new ImageButton[iconCount];
        this.lockedSlots = new HashSet<>();
        this.longestDuration = 0;

        this.settings = SettingsManager.getInstance(getContext());
        this.repository = AccessibilityHelper.getInstance(getContext());

        inflate(wrapWithTheme(context), R.layout.medium_panel_view, this);
        this.gridLayout = (GridLayout) findViewById(R.id.panel_view_content);
        this.gridLayout.setOnDragListener(new DragListener());

        for (int i = 0; i < iconIds.length; i++) {
            this.slotButtons[i] = (ImageButton) findViewById(iconIds[i]);
            this.slotButtons[i].setOnClickListener(this);
            this.slotButtons[i].setOnLongClickListener(this);
        }

        this.slideDistance = DisplayUtils.dpToPx(getContext(), 16.0f);
        this.highlightThickness = DisplayUtils.dpToPx(getContext(), 1.0f);
        this.itemMargin = getResources().getDimensionPixelSize(R.dimen.medium_panel_item_margin);

        // Needed for draw() to paint the drop hint
        setWillNotDraw(false);

        this.inEditMode = false;

        // Create window controller
        this.windowController = new PanelWindowController(context, (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * Items are rebound on every attach, so changes to settings or the repository show the next
     * time the panel opens.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshItems();
    }

    /**
     * Leaving the window also leaves edit mode, which saves reordered positions; this must run
     * before the locks are cleared because disableBackKey reads them.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        disableBackKey();
        lockedSlots.clear();
    }

    /**
     * The drawable goes to the backdrop window instead of this view, and alpha is not used.
     */
    @Override
    protected void applyBackground(Drawable drawable, int alpha) {
        windowController.setBackground(drawable);
    }

    /**
     * Enters edit mode once, and repeated calls only do the superclass work. Empty slots that
     * applyItem hid become visible, so each of the 30 cells holds a child and gridIndexAt's cell
     * arithmetic matches the child index.
     */
    @Override
    public void enableBackKey() {
        super.enableBackKey();
        if (!inEditMode) {
            inEditMode = true;

            for (ImageButton button : slotButtons) {
                if (!lockedSlots.contains(button))
                    button.setBackgroundResource(R.drawable.griditem_dragging_bg);
                button.setVisibility(View.VISIBLE);
            }

            notifyAction(3);
        }
    }

    /**
     * Saves the edit-mode order: child i sits in slot toSlotIndex(i), and the stored position is
     * that slot minus 6, so the first slot after the recents row is position 0.
     */
    @Override
    public void disableBackKey() {
        super.disableBackKey();

        Map<String, Integer> favoriteOrderUpdate = new HashMap<>();

        if (inEditMode) {
            inEditMode = false;

            // Update icon positions
            int count = gridLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                // For RIGHT_TOP, child 8 maps to slot 6 + (5 - 2) = 9, stored as position 3.
                final int slotIndex = toSlotIndex(i) - 6;
                final View child = gridLayout.getChildAt(i);
                AppItem item = (AppItem) child.getTag();

                // Only update non-locked items
                if (item != null && item.isDisplayable()) {
                    // Locked first-row buttons keep their positions, and only positions that
                    // changed are queued, keyed by flat key.
                    if (!lockedSlots.contains(child)) {
                        if (item.position != slotIndex) {
                            item.position = slotIndex;
                            favoriteOrderUpdate.put(item.getFlatKey(), slotIndex);
                        }
                    }
                }
            }

            if (!favoriteOrderUpdate.isEmpty())
                settings.queueFavoriteOrderUpdate(favoriteOrderUpdate);

            // Clear the GridLayout and re-add the ImageButtons
            gridLayout.removeAllViews();
            // Re-adding in slotButtons order puts child i back at slotButtons[i], which applyItem
            // and toGridIndex assume; this has to come after the positions above are read from the
            // dragged order.
            for (ImageButton button : slotButtons) {
                gridLayout.addView(button);
                if (!lockedSlots.contains(button))
                    button.setBackgroundDrawable(null);
            }
        }
    }

    /**
     * Binds the first 30 entries of favoriteApps to slots 0 to 29 in order. Slots the list doesn't
     * reach get null, and entries past 30 are ignored. The lockFirstRow flag turns on the drop hint
     * and makes applyItem lock the first-row slots. The lockedSlots field is emptied first so
     * earlier locks don't carry over.
     */
    public void setItems(List<AppItem> favoriteApps, boolean lockFirstRow, boolean enableDrag) {
        showDropHint = lockFirstRow;
        dragEnabled = enableDrag;
        this.lockedSlots.clear();

        int nextItem = 0;
        for (int i = 0; i < iconCount; i++) {
            AppItem item;
            if (nextItem < favoriteApps.size()) {
                item = favoriteApps.get(nextItem);
                nextItem += 1;
            } else {
                item = null;
            }
            bindItem(i, item);
        }
    }

    /**
     * Chooses between the merged layout, which fills unused recent slots with favorites, and the
     * default layout with a fixed recents row.
     */
    public void refreshItems() {
        if (settings.isMergeRecentsFavorites())
            loadCustomLayout();
        else
            loadDefaultLayout();
    }

    /**
     * Sorts by position ascending; Collections.sort is stable, so items with equal positions keep
     * their list order.
     */
    private static final Comparator<AppItem> positionComparator = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem left, AppItem right) {
            return left.position < right.position ? -1 : (left.position > right.position ? 1 : 0);
        }
    };

    /**
     * Moves each item whose position is not -1 out of the list, then reinserts them in position
     * order at index position + 6, so position 0 lands on the first slot after the recents row.
     */
    private void reorderPinned(List<AppItem> favoriteApps) {
        List<AppItem> pinnedFavoriteApp = new ArrayList<>();

        for (int i = 0, size = favoriteApps.size(); i < size; i++) {
            AppItem item = favoriteApps.get(i);
            if (item != null && item.position != -1) {
                pinnedFavoriteApp.add(item);
                // Removing shifts later entries down, so i and size step back to visit the entry
                // that moved into index i.
                favoriteApps.remove(i);
                i--;
                size--;
            }
        }
        Collections.sort(pinnedFavoriteApp, positionComparator);

        int baseOffset = 0;
        // If even the lowest pinned position is 6 or more, all are shifted up one row; a lowest
        // position of 7 is inserted at index 7 instead of 13.
        if (pinnedFavoriteApp.size() > 0 && pinnedFavoriteApp.get(0).position >= 6)
            baseOffset = -6;

        // Inserting in ascending order means each earlier insert already sits before the next
        // target index; List.add throws IndexOutOfBoundsException if an index is past the list's
        // current size.
        for (AppItem item : pinnedFavoriteApp) {
            favoriteApps.add(baseOffset + item.position + 6, item);
        }
    }

    /**
     * Builds 46 candidates: slot 0 is empty unless lowProfile, slots 1 to 5 hold recent apps, then
     * 40 favorites follow. Only the first 30 are shown, but reorderPinned scans the whole list, so
     * pinned favorites listed beyond slot 29 can still move into view. The first row is locked
     * with the drop hint and dragging is enabled.
     */
    public void loadDefaultLayout() {
        // First six slots are recent apps
        int recentCount = 6;
        // Extra recent apps
        int extraRecentCount = 0;
        // Each enabled previous-app setting skips one more recent entry; in lowProfile none are
        // skipped.
        if (!lowProfile) {
            if (settings.isDefaultPreviousApp()) extraRecentCount += 1;
            if (settings.isDoubleTapPreviousApp()) extraRecentCount += 1;
        }

        int nextRecent = 0;
        int nextFavorite = 0;

        List<AppItem> favoriteApps = new ArrayList<>();
        for (int i = 0; i < 46; i++) {
            AppItem item;
            if (i == 0 && !lowProfile) {
                // First slot stays empty
                item = null;
            } else if (i >= recentCount) {
                item = repository.getFavoriteApp(nextFavorite);
                nextFavorite += 1;
            } else {
                // nextRecent does not advance on the empty slot 0, so with both settings on, slot
                // 1 gets recent app 2 and slot 5 gets recent app 6.
                item = repository.getRecentApp(nextRecent + extraRecentCount);
                nextRecent += 1;
            }
            favoriteApps.add(item);
        }

        reorderPinned(favoriteApps);
        setItems(favoriteApps, true, true);
    }

    /**
     * Takes every entry from firstFreeSlot to the end out of the list and re-appends it: pinned
     * items sorted by position, then the rest, nulls included, in their old order. Entries whose
     * flat key names this app's MainActivity or AllAppsActivity are held back and inserted at
     * index 6, the first slot of the second row. If both exist, the all-apps entry goes to index 6
     * and the main entry to index 12. Entries before firstFreeSlot stay in place.
     */
    private void arrangeSpecialItems(List<AppItem> favoriteApps, int firstFreeSlot) {
        AppItem allAppsItem = null;
        AppItem mainItem = null;
        String mainName = new ComponentName(getContext().getPackageName(), MainActivity.class.getName()).flattenToShortString();
        String allAppsName = new ComponentName(getContext().getPackageName(), AllAppsActivity.class.getName()).flattenToShortString();

        List<AppItem> pinnedFavoriteApps = new ArrayList<>();
        List<AppItem> otherItems = new ArrayList<>();
        for (int i = firstFreeSlot, size = favoriteApps.size(); i < size; i++) {
            final AppItem item = favoriteApps.get(i);
            if (item != null && mainName.equals(item.getFlatKey()))
                mainItem = item;
            else if (item != null && allAppsName.equals(item.getFlatKey()))
                allAppsItem = item;
            else if (item != null && item.position != -1)
                pinnedFavoriteApps.add(item);
            else
                otherItems.add(item);
            // Every visited entry is removed, so the index steps back each time to reach the entry
            // that moved into its place.
            favoriteApps.remove(i);
            i--;
            size--;
        }

        // Restore pinned favorite apps
        Collections.sort(pinnedFavoriteApps, positionComparator);
        favoriteApps.addAll(pinnedFavoriteApps);
        // Restore other favorite apps
        favoriteApps.addAll(otherItems);

        // Restore special items
        if (allAppsItem != null && mainItem != null) {
            favoriteApps.add(6, allAppsItem);
            favoriteApps.add(12, mainItem);
        } else if (allAppsItem != null) {
            favoriteApps.add(6, allAppsItem);
        } else if (mainItem != null) {
            favoriteApps.add(6, mainItem);
        }
    }

    /**
     * Fills slots 1 to 5 (0 to 5 in lowProfile) with displayable recent apps, and every other slot
     * with the next favorite whose flat key is not already shown. It then hands the list to
     * arrangeSpecialItems. No slots are locked and dragging is off.
     */
    public void loadCustomLayout() {
        // Set of displayed items
        final Set<String> usedAppNames = new HashSet<>();

        // First six slots are recent apps
        int recentCount = 6;
        // Extra recent apps
        int extraRecentCount = 0;
        if (!lowProfile) {
            if (settings.isDefaultPreviousApp()) extraRecentCount += 1;
            if (settings.isDoubleTapPreviousApp()) extraRecentCount += 1;
        }

        // Retrieve set of displayed items
        for (int i = 0; i < extraRecentCount; i++) {
            AppItem app = repository.getRecentApp(i);
            if (app != null && app.isDisplayable())
                usedAppNames.add(app.getFlatKey());
        }

        int nextRecent = 0;
        int nextFavorite = 0;
        int firstFreeSlot = -1;
        List<AppItem> favoriteApps = new ArrayList<>();
        for (int i = 0; i < 46; i++) {
            AppItem item;
            if (!lowProfile && i == 0) {
                // First slot stays empty
                item = null;
            } else {
                AppItem recentItem;
                // Insert recent item if possible
                if (i < recentCount) {
                    recentItem = repository.getRecentApp(nextRecent + extraRecentCount);
                    nextRecent += 1;
                } else {
                    recentItem = null;
                }

                if (recentItem == null || !recentItem.isDisplayable()) {
                    // firstFreeSlot is the first slot not taken by a recent app; slots from 6 on
                    // never get one, so it is at most 6 by the end of the loop.
                    if (firstFreeSlot == -1)
                        firstFreeSlot = i;

                    // Insert an unused favorite item
                    for (; ; ) {
                        item = repository.getFavoriteApp(nextFavorite);
                        nextFavorite += 1;
                        if (item == null || !usedAppNames.contains(item.getFlatKey())) {
                            break;
                        }
                    }
                } else {
                    // nextRecent has already advanced, so a rejected recent is skipped rather than
                    // retried in the next slot.
                    item = recentItem;
                    usedAppNames.add(item.getFlatKey());
                }
            }
            favoriteApps.add(item);
        }

        // Arrange special items
        arrangeSpecialItems(favoriteApps, firstFreeSlot);

        setItems(favoriteApps, false, false);
    }

    /**
     * Mirrors slot indices so the recents row sits on the anchor's side. RIGHT_TOP and
     * RIGHT_CENTER flip columns, LEFT_BOTTOM flips rows, RIGHT_BOTTOM flips both, and the others
     * stay unchanged. Each mapping is its own inverse.
     */
    private int toGridIndex(int position) {
        int newPosition;
        if (panelDirection == PanelPosition.RIGHT_TOP || panelDirection == PanelPosition.RIGHT_CENTER) {
            // For RIGHT_TOP, slot 7 (row 1, column 1) becomes grid index 6 + 4 = 10.
            newPosition = position / 6 * 6 + (5 - position % 6);
        } else if (panelDirection == PanelPosition.LEFT_BOTTOM) {
            // (30 / 6 - 1) * 6 = 24 is the first index of the last row; slot 7 becomes 24 - 6 + 1
            // = 19.
            newPosition = (iconCount / 6 - 1) * 6 - position / 6 * 6 + position % 6;
        } else if (panelDirection == PanelPosition.RIGHT_BOTTOM) {
            // Slot 0 becomes 29, the last cell.
            newPosition = iconCount - 1 - position;
        } else {
            newPosition = position;
        }
        return newPosition;
    }

    /**
     * Uses the same formulas as toGridIndex, which works because each mirroring undoes itself; for
     * RIGHT_TOP, grid index 10 returns slot 7.
     */
    private int toSlotIndex(int gridIndex) {
        int slotIndex;
        if (panelDirection == PanelPosition.RIGHT_TOP || panelDirection == PanelPosition.RIGHT_CENTER) {
            slotIndex = gridIndex / 6 * 6 + (5 - gridIndex % 6);
        } else if (panelDirection == PanelPosition.LEFT_BOTTOM) {
            slotIndex = (iconCount / 6 - 1) * 6 - gridIndex / 6 * 6 + gridIndex % 6;
        } else if (panelDirection == PanelPosition.RIGHT_BOTTOM) {
            slotIndex = iconCount - 1 - gridIndex;
        } else {
            slotIndex = gridIndex;
        }
        return slotIndex;
    }

    /**
     * An item is shown when it is displayable or icon-only; && binds tighter than ||, so a null
     * item, or one that is neither, leaves the slot empty.
     */
    private void bindItem(int position, AppItem item) {
        int gridIndex = toGridIndex(position);
        if (item == null || !item.isDisplayable() && !item.isIconOnly()) {
            applyItem(gridIndex, position, null);
        } else {
            applyItem(gridIndex, position, item);
        }
    }

    /**
     * With the drop hint on, first-row slots are locked and cannot be dragged or swapped into.
     */
    private void applyItem(int gridIndex, int slotIndex, AppItem item) {
        // The lock is stored for the button at the grid index, while the first-row test uses the
        // slot index.
        if (showDropHint && slotIndex < 6)
            lockedSlots.add(slotButtons[gridIndex]);

        if (item == null) {
            slotButtons[gridIndex].setImageDrawable(null);
            slotButtons[gridIndex].setTag(null);
            // Empty first-row slots stay visible, and clicking one opens FavoriteAppsActivity
            // through onClick.
            if (slotIndex >= 6)
                // Hide ImageButton with no icon
                slotButtons[gridIndex].setVisibility(View.GONE);
        } else {
            slotButtons[gridIndex].setVisibility(View.VISIBLE);
            slotButtons[gridIndex].setImageDrawable(item.icon);
            slotButtons[gridIndex].setTag(item);
            slotButtons[gridIndex].setAlpha(0f);
            slotButtons[gridIndex].setTranslationY(0);

            // Each item starts shifted toward the anchor side by slideDistance per column and per
            // row of slot distance, then slides back. This makes the grid fan out from that
            // corner.
            int directionX = panelDirection.isRight() ? 1 : -1;
            int directionY = panelDirection.isBottom() ? 1 : -1;

            // Versions up to KitKat get a decelerating curve; later ones overshoot slightly past
            // the resting place before settling.
            final BaseInterpolator interpolator = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ?
                    new DecelerateInterpolator(2.0f) :
                    new OvershootInterpolator(1.3f);
            // The delay grows by 32 ms per column plus per row in slot order. Slot 14 (row 2,
            // column 2) waits 128 ms and runs 328 ms, ending at 456 ms. Slot 29 ends at 288 + 488
            // = 776 ms.
            final long slideDelay = 32 * (slotIndex % 6 + slotIndex / 6);
            final long duration = 200 + slideDelay;
            longestDuration = Math.max(longestDuration, duration + slideDelay);
            slotButtons[gridIndex].setTranslationX(directionX * slideDistance * (slotIndex % 6));
            slotButtons[gridIndex].setTranslationY(directionY * slideDistance * (slotIndex / 6));
            slotButtons[gridIndex].animate()
                    .alpha(1).translationY(0).translationX(0)
                    .setStartDelay(slideDelay)
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .start();
        }
    }

    /**
     * Paints a translucent white line, highlightThickness pixels tall, one item size from the top
     * edge, or from the bottom edge for bottom anchors, which is the edge of the recents row. It
     * is inset by itemMargin on both sides and drawn over the children, and alpha 50 of 255 is
     * about 20% opacity.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (showDropHint) {
            Paint paint = new Paint();

            paint.setColor(Color.WHITE);
            paint.setAlpha(50);
            paint.setAntiAlias(true);

            float startX = itemMargin;
            float endX = getWidth() - itemMargin;
            float startY = panelDirection.isBottom() ?
                    getHeight() - getItemHeight(getContext()) : getItemHeight(getContext());
            RectF rectF = new RectF(startX, startY, endX, startY + highlightThickness);

            canvas.drawRect(rectF, paint);
        }
    }

    /**
     * Callers can wait this long for the bind animation to finish, since the value includes each
     * item's start delay.
     */
    public long getLongestDuration() {
        return longestDuration;
    }

    /**
     * Linear search of the grid's current child order; returns -1 if the view is not a child.
     */
    private int positionOfChild(View child) {
        int count = gridLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            if (gridLayout.getChildAt(i) == child) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps a point to a child index by row-major cell arithmetic. With a 600 px wide, 6-column
     * grid that is 500 px tall with 5 rows, point (250, 130) is column 2, row 1, index 8. Cell
     * sizes use integer division, and indices past the last child are clamped to it.
     */
    private int gridIndexAt(float x, float y) {
        int position = (int) (x / (gridLayout.getWidth() / gridLayout.getColumnCount()))
                + (int) Math.floor(y / (gridLayout.getHeight() / gridLayout.getRowCount())) * gridLayout.getColumnCount();
        if (position >= gridLayout.getChildCount())
            position = gridLayout.getChildCount() - 1;
        return position;
    }

    /**
     * Reorders grid children live while a button is dragged; the dragged button arrives as the
     * drag's local state set in startDragging.
     */
    class DragListener implements OnDragListener {
        @Override
        public boolean onDrag(View target, DragEvent event) {
            View dragTarget = (View) event.getLocalState();
            int prevPosition = positionOfChild(dragTarget);
            int nextPosition;
            View nextTarget;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    if (dragTarget != target) {
                        nextPosition = gridIndexAt(event.getX(), event.getY());
                        nextTarget = gridLayout.getChildAt(nextPosition);
                        // Nothing moves while the finger is over the dragged button itself or over
                        // a locked first-row button.
                        if (dragTarget == nextTarget || lockedSlots.contains(nextTarget))
                            break;

                        // Both views are removed, then the one for the lower index goes in first,
                        // so the higher index is valid when its view is added. With prev 2 and
                        // next 8, the hovered button goes to 2 and the dragged one to 8.
                        gridLayout.removeView(dragTarget);
                        gridLayout.removeView(nextTarget);
                        if (nextPosition < prevPosition) {
                            gridLayout.addView(dragTarget, nextPosition);
                            gridLayout.addView(nextTarget, prevPosition);
                        } else {
                            gridLayout.addView(nextTarget, prevPosition);
                            gridLayout.addView(dragTarget, nextPosition);
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                // A completed drop shows the button again in its new place.
                case DragEvent.ACTION_DROP:
                    dragTarget.setVisibility(View.VISIBLE);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Restore visibility of the icon
                    if (!event.getResult())
                        dragTarget.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Returning true, including for ACTION_DRAG_STARTED, keeps the grid receiving the rest
            // of the drag events.
            return true;
        }
    }

    /**
     * A tagged button launches its app after a vibration, and an empty one opens
     * FavoriteAppsActivity; either way, action code 2 is reported.
     */
    @Override
    public void onClick(View view) {
        AppItem appItem = ((AppItem) view.getTag());
        if (appItem != null) {
            Feedback.vibrate(getContext());
            repository.launchItem(appItem);
        } else {
            // Start FavoriteAppsActivity
            AccessibilityHelper.startComponent(getContext(), new ComponentName(getContext(), FavoriteAppsActivity.class));
        }
        notifyAction(2);
    }

    /**
     * Only runs in edit mode. The button itself is passed as local state for DragListener and
     * hidden, so only the drag shadow is seen; the clip data is empty.
     */
    private void startDragging(View target) {
        if (inEditMode && target != null) {
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(target);
            ClipData data = ClipData.newPlainText("", "");
            target.startDrag(data, shadowBuilder, target, 0);
            target.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In draggable layouts an unlocked button enters edit mode first, which startDragging
     * requires. Otherwise, if the setting allows, the app's details screen opens. Returning true
     * consumes the press, so no click follows.
     */
    @Override
    public boolean onLongClick(View view) {
        if (dragEnabled && !lockedSlots.contains(view)) {
            enableBackKey();
            startDragging(view);
        } else if (settings.isLongPressPanelItem()) {
            AppItem item = (AppItem) view.getTag();
            if (item != null)
                AccessibilityHelper.openPackageDetails(getContext(), item.packageName);
            notifyAction(2);
        }
        return true;
    }

    /**
     * In edit mode, any touch-down starts dragging the unlocked button under the finger and is
     * consumed, so buttons get no click or long-click. Other events, and all events outside edit
     * mode, go through normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (inEditMode) {
                    int position = gridIndexAt(ev.getX(), ev.getY());
                    View child = gridLayout.getChildAt(position);
                    if (!lockedSlots.contains(child)) {
                        startDragging(child);
                    }
                    return true;
                }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setPanelDirection(PanelPosition direction) {
        // The first show is placed before the panel has a size. When its layout moves it above the
        // dot, the slots are bound again so the recents row stays next to the dot.
        boolean changed = direction != panelDirection;
        super.setPanelDirection(direction);
        // Without a parent the panel is not attached, and onAttachedToWindow will bind the slots
        // anyway.
        if (changed && getParent() != null) {
            refreshItems();
        }
    }

    /**
     * Fades the backdrop window in; the window is created on first use.
     */
    @Override
    public void onPanelShown() {
        windowController.show();
    }

    /**
     * Fades the backdrop out and removes its window when the fade ends.
     */
    @Override
    public void onPanelHidden() {
        windowController.hide(false);
    }

    /**
     * The layout params are rebuilt from fixed values; the five arguments have no effect on them.
     */
    @Override
    public void updateLayoutState(boolean uiVisible, boolean fullScreen, int navigationGravity, int navigationSize, int statusBarSize) {
        windowController.updateLayout(uiVisible, fullScreen, navigationGravity, navigationSize, statusBarSize);
    }

    /**
     * Owns a separate full-screen window holding a PanelBackground. The view is created on the
     * first show with the application context and kept across hide and show. visible records the
     * requested state, so a fade-out that finishes after a new show leaves the window in place.
     */
    public static class PanelWindowController {
        private Context context;
        private WindowManager windowManager;
        private PanelBackground panelView;
        private WindowManager.LayoutParams layoutParams;
        private boolean visible;

        public PanelWindowController(Context context, WindowManager windowManager) {
            this.panelView = null;
            this.layoutParams = null;
            this.visible = false;

            this.context = context;
            this.windowManager = windowManager;
            this.layoutParams = new WindowManager.LayoutParams();

            initLayoutParams();
        }

        public void show() {
            if (!visible) {
                visible = true;
                if (panelView == null)
                    panelView = new PanelBackground(context.getApplicationContext());

                // A newly added window starts fully transparent, so the fade below runs from 0.
                if (panelView.getParent() == null) {
                    windowManager.addView(panelView, layoutParams);
                    panelView.getContent().setAlpha(0f);
                } else {
                    windowManager.updateViewLayout(panelView, layoutParams);
                }
            }
            // Clearing the listener stops the removal listener from an earlier hide from firing
            // when this fade-in ends.
            panelView.getContent().animate()
                    .alpha(1)
                    .setStartDelay(0)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(null)
                    .start();
        }

        /**
         * hide(true) cancels any fade and removes the window at once, and needs show to have
         * created the view first. A non-immediate hide does nothing if the view was never added.
         */
        public void hide(boolean immediate) {
            visible = false;
            if (immediate) {
                panelView.getContent().animate().cancel();
                removeFromWindow();
            } else if (panelView == null || panelView.getParent() == null) {
                return;
            } else {
                panelView.getContent().animate()
                        .alpha(0)
                        .setStartDelay(0)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // A show during the fade sets visible again, so the window is
                                // kept.
                                if (!visible)
                                    removeFromWindow();
                            }
                        })
                        .start();
            }
        }

        /**
         * Removes the window only while it is attached; the view object is kept for the next show.
         */
        public void removeFromWindow() {
            if (panelView != null && panelView.getParent() != null) {
                visible = false;
                windowManager.removeView(panelView);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void initLayoutParams() {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            layoutParams.format = PixelFormat.TRANSLUCENT;

            layoutParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;

            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            layoutParams.x = 0;
            layoutParams.y = 0;
        }

        /**
         * Resets the params and applies them only while the window is attached.
         */
        public void updateLayout(boolean uiVisible, boolean fullScreen, int navigationGravity, int navigationSize, int statusBarSize) {
            initLayoutParams();

            if (panelView != null && panelView.getParent() != null)
                windowManager.updateViewLayout(panelView, layoutParams);
        }

        /**
         * Before the first show there is no view, so the drawable is not applied.
         */
        public void setBackground(Drawable drawable) {
            if (panelView != null)
                panelView.setPanelBackground(drawable);
        }
    }

    /**
     * Backdrop view: the content view is what the controller fades, and the image view shows the
     * panel background drawable.
     */
    public static class PanelBackground extends LinearLayout {
        private View contentView;
        private ImageView backgroundImage;

        public PanelBackground(Context context) {
            super(context);
            initViews();
        }

        private void initViews() {
            inflate(getContext(), R.layout.medium_panel_background, this);
            this.contentView = findViewById(R.id.background_view_content);
            this.backgroundImage = (ImageView) findViewById(R.id.background);
        }

        public View getContent() {
            return contentView;
        }

        public void setPanelBackground(Drawable drawable) {
            backgroundImage.setImageDrawable(drawable);
        }
    }
}
