/*
 * Draws a ring of coloured arcs, one per share in strPercent, from the top clockwise, with a text
 * amount centred in it. showNumberWithAnimation writes each string NumberBeat hands back into that
 * text and redraws; changing strPercent alone does not redraw, so the caller must invalidate.
 */
package com.ixnezo.shoushua.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring split into the shares of strPercent (red bag, upgrade and trade profit, in percent), with
 * an amount in its middle that counts up.
 */
public class RoundRateView extends View {

    private static final int[] COLORS = {Color.parseColor("#F25A4B"), Color.parseColor("#F5A623"),
            Color.parseColor("#3D8BF2")};

    public double[] strPercent = {0, 0, 0};

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private String number = "0.00";

    public RoundRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Counts the middle amount up to number, with two decimals. */
    public void showNumberWithAnimation(float number) {
        NumberBeat.countUp(ValueAnimator.ofFloat(0, number), new NumberBeat.Shown() {
            @Override
            public void show(String shown) {
                // The qualified name is needed because the method's parameter named number hides
                // the field.
                RoundRateView.this.number = shown;
                invalidate();
            }
        }, "%.2f");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight());
        float stroke = side / 10;
        ringPaint.setStrokeWidth(stroke);
        // Insets the oval by half the stroke so the stroke stays inside the view: for side 200 the
        // stroke is 20 and the oval spans 10 to 190.
        ring.set(stroke / 2, stroke / 2, side - stroke / 2, side - stroke / 2);
        float start = -90;
        for (int i = 0; i < strPercent.length && i < COLORS.length; i++) {
            // Percent to degrees, e.g. 25 sweeps 90; shares that sum below 100 leave a gap in the
            // ring.
            float sweep = (float) (strPercent[i] * 3.6);
            ringPaint.setColor(COLORS[i]);
            canvas.drawArc(ring, start, sweep, false, ringPaint);
            start += sweep;
        }
        textPaint.setTextSize(side / 7);
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the text's box is centred.
        canvas.drawText(number, side / 2, side / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
