/*
 * Full-size floating panel that inflates its layout with a themed context and hosts a panel bar, a
 * recent apps list and a favorites list. Attaching slides the panel in from its side while fading
 * it in. Enabling or disabling the back key switches all three children into or out of edit mode.
 * dispatchTouchEvent sees every touch before the children: a horizontal drag past the slop takes
 * over the gesture and moves and fades the panel with the finger. On release the panel flings off
 * screen and action 2 is reported to the listener.
 */
package com.garnelin.easyswitch.ui.floating;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.garnelin.easyswitch.R;
import com.garnelin.easyswitch.util.DisplayUtils;

public class LargePanelView extends FloatingPanel {

    private View panelView;
    private ImageView backgroundImage;
    private ScrollView scrollView;

    private PanelBarView panelBar;
    private RecentAppsView recentAppsView;
    private FavoriteAppsView favoriteAppsView;

    /**
     * Raw start position of the touch in screen coordinates, with y shifted by the status bar
     * height; the shift cancels out in the differences computed below.
     */
    private float startX;
    private float startY;
    private float downX;
    private float downY;

    /**
     * A move must cover more than this horizontal distance of 40 dp before a drag starts.
     */
    private int dragSlop;
    private boolean dragging;
    /**
     * A quarter of the screen width, taken when the view is built; the panel starts this far from
     * its rest position when it appears.
     */
    private int offscreenOffset;

    public LargePanelView(Context context) {
        this(context, null, 0);
    }

    public LargePanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(wrapWithTheme(context), attrs, defStyleAttr);

        inflate(wrapWithTheme(context), R.layout.large_panel_view, this);

        panelView = findViewById(R.id.panel_view);
        backgroundImage = (ImageView) findViewById(R.id.panel_background);
        scrollView = (ScrollView) findViewById(R.id.panel_scroll_view);

        panelBar = (PanelBarView) findViewById(R.id.panel_bar);
        recentAppsView = (RecentAppsView) findViewById(R.id.recent_apps);
        favoriteAppsView = (FavoriteAppsView) findViewById(R.id.favorite_apps);

        dragSlop = DisplayUtils.dpToPx(getContext(), 40.0f);
        offscreenOffset = DisplayUtils.getScreenWidth() / 4;
    }

    public static LargePanelView create(Context context) {
        return new LargePanelView(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        if (scrollView != null) {
            // A reopened panel always starts scrolled to the top.
            scrollView.scrollTo(0, 0);
        }

        panelView.setAlpha(0);
        // A right-side panel starts a quarter screen width to the right, a left one to the left,
        // then slides to 0 over 250 ms. setListener(null) drops a dismiss listener left on the
        // view's animator.
        panelView.setTranslationX(panelDirection.isRight() ? offscreenOffset : -offscreenOffset);

        panelView.animate()
                .alpha(1)
                .translationX(0)
                .setStartDelay(0)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(null)
                .start();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void applyBackground(Drawable bg, int backgroundAlpha) {
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(bg);
        }
    }

    /**
     * Back key mode puts the bar, the recent list and the favorites into their edit state;
     * disableBackKey undoes each one.
     */
    @Override
    public void enableBackKey() {
        super.enableBackKey();
        if (panelBar != null) {
            panelBar.showEditLayer();
        }
        if (recentAppsView != null) {
            recentAppsView.onEnterEdit();
        }
        if (favoriteAppsView != null) {
            favoriteAppsView.enterEditMode();
        }
    }

    @Override
    public void disableBackKey() {
        super.disableBackKey();
        if (panelBar != null) {
            panelBar.showNormalLayer();
        }
        if (recentAppsView != null) {
            recentAppsView.onExitEdit();
        }
        if (favoriteAppsView != null) {
            favoriteAppsView.exitEditMode();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final float x = ev.getRawX();
        final float y = ev.getRawY() - DisplayUtils.getStatusBarHeight();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downX = ev.getX();
                downY = ev.getY();
                startX = x;
                startY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                // Drags are tracked only while a listener exists to receive the dismiss.
                if (actionListener != null) {
                    final float dy = Math.abs(y - startY);
                    final float dx = x - startX;
                    final float absDx = Math.abs(dx);
                    // A drag starts once the horizontal distance exceeds both the vertical
                    // distance and the slop. After that, every move follows the finger in either
                    // direction.
                    if ((!dragging && absDx > dy && absDx > dragSlop) || dragging) {
                        final float width = getWidth();
                        if (width != 0) {
                            // Alpha falls with distance: on a 1000 px wide panel a 250 px drag
                            // gives 0.75, and 1000 px or more gives 0. The width check avoids
                            // dividing by zero before layout.
                            panelView.setAlpha(Math.max(0, (width - absDx) / width));
                        }
                        panelView.setTranslationX(dx);

                        // Dragging moves are passed down as cancel, so children such as the scroll
                        // view drop their own handling of this gesture.
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                        dragging = true;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // The release position picks the fling direction: to the right of the start
                    // slides a full width right, otherwise left. Action 2 is sent from
                    // onAnimationEnd.
                    panelView.animate()
                            .alpha(0)
                            .translationX(x > startX ? getWidth() : -getWidth())
                            .setStartDelay(0)
                            .setDuration(300)
                            .setInterpolator(new DecelerateInterpolator())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (actionListener != null) {
                                        actionListener.onAction(2);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            })
                            .start();
                    dragging = false;
                }

                startX = startY = downX = downY = 0;
                break;

            case MotionEvent.ACTION_CANCEL:
                // A gesture the system takes away puts the panel back where it was.
                if (dragging) {
                    panelView.setAlpha(1f);
                    panelView.setTranslationX(0);
                    dragging = false;
                }
                break;
        }

        return super.dispatchTouchEvent(ev);
    }
}
