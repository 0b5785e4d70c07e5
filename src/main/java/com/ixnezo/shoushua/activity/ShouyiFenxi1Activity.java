/*
 * Shows the activity_shouyi_fenxi1 layout, makes the support action bar visible and sets its
 * title; nothing else happens here.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;

import com.gokuai.library.BaseActionBarActivity;
import com.kaxiaozhu.four.R;

public class ShouyiFenxi1Activity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shouyi_fenxi1);
		
		getSupportActionBar().show();
		setTitle("收益分析");
	}

}
