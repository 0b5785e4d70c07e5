/*
 * A titleless Dialog whose content is the loading_dialog layout.
 */
package com.ixnezo.shoushua.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.kaxiaozhu.four.R;

/**
 * The busy indicator the screens show while a request runs: a spinner with a line of text.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_dialog);
    }
}
