/*
 * Checks that UtilGetHeadImage starts CameraActivity for a result, with an output path under the
 * account-auth folder. It also checks that teamDealActivityResult turns the camera's answer into
 * that path. Constants.REQUESTCODE_PICK_FROM_CAMERA ties the two halves together: it must match
 * both when the camera is started and when the result is handled.
 */
package com.ixnezo.shoushua.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import myapplication.camera.CameraActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilGetHeadImageTest {

    @Test
    public void aPhotoIsTakenIntoTheAuthFolderAndItsFileComesBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UtilGetHeadImage headImage = new UtilGetHeadImage(activity, new ImageView(activity));
        headImage.captureImageInitialization();
        // Robolectric's shadow records the intent and its request code instead of launching the
        // camera.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Constants.REQUESTCODE_PICK_FROM_CAMERA, started.requestCode);
        String path = started.intent.getStringExtra("outputFilePath");
        // The path handed to the camera is the same value kept in the static photoPath, and that
        // is what the result handler returns below.
        assertEquals(UtilGetHeadImage.photoPath, path);
        assertTrue(path.startsWith(Constants.FILE_ACCOUNT_AUTH));

        // A cancelled capture yields null. RESULT_OK yields the stored path even though the
        // returned Intent carries no data, so the file location comes from photoPath, not from the
        // Intent.
        assertNull(headImage.teamDealActivityResult(Constants.REQUESTCODE_PICK_FROM_CAMERA, Activity.RESULT_CANCELED, null));
        assertEquals(path, headImage.teamDealActivityResult(Constants.REQUESTCODE_PICK_FROM_CAMERA, Activity.RESULT_OK, new Intent()));
    }
}
