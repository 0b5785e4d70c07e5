/*
 * Collects dialog settings through chained setters and turns them into an AlertDialog in create.
 * Nothing is shown until the caller shows the returned Dialog.
 */
package com.gokuai.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builds the library's alert dialog. The positive button always shows; the negative one shows when its
 * text or listener was set. A button calls its listener, if any, and closes the dialog.
 */
public class CustomAlertDialogCreater {

    public interface DialogBtnListner {
        void onClick(Dialog dialog);
    }

    private final Context context;
    private String title;
    private String message;
    private View view;
    private String positiveText;
    private String negativeText;
    private DialogBtnListner positiveListener;
    private DialogBtnListner negativeListener;
    /**
     * Either negative setter sets this, so a listener alone still adds a negative button with the
     * default msg_btnCancel text.
     */
    private boolean hasNegative;

    private CustomAlertDialogCreater(Context context) {
        this.context = context;
    }

    public static CustomAlertDialogCreater build(Context context) {
        return new CustomAlertDialogCreater(context);
    }

    public CustomAlertDialogCreater setTitle(String title) {
        this.title = title;
        return this;
    }

    public CustomAlertDialogCreater setMessage(String message) {
        this.message = message;
        return this;
    }

    public CustomAlertDialogCreater setView(View view) {
        this.view = view;
        return this;
    }

    public CustomAlertDialogCreater setPositiveText(String text) {
        this.positiveText = text;
        return this;
    }

    public CustomAlertDialogCreater setNegativeText(String text) {
        this.negativeText = text;
        hasNegative = true;
        return this;
    }

    public CustomAlertDialogCreater setOnPositiveListener(DialogBtnListner listener) {
        this.positiveListener = listener;
        return this;
    }

    public CustomAlertDialogCreater setOnNegativeListener(DialogBtnListner listener) {
        this.negativeListener = listener;
        hasNegative = true;
        return this;
    }

    public Dialog create() {
        // An unset title, message or view is passed as null, and a missing positive text falls
        // back to the msg_btnOK string.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(view)
                .setPositiveButton(positiveText != null ? positiveText : context.getString(R.string.msg_btnOK),
                        clickOf(positiveListener));
        if (hasNegative) {
            builder.setNegativeButton(negativeText != null ? negativeText : context.getString(R.string.msg_btnCancel),
                    clickOf(negativeListener));
        }
        // Each call to create builds a new dialog from the current settings.
        return builder.create();
    }

    /**
     * Connects the platform click callback to DialogBtnListner; with a null listener the button
     * only closes the dialog. The cast holds because the dialog is the AlertDialog built in
     * create.
     */
    private static DialogInterface.OnClickListener clickOf(final DialogBtnListner listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick((Dialog) dialog);
                }
            }
        };
    }
}
