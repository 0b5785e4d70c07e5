/*
 * Slides the second child sideways with the finger, within the first child's width, and settles it
 * open or shut on release; setStatus does the same from code. Both touch callbacks run through
 * track, which shares the down position, the last position and the dragging flag. Once a drag
 * starts, the layout takes the gesture from its children and keeps its parent from taking it.
 */
package com.ixnezo.shoushua.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row that swipes open: its first child (the delete button, at the right) lies under its
 * second child (the row's content). Dragging the content left uncovers the first child; let go past
 * half of its width the row opens, else it closes.
 */
public class SwipeListLayout extends FrameLayout {

    public enum Status {
        Open, Close
    }

    public interface OnSwipeStatusListener {
        void onStatusChanged(Status status);

        void onStartCloseAnimation();

        void onStartOpenAnimation();
    }

    private final int touchSlop;
    private Status status = Status.Close;
    private OnSwipeStatusListener listener;
    private float downX;
    private float lastX;
    private boolean dragging;

    public SwipeListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeStatusListener(OnSwipeStatusListener listener) {
        this.listener = listener;
    }

    public void setStatus(Status status, boolean smooth) {
        View content = getChildAt(1);
        float target = status == Status.Open ? -getChildAt(0).getWidth() : 0;
        // Stops a running slide first so it cannot carry on to the old target.
        content.animate().cancel();
        if (smooth) {
            // The animation callbacks fire on every smooth call, even when the status does not
            // change.
            if (listener != null) {
                if (status == Status.Open) {
                    listener.onStartOpenAnimation();
                } else {
                    listener.onStartCloseAnimation();
                }
            }
            content.animate().translationX(target);
        } else {
            content.setTranslationX(target);
        }
        // onStatusChanged fires only on a real change, and at once, before any slide finishes.
        if (this.status != status) {
            this.status = status;
            if (listener != null) {
                listener.onStatusChanged(status);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        // Returning true keeps the move and up events coming when no child took the down event.
        return true;
    }

    /** Follows a horizontal drag; true once the gesture is one, so the content's clicks are cancelled. */
    private boolean track(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Small moves inside the touch slop are not applied: lastX moves with them, so the
                // content follows only what comes after the drag starts.
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    View content = getChildAt(1);
                    float width = getChildAt(0).getWidth();
                    // Clamped between closed (0) and fully open: with a 120-pixel button at -100,
                    // a further 50 pixels left gives -120, not -150.
                    content.setTranslationX(Math.max(-width, Math.min(0, content.getTranslationX() + x - lastX)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // The row opens past half the width: with a width of 120, a release at -61
                    // opens and one at -60 closes.
                    boolean open = getChildAt(1).getTranslationX() < -getChildAt(0).getWidth() / 2f;
                    setStatus(open ? Status.Open : Status.Close, true);
                }
                dragging = false;
                break;
        }
        lastX = x;
        return dragging;
    }
}
