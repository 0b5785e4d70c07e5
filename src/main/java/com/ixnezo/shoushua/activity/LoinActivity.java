/*
 * Screen-adaptation test screen. On creation it inflates the login layout and logs the display's
 * pixel size and density. It then logs the account image's width two ways, so the two can be
 * compared in logcat: the width from its layout params, and the width it measures to on its own.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gokuai.library.BaseActionBarActivity;
import com.kaxiaozhu.four.R;

/**
 * 屏幕适配测试
 * */
public class LoinActivity extends BaseActionBarActivity{
	private ImageView mIV_Account;
	private ImageView mIV_Test;  //测试用的
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		getScreenInfo();
		mIV_Account = (ImageView)findViewById(R.id.account_iv);
		
		// The layout-param width is whatever the XML declared. It is a pixel count only for a
		// fixed size, and -1 or -2 for match_parent or wrap_content.
		Log.d("test", "适配后的宽度px："+mIV_Account.getLayoutParams().width);
		Log.d("test", "m自适应宽度px："+getViewWidth(mIV_Account));
	}
	
	//测量获取控件宽度
	public int getViewWidth(ImageView view){
		// Runs a measure pass with -2 for both specs, so a measured size exists before the first
		// layout. onCreate calls this before the view has ever been laid out.
		view.measure(-2, -2);
		return view.getMeasuredWidth();
	}
	
	//测量获取控件高度
	public int getViewHeight(LinearLayout view){
		view.measure(-2, -2);
		return view.getMeasuredHeight();
	}
	
	//获取系统相关信息
	public void getScreenInfo(){
		// 获取屏幕信息
		DisplayMetrics dm =new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;               // 屏幕宽（像素，如：480px）
		int screenHeight = dm.heightPixels;             // 屏幕高（像素，如：800px）
		float density = dm.density;                     // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
		int densityDpi = dm.densityDpi;                 // 屏幕密度（每寸像素：120/160/240/320）
		Log.d("test", "屏幕宽度："+dm.widthPixels);
		Log.d("test", "屏幕高度："+dm.heightPixels);
		Log.d("test", "屏幕密度倍数："+dm.density);
		Log.d("test", "屏幕密度dpi："+dm.densityDpi);
	
	}
	
	

}
