/*
 * A plain HorizontalScrollView under its own name, usable from layout XML through the two-argument
 * constructor.
 */
package com.ixnezo.shoushua.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A row of items that scrolls sideways.
 */
public class HorizontalListView extends HorizontalScrollView {

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
