/*
 * Lets an activity lay out beneath the status bar and styles that bar. setStatusBar chooses the
 * mechanism by API level: from 21 it uses layout flags and a bar background that can be coloured,
 * and before 21 it uses the translucent-status flag. getStatusBarHeight gives the height of the
 * area the bar then covers. setStatusTextColor switches the bar's icons and text for light
 * backgrounds.
 */
package com.ixnezo.shoushua.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The status bar of screens that draw under it.
 */
public class NoticeUtils {

    /** Height of the status bar in pixels, 0 if the system doesn't say. */
    public static int getStatusBarHeight(Context context) {
        // Looks up the framework's own dimension by name; getIdentifier returns 0 when the name
        // isn't found.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Lays the screen out under the status bar. The bar keeps the theme's colour when
     * useThemeColor, else it turns transparent unless keepColor.
     */
    public static void setStatusBar(Activity activity, boolean useThemeColor, boolean keepColor) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            // OR-ing keeps the flags already set. LAYOUT_FULLSCREEN puts content under the bar,
            // and LAYOUT_STABLE keeps the insets fixed when bars show or hide.
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // This flag is needed for setStatusBarColor to have any effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (!useThemeColor && !keepColor) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        } else {
            // Below 21 the bar can't be coloured, so both booleans are ignored on this path.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** Dark status bar text on a light screen when dark, light text otherwise (API 23 and later). */
    public static void setStatusTextColor(boolean dark, Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = activity.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Only the light-status-bar bit is set or cleared; every other visibility flag is
            // kept.
            decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
