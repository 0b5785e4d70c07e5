package com.ixnezo.shoushua.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Photos taken for the server: JPEG bytes, Base64 text, or a bitmap to show.
 */
public class HandBrushImageUtil {

    private static final int JPEG_QUALITY = 80;

    public static byte[] compressImageToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    /** The file at path in Base64, or null when there is no path or no such file. */
    public static String imageToBase64(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return Base64Util.encode(out.toByteArray());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The image in the file at path. */
    public static Bitmap getImageByteArray(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
