/*
 * A RecyclerView whose touch handling depends on two flags. With scrolling on, it behaves as a
 * normal RecyclerView. With scrolling off, it either still takes drags away from its children or
 * lets every touch pass through to them.
 */
package com.garnelin.easyswitch.ui.floating;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

// Scrolling container whose scrolling and touch interception can be switched off.
class ScrollGuardView extends RecyclerView {
    private boolean scrollEnabled = true;
    private boolean interceptEnabled = true;

    public ScrollGuardView(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }
    
    public void setInterceptEnabled(boolean enabled) {
        interceptEnabled = enabled;
    }

    private float downY, downX;
    private boolean dragging;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else if (!interceptEnabled) {
            // Here scrollEnabled is false, so touches are never intercepted and go to the
            // children.
            return scrollEnabled;
        }
        final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if(dragging) {
                    return true;
                }
                // The distance is measured from the previous event, not from the down point,
                // because the reference point is reset on every move. With an 8 px slop, two 6 px
                // moves never start a drag.
                double diff = Math.sqrt(((ev.getX() - downX) * (ev.getX() - downX)) + ((ev.getY() - downY) * (ev.getY() - downY)));

                downX = ev.getX();
                downY = ev.getY();
                if (diff > touchSlop) {
                    dragging = true;
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // dragging stays set for the rest of the gesture, so every later move is
                // intercepted; it resets on release or cancel.
                dragging = false;
                break;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // super.onTouchEvent runs only when both flags are on. Otherwise the event is consumed or
        // declined purely by scrollEnabled.
        boolean fallbackResult = scrollEnabled;
        if(scrollEnabled && interceptEnabled) {
            //disallow parent handling scroll events
            this.getParent().requestDisallowInterceptTouchEvent(true);
            fallbackResult &= super.onTouchEvent(motionEvent);
        } else if(!interceptEnabled) {
            fallbackResult = scrollEnabled;
        }
        return fallbackResult;
    }
}
