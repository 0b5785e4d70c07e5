/*
 * Draws one stroke on a PaintView and checks both its cached bitmap and the focus callback. A
 * stroke marks the pad as signed and paints pixels along its path; clear() whitens the same bitmap
 * and reports it as unsigned. Native graphics mode is needed so that Bitmap pixels are really
 * drawn and can be read back.
 */
package com.ixnezo.shoushua.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintViewTest {

    /**
     * This stays null until the callback fires, so the Boolean.TRUE check proves that isFouces was
     * really called.
     */
    private Boolean signed;

    @Test
    public void aStrokeMarksTheSignatureAndClearWhitensIt() {
        PaintView pad = new PaintView(RuntimeEnvironment.getApplication(), null);
        pad.setCallBack(new CallBackGes() {
            @Override
            public void isFouces(boolean isFouces) {
                signed = isFouces;
            }
        });
        // Measuring and laying out at 200 by 100 gives the view its size, and the cached bitmap's
        // width of 200 reflects it.
        pad.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 200, 100);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, 100, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_UP, 180, 50, 0));
        // The bitmap is kept as a reference and read again after clear(). That check passes only
        // because clear() whitens this very bitmap.
        Bitmap signature = pad.getCachebBitmap();
        assertEquals(Boolean.TRUE, signed);
        assertEquals(200, signature.getWidth());
        // (100, 50) lies on the horizontal stroke from x 20 to x 180 at y 50. (100, 10) is 40
        // pixels above it and stays white.
        assertNotEquals(Color.WHITE, signature.getPixel(100, 50));
        assertEquals(Color.WHITE, signature.getPixel(100, 10));
        pad.clear();
        assertEquals(Color.WHITE, signature.getPixel(100, 50));
        assertEquals(Boolean.FALSE, signed);
    }
}
