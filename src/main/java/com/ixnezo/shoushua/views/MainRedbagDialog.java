/*
 * Reuses MainNoticeDialog.Builder with the red bag layout and adds a close button wired through
 * the same bind.
 */
package com.ixnezo.shoushua.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.kaxiaozhu.four.R;

/**
 * The daily red bag offered on the home screen: the amount on a red envelope, an open button and a
 * close cross, built by Builder.
 */
public class MainRedbagDialog {

    public static class Builder extends MainNoticeDialog.Builder {
        private DialogInterface.OnClickListener closeListener;

        public Builder(Context context, int themeResId) {
            super(context, themeResId, R.layout.main_redbag_dialog);
        }

        public Builder setCloseButton(DialogInterface.OnClickListener listener) {
            closeListener = listener;
            return this;
        }

        @Override
        public Dialog create() {
            // super.create has already set the content view, so dialog.findViewById can reach the
            // close cross; without a close listener, the cross just dismisses.
            Dialog dialog = super.create();
            bind(dialog, dialog.findViewById(R.id.main_dialog_close), closeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }
    }
}
