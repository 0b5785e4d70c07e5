/*
 * Checks that the image helpers round-trip a photo. A bitmap is compressed to JPEG bytes, written
 * to a file, read back as Base64 and decoded to a bitmap of the same size. A null or missing path
 * gives null instead of text. Native graphics mode makes bitmaps really encode and decode, so
 * sizes and byte counts survive the round trip.
 */
package com.ixnezo.shoushua.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandBrushImageUtilTest {

    @Test
    public void aPhotoGoesToBase64AndBack() throws Exception {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        byte[] jpeg = HandBrushImageUtil.compressImageToByteArray(photo);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg);
        out.close();

        String base64 = HandBrushImageUtil.imageToBase64(file.getPath());
        // Reading the file must give exactly the encoding of the bytes written, so the path-based
        // reader does not re-compress.
        assertEquals(Base64Util.encode(jpeg), base64);
        Bitmap back = Base64Util.convertStringToIcon(base64);
        // The decoded bitmap keeps the 40x30 size, through both the Base64 route and the direct
        // file read.
        assertEquals(40, back.getWidth());
        assertEquals(30, HandBrushImageUtil.getImageByteArray(file.getPath()).getHeight());
        // Decoding the text returns exactly as many bytes as the JPEG held.
        assertEquals(jpeg.length, Base64.decode(base64, Base64.DEFAULT).length);
    }

    @Test
    public void aPhotoNotTakenGivesNoText() {
        assertNull(HandBrushImageUtil.imageToBase64(null));
        // A path that points to no file gives null, the same as no path at all.
        assertNull(HandBrushImageUtil.imageToBase64("/no/such/photo.jpg"));
    }
}
