/*
 * One callback through which the signature pad reports filling or emptying.
 */
package com.ixnezo.shoushua.views;

/**
 * Told by PaintView whether it holds a signature: true when a stroke starts, false when cleared.
 */
public interface CallBackGes {
    void isFouces(boolean isFouces);
}
