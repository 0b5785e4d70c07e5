/*
 * Animates from 0 to a target over one second with ValueAnimator, formatting each frame's value
 * and setting it as the text. Both public entry points go through countUp. The Shown interface
 * keeps countUp apart from the TextView, so it can feed any text sink.
 */
package com.ixnezo.shoushua.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * A number that counts up from zero to the value it is given.
 */
public class NumberBeat extends TextView {

    static final long DURATION = 1000;

    private final Shown text = new Shown() {
        @Override
        public void show(String number) {
            setText(number);
        }
    };

    public NumberBeat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Counts up to number, shown with two decimals. */
    public void showNumberWithAnimation(float number) {
        countUp(ValueAnimator.ofFloat(0, number), text, "%.2f");
    }

    /** Counts up to a whole number. */
    public void showNumberWithAnimation1(int number) {
        countUp(ValueAnimator.ofInt(0, number), text, "%d");
    }

    interface Shown {
        void show(String number);
    }

    /** Runs animator, showing each value it takes in format. */
    static void countUp(ValueAnimator animator, final Shown shown, final String format) {
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Locale.US keeps a dot as the decimal point on every device; for example, 12.5
                // shows as "12.50". The format must match the animator's value type, %.2f for
                // ofFloat's Float and %d for ofInt's Integer, otherwise String.format throws.
                shown.show(String.format(Locale.US, format, animation.getAnimatedValue()));
            }
        });
        animator.start();
    }
}
