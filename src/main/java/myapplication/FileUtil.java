/*
 * Returns the same path, pic.jpg in the app's private files directory, on every call.
 */
package myapplication;

import android.content.Context;

import java.io.File;

/**
 * Where the camera screen saves the photo it takes.
 */
public class FileUtil {

    public static File getSaveFile(Context context) {
        return new File(context.getFilesDir(), "pic.jpg");
    }
}
