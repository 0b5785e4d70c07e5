// Stand-in for Chris Banes' Android-PullToRefresh library (com.handmark.pulltorefresh), which no
// registry serves: a layout around one scrolling view that reports a pull down at its top and a
// pull up at its bottom to an OnRefreshListener2, and stays refreshing until onRefreshComplete().
// Only the members the app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public final void onRefreshComplete() {
        // Only clears the flag; the library also hides its loading header here.
        refreshing = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && listener != null
                && !Float.isNaN(downY)) {
            float dy = ev.getY() - downY;
            // A pull down needs the view at its top, a pull up needs it at its bottom; one a gesture.
            if (dy > touchSlop && mode != Mode.DISABLED && mode != Mode.PULL_FROM_END
                    && !refreshableView.canScrollVertically(-1)) {
                refreshing = true;
                downY = Float.NaN;
                listener.onPullDownToRefresh(this);
            } else if (dy < -touchSlop && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH)
                    && !refreshableView.canScrollVertically(1)) {
                refreshing = true;
                downY = Float.NaN;
                listener.onPullUpToRefresh(this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
