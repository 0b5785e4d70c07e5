/*
 * Checks a set of runtime permissions and asks only for those not yet granted. The pending
 * listener and request code are kept in static fields until the activity forwards its result. The
 * state is shared by all callers, so a second request made before the first is answered replaces
 * the first listener. onRequestPermissionsResult matches the code, clears the pending state and
 * then calls back. It reports granted only when every returned result is granted.
 */
package com.ixnezo.shoushua.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.kaxiaozhu.four.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: asks for those not yet granted and tells a listener whether all were given.
 * The activity hands its onRequestPermissionsResult on to onRequestPermissionsResult here.
 */
public class MPermissionUtils {

    /**
     * Each result that is forwarded and matches calls exactly one of these two methods.
     */
    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    /**
     * -1 means no request is pending; it is reset after every matched result.
     */
    private static int mRequestCode = -1;
    private static OnPermissionListener mOnPermissionListener;

    /** Calls the listener at once when every permission is held, else asks the user for the rest. */
    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                OnPermissionListener listener) {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            // For example, asking for camera and storage while only camera is held requests just
            // storage.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        // The state is stored only when a system prompt follows. The all-granted path calls back
        // at once and leaves any earlier pending request untouched.
        mRequestCode = requestCode;
        mOnPermissionListener = listener;
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]), requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with another request code, or results that arrive with nothing pending, are
        // ignored.
        if (requestCode != mRequestCode || mOnPermissionListener == null) {
            return;
        }
        OnPermissionListener listener = mOnPermissionListener;
        // Cleared before the callback so that a listener starting a new request keeps its freshly
        // stored state, and a repeated delivery is ignored.
        mOnPermissionListener = null;
        mRequestCode = -1;
        // The results cover only the permissions that were requested, that is, those missing at
        // request time; a single denial is enough.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionDenied();
                return;
            }
        }
        // An empty result array counts as denied, since nothing was confirmed.
        if (grantResults.length > 0) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied();
        }
    }

    /** Tells the user a permission is missing and offers the app's settings page to grant it. */
    public static void showTipsDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.permission_tips_title)
                .setMessage(R.string.permission_tips_message)
                .setNegativeButton(R.string.permission_tips_cancel, null)
                .setPositiveButton(R.string.permission_tips_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI names this app, so the settings screen opens on its own
                        // details page.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                })
                .show();
    }
}
