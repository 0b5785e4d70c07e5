package com.gokuai.library;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the app's screens: an action bar with a back button and a title, hidden until a screen shows
 * it (most screens draw their own title bar), and the status-bar handling of {@link #fullScreen}.
 */
public class BaseActionBarActivity extends AppCompatActivity implements View.OnClickListener {
    private View homeBackBtn;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate builds the window. This theme provides the
        // support action bar; without it getSupportActionBar returns null and the lines below
        // fail.
        setTheme(R.style.Theme_ActionBar);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // The built-in title and icon are turned off so that only the custom layout shows.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.gk_action_bar);
        View bar = actionBar.getCustomView();
        homeBackBtn = bar.findViewById(R.id.gk_home_back);
        homeBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button only finishes this screen.
                finish();
            }
        });
        titleView = (TextView) bar.findViewById(R.id.gk_title);
        // The title starts as the activity label; later setTitle calls reach it through
        // onTitleChanged.
        titleView.setText(getTitle());
        // The bar is hidden at once; a subclass calls getSupportActionBar().show() to use it.
        actionBar.hide();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // This can run before onCreate has found the title view.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public View getHomeBackBtn() {
        return homeBackBtn;
    }

    /**
     * Left empty so that subclasses can override it and register this activity as their click
     * listener.
     */
    @Override
    public void onClick(View v) {
    }

    /** Lays the screen under a status bar of the app's colour, with {@code bar} as tall as the status bar. */
    public void fullScreen(Activity activity, LinearLayout bar) {
        // Before KitKat nothing is changed and the bar view is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the content is laid out behind the status bar and the bar is
            // tinted. On KitKat the status bar is made translucent instead.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.newapp_bg));
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        bar.setVisibility(View.VISIBLE);
        // bar must sit inside a LinearLayout, or this cast fails.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();
        // Uses the system's status_bar_height dimension; when it isn't found, the spacer gets
        // height 0.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        params.height = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        bar.setLayoutParams(params);
    }
}
