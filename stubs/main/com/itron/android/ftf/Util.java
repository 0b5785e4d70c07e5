// Stand-in for the itron SDK's byte helper Util (com.itron.android.ftf), which no registry serves.
// Only the member the app calls.
package com.itron.android.ftf;

public class Util {

    /** Upper-case hex of length bytes of data from offset. */
    public static String BinToHex(byte[] data, int offset, int length) {
        StringBuilder hex = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            hex.append(String.format("%02X", data[i] & 0xff));
        }
        return hex.toString();
    }
}
