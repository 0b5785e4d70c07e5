/*
 * Displays the activity_fenxiang layout when created, after the base activity's own setup, and
 * binds no views or listeners to it.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.widget.Button;

import com.gokuai.library.BaseActionBarActivity;
import com.kaxiaozhu.four.R;

public class FenxiangActivity extends BaseActionBarActivity {

    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fenxiang);
    }
}
