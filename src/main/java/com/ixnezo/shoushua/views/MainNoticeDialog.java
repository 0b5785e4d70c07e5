/*
 * Builder collects the text and the open button's listener. create inflates a layout, fills
 * main_dialog_money and wires main_dialog_open through bind. The protected constructor and bind
 * let a subclass reuse all this with another layout and extra buttons, as MainRedbagDialog does.
 * Any such layout must contain both ids, or the findViewById results are null and create fails.
 */
package com.ixnezo.shoushua.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.kaxiaozhu.four.R;

/**
 * A notice from the server shown on the home screen: its text and one button, built by Builder.
 */
public class MainNoticeDialog {

    public static class Builder {
        protected final Context context;
        private final int themeResId;
        private final int layoutResId;
        private String money;
        private DialogInterface.OnClickListener openListener;

        public Builder(Context context, int themeResId) {
            this(context, themeResId, R.layout.main_notice_dialog);
        }

        protected Builder(Context context, int themeResId, int layoutResId) {
            this.context = context;
            this.themeResId = themeResId;
            this.layoutResId = layoutResId;
        }

        /** The text shown: the notice for this dialog, the amount for the red bag. */
        public Builder setMoney(String money) {
            this.money = money;
            return this;
        }

        public Builder setOpenButton(DialogInterface.OnClickListener listener) {
            openListener = listener;
            return this;
        }

        public Dialog create() {
            // Each call builds a new Dialog, so one Builder can create several.
            Dialog dialog = new Dialog(context, themeResId);
            View content = LayoutInflater.from(context).inflate(layoutResId, null);
            ((TextView) content.findViewById(R.id.main_dialog_money)).setText(money);
            // Passes BUTTON_POSITIVE as which, so one shared listener can tell this button from
            // the close button's BUTTON_NEGATIVE.
            bind(dialog, content.findViewById(R.id.main_dialog_open), openListener, DialogInterface.BUTTON_POSITIVE);
            dialog.setContentView(content);
            return dialog;
        }

        /** A click on button calls listener with the dialog, or just closes the dialog without one. */
        protected static void bind(final Dialog dialog, View button,
                                   final DialogInterface.OnClickListener listener, final int which) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // With a listener set, the dialog stays open unless the listener dismisses
                        // it.
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
