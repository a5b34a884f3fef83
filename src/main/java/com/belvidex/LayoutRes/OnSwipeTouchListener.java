/*
 * Detects flings on a view through a GestureDetector and turns them into calls to three empty
 * hooks that subclasses override. A mostly horizontal fling of at least 100 px and 100 px/s calls
 * onSwipeRight or onSwipeLeft by the sign of dx. A mostly vertical downward one calls
 * onSwipeBottom. onTouch passes every event to the detector, and the watchOnly flag chosen by the
 * constructor decides whether the touch is reported as consumed.
 */
package com.belvidex.LayoutRes;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns flings into onSwipeLeft/onSwipeRight (horizontal) and onSwipeBottom (downward).
 * The (Context, int type) form only watches: onTouch returns false, so a ListView still scrolls
 * and takes clicks.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100, SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;
    private final boolean watchOnly;

    public OnSwipeTouchListener(Context context) {
        this(context, false);
    }

    public OnSwipeTouchListener(Context context, int type) {
        this(context, true);
    }

    private OnSwipeTouchListener(Context context, boolean watchOnly) {
        this.watchOnly = watchOnly;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent report the down event as
                // handled, so onTouch returns true for it when watchOnly is false.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null; no swipe is reported then.
                if (e1 == null)
                    return false;
                float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
                // A tie between |dx| and |dy| goes to the vertical branch. Example: dx = -150, dy
                // = 40 and velocityX = -300 pass both thresholds and call onSwipeLeft.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY)
                        return false;
                    if (dx > 0)
                        onSwipeRight();
                    else
                        onSwipeLeft();
                    return true;
                }
                // Only downward moves count (dy positive, since y grows downward); an upward fling
                // returns false.
                if (dy > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
                    onSwipeBottom();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        // In watch-only mode this is always false, so the view's own handling still runs after the
        // detector has seen the event.
        return !watchOnly && handled;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeBottom() {
    }
}
