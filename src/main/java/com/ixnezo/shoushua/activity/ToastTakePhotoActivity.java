/*
 * Shows a sample photo and tips before the user takes an identity photo, chosen by the "type"
 * intent extra. Types "1" and "2" show the two ID card samples, "3" a portrait sample with its own
 * tips, and "4" the credit card sample; any other value leaves the layout's defaults. The confirm
 * button returns the launching intent, type included, as RESULT_OK.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.kaxiaozhu.four.R;

/**
 * 身份认证拍照提示页面
 */
public class ToastTakePhotoActivity extends BaseActionBarActivity {
	/**
	 * 提示图片
	 */
	private ImageView mIV_Toast;
	/**
	 * 已知晓点击按钮
	 */
	private Button mBtn_GoTakePhoto;
	/**
	 * 类型
	 */
	private String type;
	private TextView auth_tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toast_take_photo);
		getSupportActionBar().show();

		setTitle("范例");
		type = getIntent().getStringExtra("type");

		mIV_Toast = (ImageView) findViewById(R.id.toast_iv);
		auth_tip = (TextView)findViewById(R.id.auth_tip);
		// equals is called on the literal, so a missing extra simply matches no case.
		if ("1".equals(type)) {
			mIV_Toast.setImageResource(R.drawable.auth_idcard1);
			auth_tip.setText("1. 请确保“身份证”相关信息全部清晰\n" +
					"2. 身份证请保持平铺效果\n" +
					"3. 支持JPG图片格式，大小不要超过500KB\n" +
					"4. 可以通过相机拍摄或者扫描仪方式获得照片\n");
		} else if ("2".equals(type)) {
			mIV_Toast.setImageResource(R.drawable.auth_idcard2);
			auth_tip.setText("1. 请确保“身份证”相关信息全部清晰\n" +
					"2. 身份证请保持平铺效果\n" +
					"3. 支持JPG图片格式，大小不要超过500KB\n" +
					"4. 可以通过相机拍摄或者扫描仪方式获得照片\n");
		} else if ("3".equals(type)) {
			mIV_Toast.setImageResource(R.drawable.paizhao_shili);
			auth_tip.setText("1. 免冠、勿化妆，露出五官并清晰可见\n" +
					"2. 请露出手臂\n" +
					"3. 照片请勿作任何修饰或软件处理\n" +
					"4. 身份证全部信息需清晰无遮挡，否则无法通过认证");
		} else if ("4".equals(type)) {
			mIV_Toast.setImageResource(R.drawable.auth_bank);
			auth_tip.setText("1. 请确保“信用卡”相关信息全部清晰\n" +
					"2. 信用卡请保持平铺效果\n" +
					"3. 支持JPG图片格式，大小不要超过500KB\n" +
					"4. 可以通过相机拍摄或者扫描仪方式获得照片\n");
		}

		mBtn_GoTakePhoto = (Button) findViewById(R.id.confirm_take_photo_btn);
		// The activity itself is the listener; onClick below passes the click to the base class
		// first, then handles this button's id.
		mBtn_GoTakePhoto.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.confirm_take_photo_btn:
			// 携带type一起返回回去
			setResult(RESULT_OK, getIntent());
			finish();
			break;

		default:
			break;
		}
	}
}
