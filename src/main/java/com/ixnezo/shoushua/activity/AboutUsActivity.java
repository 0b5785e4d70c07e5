/*
 * Shows the app's installed version name on the about screen, read from the package manager for
 * the app's own package.
 */
package com.ixnezo.shoushua.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.kaxiaozhu.four.R;

/**
 * The app's name and installed version.
 */
public class AboutUsActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        getSupportActionBar().show();
        setTitle("关于我们");
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.screens_about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is installed while the app runs, so this is not expected; it
            // becomes an unchecked exception instead of being ignored.
            throw new IllegalStateException(e);
        }
    }
}
