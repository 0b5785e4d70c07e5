/*
 * Reads image files from disk, then passes the bytes on as Base64 text through Base64Util or as a
 * decoded bitmap. It also compresses a bitmap to JPEG bytes. readFile is the only path to the
 * disk. Every failure there, whether a null path, a missing file or a read error, comes back as
 * null, and the public methods pass that null on.
 */
package com.ixnezo.shoushua.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Photos taken for the server: JPEG bytes, Base64 text, or a bitmap to show.
 */
public class HandBrushImageUtil {

    /**
     * Quality on the 0–100 scale of Bitmap.compress; lower values give smaller files with more
     * loss.
     */
    private static final int JPEG_QUALITY = 80;

    public static byte[] compressImageToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    /** The file at path in Base64, or null when there is no path or no such file. */
    public static String imageToBase64(String path) {
        byte[] data = readFile(path);
        return data == null ? null : Base64Util.encode(data);
    }

    /** The image in the file at path, or null. */
    public static Bitmap getImageByteArray(String path) {
        return decode(path, new BitmapFactory.Options());
    }

    /** The image in the file at path decoded with options, or null. */
    static Bitmap decode(String path, BitmapFactory.Options options) {
        byte[] data = readFile(path);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] readFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            // An open failure, including a missing file, throws IOException and is caught below as
            // null.
            FileInputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads in 8192-byte chunks; the loop ends when read returns -1 at end of file.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                // The finally block closes the stream even when a read throws; an exception from
                // close also ends in null.
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
