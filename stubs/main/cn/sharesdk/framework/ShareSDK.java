/*
 * Stand-in for ShareSDK's ShareSDK entry point (not served by any registry). Sharing to outside platforms
 * is not available here; the SDK only starts and stops.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }
}
