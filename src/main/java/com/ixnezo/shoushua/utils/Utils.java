/*
 * Static helpers shared by the screens: a click debounce, a height fix for a ListView placed
 * inside scrolling content, and the update prompt that hands the download to HandBrushUtil. The
 * debounce keeps one last-click time for the whole app. A click on any guarded control therefore
 * blocks clicks on every other guarded control for a second.
 */
package com.ixnezo.shoushua.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gokuai.library.CustomAlertDialogCreater;
import com.ixnezo.shoushua.data.AndroidVersion;

/**
 * Small helpers of the screens.
 */
public class Utils {

    private static final long MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Starts one interval in the past so the first click always passes: at uptime 0, 0 − (−1000) =
     * 1000 is not under 1000.
     */
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    /**
     * False for a click within a second of the last one let through, so a double tap acts once. A
     * clock set back (a test's) lets the click through.
     */
    public static boolean isNotFastClick() {
        long now = SystemClock.uptimeMillis();
        // For example, after a click at 5000, a click at 5600 gives 600 < 1000 and is refused; a
        // click at 6000 passes and becomes the new reference. Refused clicks don't move
        // lastClickTime.
        if (now >= lastClickTime && now - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /** Makes a list as tall as all its rows, so it can sit in a scrolling page without scrolling itself. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no recycled view, so this costs one getView per item.
            View item = adapter.getView(i, null, listView);
            // Zero specs are UNSPECIFIED in both directions, so each row reports its natural
            // height.
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count − 1. For example, 3 rows of 50 px with 2-px
        // dividers and no padding give 150 + 4 = 154. With an empty adapter, max keeps the divider
        // part at 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }

    /** Offers the server's newer version; OK downloads it, with the progress in a notification. */
    public static void showVersionUpdateDialog(final Activity activity, final AndroidVersion version) {
        CustomAlertDialogCreater.build(activity).setTitle("版本更新").setMessage(version.getMessage())
                .setOnPositiveListener(new CustomAlertDialogCreater.DialogBtnListner() {
                    @Override
                    public void onClick(Dialog dialog) {
                        HandBrushUtil.downloadApk(activity, version);
                    }
                }).setOnNegativeListener(null).create().show();
    }
}
