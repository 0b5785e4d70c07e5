/*
 * Shows short messages and a single loading dialog for the whole app. Centered toasts are posted
 * to a handler on the main looper and use the application context, so any thread may call them.
 * Top toasts are built on the caller's thread from the given context's application context. The
 * loading dialog lives in one static field, so showDialogLoading and dismissLoadingDialog act on
 * the same dialog whichever screen calls them.
 */
package com.gokuai.library.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.gokuai.library.CustomApplication;
import com.gokuai.library.R;

public class UtilDialog {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Dialog loadingDialog;

    public static void showNormalToast(int resId) {
        showNormalToast(CustomApplication.getInstance().getString(resId));
    }

    /** Safe from any thread: the toast is shown on the main thread. */
    public static void showNormalToast(final String msg) {
        // Posting delays the toast even when the caller is already on the main thread, so it
        // appears only after the caller's current work ends.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CustomApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showTopToast(Context context, int resId) {
        showTopToast(context, context.getString(resId));
    }

    public static void showTopToast(Context context, String msg) {
        // Unlike showNormalToast, nothing is posted here, so this must be called on a thread that
        // has a Looper.
        Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        // The toast sits at the top center, with 80 passed through Util.dip2px as its offset from
        // the top.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Util.dip2px(context, 80));
        toast.show();
    }

    public static void showNetDisconnectDialog() {
        showNormalToast(R.string.tip_net_disconnect);
    }

    /** Shows the one loading dialog, replacing one still showing. */
    public static void showDialogLoading(Context context, String msg, DialogInterface.OnKeyListener listener,
                                         boolean cancelable) {
        // The previous dialog is dismissed first, so at most one dialog is ever referenced.
        dismissLoadingDialog(context);
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setOnKeyListener(listener);
        loadingDialog = dialog;
        dialog.show();
    }

    public static void dismissLoadingDialog(Context context) {
        Dialog dialog = loadingDialog;
        // The field is cleared before dismissing, so it is null afterwards even if isShowing or
        // dismiss throws and the exception is only logged.
        loadingDialog = null;
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException e) {
            DebugFlag.logBugTracer("dismissLoadingDialog: " + e);
        }
    }
}
