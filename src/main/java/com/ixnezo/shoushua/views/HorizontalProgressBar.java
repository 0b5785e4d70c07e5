/*
 * A ProgressBar forced to the platform's horizontal style, together with a callback interface for
 * float progress values.
 */
package com.ixnezo.shoushua.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar.
 */
public class HorizontalProgressBar extends ProgressBar {

    public interface ProgressListener {
        void currentProgressListener(float currentProgress);
    }

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        // Passing the style attribute as defStyleAttr gives the horizontal look without a style in
        // the layout.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
