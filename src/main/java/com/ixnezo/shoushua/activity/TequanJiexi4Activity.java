/*
 * Shows the static "privilege analysis" page from activity_tequan_jiexi4, with the action bar
 * visible and that text as title.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;

import com.gokuai.library.BaseActionBarActivity;
import com.kaxiaozhu.four.R;

public class TequanJiexi4Activity extends BaseActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tequan_jiexi4);
		getSupportActionBar().show();
		setTitle("特权解析");
	}

}
