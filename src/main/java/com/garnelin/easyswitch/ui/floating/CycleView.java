package com.garnelin.easyswitch.ui.floating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.item.AppItem;

import java.util.List;

/**
 * The small panel's wheel: items on an arc around the screen corner (or the middle of a side) the
 * panel opens from, drawn over a quarter (or half) disc of the panel background.
 */
public class CycleView extends FrameLayout {

    public interface ItemListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private ScrollGuardView recycler;
    private CircleLayoutManager layoutManager;
    private CycleAdapter adapter;

    private PanelPosition corner = PanelPosition.LEFT_TOP;
    private Drawable backdrop;
    private final Path discPath = new Path();
    private final int wheelSize;

    public CycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wheelSize = getResources().getDimensionPixelSize(R.dimen.cycle_view_size);

        recycler = new ScrollGuardView(context);
        layoutManager = new CircleLayoutManager(context, corner);
        adapter = new CycleAdapter();
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        addView(recycler, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // CircleLayoutManager does not measure itself, so the wheel takes a fixed square, twice
        // as tall when centred on a side, within the space it is given.
        int rows = corner.isCenter() ? 2 : 1;
        int size = wheelSize;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, MeasureSpec.getSize(widthMeasureSpec));
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec) / rows);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size * rows, MeasureSpec.EXACTLY));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (backdrop != null) {
            // The disc is centred on the anchor corner (or side middle), its radius the width.
            float cx = corner.isRight() ? getWidth() : 0;
            float cy = corner.isTop() ? 0 : corner.isBottom() ? getHeight() : getHeight() / 2f;
            discPath.reset();
            discPath.addCircle(cx, cy, getWidth(), Path.Direction.CW);
            canvas.save();
            canvas.clipPath(discPath);
            backdrop.setBounds(0, 0, getWidth(), getHeight());
            backdrop.draw(canvas);
            canvas.restore();
        }
        super.dispatchDraw(canvas);
    }

    public void setCorner(PanelPosition pos) {
        corner = pos;
        layoutManager.setAnchor(pos);
        requestLayout();
        invalidate();
    }

    /**
     * New items wait unseen and locked until reveal plays the wheel in.
     */
    public void setItems(List<AppItem> items) {
        layoutManager.setEnabled(false);
        recycler.setAlpha(0f);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        layoutManager.resetEndState();
    }

    public void setOnItemClickListener(ItemListener listener) {
        adapter.setListener(listener);
    }

    public void setCurrentPosition(int position) {
        recycler.scrollToPosition(position);
    }

    /**
     * Draws bg as the wheel's backdrop with the given alpha (0-255); null draws none.
     */
    public void setBackground(Drawable bg, int alpha) {
        backdrop = bg;
        if (backdrop != null) {
            backdrop.setAlpha(alpha);
        }
        invalidate();
    }

    /**
     * With true the items are hidden and come back one by one through the entrance animation;
     * with false they show at once. Either way the wheel then scrolls if it holds more items than
     * its arc shows.
     */
    public void reveal(boolean animated) {
        recycler.setAlpha(1f);
        if (animated) {
            layoutManager.playEntranceAnimation(new CircleLayoutManager.AnimationFinishCallback() {
                @Override
                public void onFinished() {
                    unlock();
                }
            });
        } else {
            unlock();
        }
    }

    private void unlock() {
        layoutManager.setEnabled(true);
        recycler.setScrollEnabled(layoutManager.hasMoreItems());
    }
}
