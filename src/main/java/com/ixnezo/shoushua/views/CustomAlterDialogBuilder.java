/*
 * Shows a modal message dialog built on the platform AlertDialog.
 */
package com.ixnezo.shoushua.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.kaxiaozhu.four.R;

/**
 * A message with one OK button; only the button closes it, and it calls the given listener.
 */
public class CustomAlterDialogBuilder {

    public static void show(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.custom_alter_dialog_ok, listener)
                .setCancelable(false)
                .show();
    }
}
