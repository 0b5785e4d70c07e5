/*
 * Collects touch strokes in a Path and shows the live stroke over a cached bitmap. On finger-up it
 * draws the stroke into that bitmap and empties the path. The bitmap is created in onSizeChanged,
 * so getCachebBitmap returns null until the view has been laid out with a non-zero size. clear
 * repaints the bitmap white and reports false to the CallBackGes listener, while ACTION_DOWN
 * reports true.
 */
package com.ixnezo.shoushua.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A signature pad: the finger draws black strokes onto a white bitmap the size of the view.
 */
public class PaintView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private CallBackGes callBack;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 4 dp converted to pixels; for example, density 2.0 gives an 8-px line.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setCallBack(CallBackGes callBack) {
        this.callBack = callBack;
    }

    /** The signature so far. */
    public Bitmap getCachebBitmap() {
        return cacheBitmap;
    }

    public void clear() {
        path.reset();
        // Before layout there is no canvas yet, so only the path is cleared.
        if (cacheCanvas != null) {
            cacheCanvas.drawColor(Color.WHITE);
        }
        invalidate();
        if (callBack != null) {
            callBack.isFouces(false);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new size replaces the bitmap with a blank white one, so strokes drawn before a resize
        // are lost; a zero size keeps the old bitmap.
        if (w > 0 && h > 0) {
            cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
            cacheCanvas.drawColor(Color.WHITE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cacheBitmap != null) {
            // The committed strokes are drawn first, then the unfinished stroke on top of them.
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // moveTo starts a new stroke without joining it to the end of the previous one.
                path.moveTo(event.getX(), event.getY());
                if (callBack != null) {
                    callBack.isFouces(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                if (cacheCanvas != null) {
                    // Committing at finger-up and then resetting keeps the path to the one stroke
                    // in progress, which is all that is redrawn as a path each frame.
                    cacheCanvas.drawPath(path, paint);
                }
                path.reset();
                break;
        }
        invalidate();
        // Returning true claims the gesture, so the move and up events keep arriving after the
        // down event.
        return true;
    }
}
