/*
 * Keeps the photo's path in the static photoPath between launch and result.
 * captureImageInitialization must therefore run before teamDealActivityResult, and a newer capture
 * overwrites the path of an earlier one. The result is matched by
 * Constants.REQUESTCODE_PICK_FROM_CAMERA, so the activity must forward its onActivityResult here.
 */
package com.ixnezo.shoushua.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

import myapplication.camera.CameraActivity;

/**
 * Takes a photo for a form with the app's camera screen into Constants.FILE_ACCOUNT_AUTH, and shows
 * it small in the form's image view when it comes back.
 */
public class UtilGetHeadImage {

    private static final int THUMBNAIL_WIDTH = 400;

    /** The file of the last photo asked for. */
    public static String photoPath;

    private final Activity activity;
    private ImageView mIB_HeadImg;

    public UtilGetHeadImage(Activity activity, ImageView headImg) {
        this.activity = activity;
        this.mIB_HeadImg = headImg;
    }

    /** The image view the next photo is shown in. */
    public void setmIB_HeadImg(ImageView headImg) {
        mIB_HeadImg = headImg;
    }

    public void captureImageInitialization() {
        File dir = new File(Constants.FILE_ACCOUNT_AUTH);
        // Creates any missing directories first; the result is not checked.
        dir.mkdirs();
        // The millisecond timestamp gives each capture its own file name.
        photoPath = new File(dir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("outputFilePath", photoPath);
        activity.startActivityForResult(intent, Constants.REQUESTCODE_PICK_FROM_CAMERA);
    }

    /** The photo's file when this result brings one, after showing it; else null. */
    public String teamDealActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != Constants.REQUESTCODE_PICK_FROM_CAMERA || resultCode != Activity.RESULT_OK) {
            return null;
        }
        if (mIB_HeadImg != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image's size and returns no bitmap.
            options.inJustDecodeBounds = true;
            HandBrushImageUtil.decode(photoPath, options);
            options.inJustDecodeBounds = false;
            // For example, a 4000-px-wide photo gives 4000 / 400 = 10; the decoder rounds this
            // down to a power of two, 8, which is about 500 px. When the file can't be read,
            // outWidth stays 0, the sample size becomes 1 and the second decode also gives null.
            options.inSampleSize = Math.max(1, options.outWidth / THUMBNAIL_WIDTH);
            mIB_HeadImg.setImageBitmap(HandBrushImageUtil.decode(photoPath, options));
        }
        // The path is returned even when no image view is set.
        return photoPath;
    }
}
