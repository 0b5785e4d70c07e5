/*
 * Exercises a SwipeListLayout inflated from nocard_item by dispatching horizontal drags and by
 * calling setStatus directly. Every status the listener reports is recorded in changes. The row is
 * measured at 480 pixels wide so the delete button gets a real width, and the swipe distances are
 * derived from that width. The tests check the open threshold, the content view's translation when
 * open or closed, and that the listener fires only on a real change.
 */
package com.ixnezo.shoushua.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.kaxiaozhu.four.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeListLayoutTest {

    private SwipeListLayout row;
    private View content;
    private int deleteWidth;
    private final List<SwipeListLayout.Status> changes = new ArrayList<SwipeListLayout.Status>();

    @Before
    public void setUp() {
        // A parent is passed to inflate so the row gets FrameLayout layout params before it is
        // measured.
        FrameLayout list = new FrameLayout(RuntimeEnvironment.getApplication());
        row = (SwipeListLayout) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.nocard_item, list, false);
        list.addView(row);
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 480, row.getMeasuredHeight());
        content = row.findViewById(R.id.nocard_choose_cardbg_ll);
        // The width is read only after layout. Before layout it would be 0, and every swipe
        // distance derived from it would collapse to nothing.
        deleteWidth = row.findViewById(R.id.tv_delete).getWidth();
        row.setOnSwipeStatusListener(new SwipeListLayout.OnSwipeStatusListener() {
            @Override
            public void onStatusChanged(SwipeListLayout.Status status) {
                changes.add(status);
            }

            @Override
            public void onStartCloseAnimation() {
            }

            @Override
            public void onStartOpenAnimation() {
            }
        });
    }

    /**
     * Sends a down, five evenly spaced moves and an up, one millisecond apart, all at y 10. For
     * example, with fromX 400 and toX 320 the moves land at 384, 368, 352, 336 and 320.
     */
    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        for (int i = 1; i <= 5; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 10, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 6, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void swipingLeftPastHalfTheDeleteButtonOpensTheRow() {
        // A drag of 0.8 of the delete width is past the half-way point that the test name gives as
        // the open threshold. The next test's 0.3 falls short of it.
        swipe(400, 400 - deleteWidth * 0.8f);
        assertEquals(SwipeListLayout.Status.Open, changes.get(0));
        // Closing without animation must put the translation back to 0 at once and report Close as
        // the second change.
        row.setStatus(SwipeListLayout.Status.Close, false);
        assertEquals(0f, content.getTranslationX(), 0);
        assertEquals(SwipeListLayout.Status.Close, changes.get(1));
    }

    @Test
    public void aShortSwipeLeavesTheRowClosed() {
        swipe(400, 400 - deleteWidth * 0.3f);
        // No change is reported at all, so a row that stays closed does not fire Close.
        assertEquals(0, changes.size());
    }

    @Test
    public void openingWithoutAnimationUncoversTheDeleteButton() {
        row.setStatus(SwipeListLayout.Status.Open, false);
        // When open, the content is shifted left by exactly the delete button's width.
        assertEquals(-deleteWidth, content.getTranslationX(), 0);
        // Setting the same status again is not reported, so the change list keeps a single entry.
        row.setStatus(SwipeListLayout.Status.Open, false);
        assertEquals(1, changes.size());
    }
}
