/*
 * Shows a live back-camera preview on a SurfaceView, takes a single picture when the button is
 * tapped, writes the raw JPEG bytes to the file named in the start intent and finishes with
 * RESULT_OK. The camera opens only once CAMERA permission is held, either from the grant callback
 * in onCreate or from the check in onResume, and onPause releases it again. The preview needs both
 * an open camera and a live surface. Whichever of openCamera and surfaceCreated happens last
 * starts it through startPreview.
 */
package myapplication.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.ixnezo.shoushua.utils.MPermissionUtils;
import com.kaxiaozhu.four.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one photo with the back camera. In: "outputFilePath", where the JPEG is written, and
 * "contentType", what is photographed. Out (RESULT_OK): the same "contentType"; the caller reads the
 * photo from its file, as a full-size JPEG is too large to travel in the result.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

    /**
     * Non-null only between a successful Camera.open and onPause. Every use checks for null
     * because the surface callbacks and the button can fire while it is released.
     */
    private Camera camera;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. startPreview does nothing while it is
     * null.
     */
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        ((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
        findViewById(R.id.camera_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    // The button stays disabled so only one capture is requested. The activity
                    // finishes from onPictureTaken whether the write succeeds or fails.
                    v.setEnabled(false);
                    camera.takePicture(null, null, CameraActivity.this);
                }
            }
        });
        // If permission is denied, only the tips dialog is shown and the camera is never opened.
        MPermissionUtils.requestPermissionsResult(this, 1, new String[]{Manifest.permission.CAMERA},
                new MPermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        openCamera();
                    }

                    @Override
                    public void onPermissionDenied() {
                        MPermissionUtils.showTipsDialog(CameraActivity.this);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera that onPause released. On first launch this and the grant callback
        // may both call openCamera, and its null guard makes the second call a no-op.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // Releasing frees the device for other apps. Nulling the field lets the next onResume
            // open it again.
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable, and
            // returns null when there is no back camera. Both cases end in the toast and finish
            // below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        startPreview();
    }

    private void startPreview() {
        // Called from both openCamera and surfaceCreated, so it returns quietly until the other
        // half is ready.
        if (camera == null || holder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // A failed preview only shows a toast. The activity stays open, and a tap can still
            // try to take a picture.
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The bytes are written as delivered. The finally block closes the stream even if the
        // write throws. On failure no result is set, so the caller receives RESULT_CANCELED.
        try {
            FileOutputStream out = new FileOutputStream(getIntent().getStringExtra("outputFilePath"));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Intent result = new Intent();
        // Only the small contentType string goes back. The photo stays in its file, which keeps
        // the result intent small.
        result.putExtra("contentType", getIntent().getStringExtra("contentType"));
        setResult(RESULT_OK, result);
        finish();
    }
}
