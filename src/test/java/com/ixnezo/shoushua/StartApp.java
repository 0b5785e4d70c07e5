/*
 * Starts AppServer once for the class, with port argument 0, and hands its url to the app through
 * the url_api_server system property. It then asks the package manager for this package's launch
 * intent and builds that activity with Robolectric. After idling the main looper so posted work
 * runs, it walks the view tree to print visible texts and draws the decor view into a bitmap. The
 * property is set in @BeforeClass, before any activity is built.
 */
package com.ixnezo.shoushua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnezo.shoushua.server.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The program's start here: the server stand-in on loopback, the app pointed at it, the manifest's launcher
 * screen opened; its texts are printed and a picture of it is written to target/StartApp.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("url_api_server", AppServer.start(0).url());
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the launch intent's component, so whichever activity the
        // manifest marks as launcher is built, with that intent as its start intent.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Runs messages posted during setup, so texts filled in afterwards are in place before
        // printing and drawing.
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        System.out.println(screen.getClass().getSimpleName() + " at " + System.getProperty("url_api_server"));
        printTexts(root);
        // At xhdpi one dp is two pixels, so with the w360dp-h640dp qualifiers a full-window decor
        // view is 720 by 1280 pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(picture));
        // FileOutputStream does not create directories, so target/ must already exist.
        try (OutputStream out = new FileOutputStream("target/StartApp.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/StartApp.png");
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews, including Button and EditText subclasses, are treated as leaves whose
        // children are not visited.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint instead, so input fields still show what they ask
            // for; other empty texts print nothing.
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            // Other ViewGroups are walked depth first, in child order, so texts print in layout
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
