/*
 * Encodes bytes with the platform Base64 encoder as one unbroken line.
 */
package com.gokuai.library.util;

public class Base64 {
    /** RFC 4648 Base64 without line breaks. */
    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
