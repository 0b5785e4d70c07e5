/*
 * Converts between raw bytes and Base64 text with the Android codec, and turns Base64 text back
 * into a decoded bitmap.
 */
package com.ixnezo.shoushua.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Images to and from Base64 text, as the server takes and gives them.
 */
public class Base64Util {

    public static String encode(byte[] data) {
        // NO_WRAP keeps the output on one line, with no line breaks inside it.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The image in base64, or null when it is no image. */
    public static Bitmap convertStringToIcon(String base64) {
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
