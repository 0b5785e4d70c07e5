package myapplication.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.kaxiaozhu.four.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import myapplication.FileUtil;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraActivityTest {

    @Test
    public void theShotIsSavedAndReturnedWithWhatWasPhotographed() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File output = FileUtil.getSaveFile(app);
        Intent intent = new Intent(app, CameraActivity.class)
                .putExtra("outputFilePath", output.getAbsolutePath())
                .putExtra("contentType", "IDCardFront");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        camera.findViewById(R.id.camera_take).performClick();

        ShadowActivity shadow = Shadows.shadowOf(camera);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("IDCardFront", shadow.getResultIntent().getStringExtra("contentType"));
        assertEquals("", shadow.getResultIntent().getStringExtra("photoStr"));
        assertTrue(output.isFile());
    }
}
