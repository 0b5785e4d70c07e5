/*
 * Checks the permission helper. requestPermissionsResult grants at once when every permission is
 * held; otherwise it asks the activity for only the missing ones. onRequestPermissionsResult later
 * passes the answer to the listener given with the request, but only when the request code
 * matches. The listener appends to told, so the string shows both which outcome fired and how many
 * times.
 */
package com.ixnezo.shoushua.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MPermissionUtilsTest {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * A fresh activity is built through setup for each test, so permission state and requests do
     * not carry between tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Empty means no callback yet; each callback appends, so two calls would read
     * "grantedgranted".
     */
    private String told = "";

    private final MPermissionUtils.OnPermissionListener listener = new MPermissionUtils.OnPermissionListener() {
        @Override
        public void onPermissionGranted() {
            told += "granted";
        }

        @Override
        public void onPermissionDenied() {
            told += "denied";
        }
    };

    @Test
    public void permissionsAlreadyHeldAreGrantedAtOnce() {
        Shadows.shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // With every permission held, nothing is asked of the system.
        MPermissionUtils.requestPermissionsResult(activity, 1, PERMISSIONS, listener);
        assertEquals("granted", told);
        assertEquals(null, Shadows.shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionsAreAskedForAndTheAnswerGoesToTheListener() {
        // Only storage is held, so only camera should be asked for.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MPermissionUtils.requestPermissionsResult(activity, 1, PERMISSIONS, listener);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Nothing is told when the request is made; the listener waits for the answer.
        assertEquals("", told);
        // A result with another request code (2 against 1) is ignored.
        MPermissionUtils.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("", told);
        // The matching code with everything granted tells granted once.
        MPermissionUtils.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", told);
    }

    @Test
    public void aRefusalIsTold() {
        MPermissionUtils.requestPermissionsResult(activity, 1, PERMISSIONS, listener);
        // One denial among the results is enough for denied.
        MPermissionUtils.onRequestPermissionsResult(1, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("denied", told);
        // A second result for the same code does not call the listener again.
        MPermissionUtils.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("denied", told);
    }
}
