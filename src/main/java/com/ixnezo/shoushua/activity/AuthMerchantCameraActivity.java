/*
 * Collects five merchant photos from the camera and submits them together. Tapping one of the five
 * image views records a slot number in state, asks for camera and storage permission, and starts
 * capture through UtilGetHeadImage. onActivityResult then reads the picture from the static
 * UtilGetHeadImage.photoPath, scales it, shows it in that slot's view and keeps its Base64 text in
 * the matching field. Submit checks that all five fields are filled, joins them and sends them
 * with the user's SaruNum via HandBrushHttpEngine, whose reply reaches onReceivedData while a
 * loading dialog is shown.
 */
package com.ixnezo.shoushua.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.Base64;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.Util;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushImageUtil;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.utils.MPermissionUtils;
import com.ixnezo.shoushua.utils.UtilGetHeadImage;
import com.ixnezo.shoushua.views.LoadingDialog;

public class AuthMerchantCameraActivity extends BaseActionBarActivity
		implements View.OnClickListener, HttpEngine.DataListener {
	private ImageView camera_zhizhao, camera_mentou ,camera_jingying ,camera_shouyin ,camera_card , return_btn;
	private LinearLayout prent_ll;
	private Button merchant_camera_submit;
	private UtilGetHeadImage mUtilGetHeadImage;
	private UserData userData;
	/**
	 * onClick sets 1 to 5, for mentou, zhizhao, jingying, shouyin and card in that order; while it
	 * is still 0, a capture result fills nothing.
	 */
	private int state; // 1,门头 2 执照 3经营场所
	/**
	 * zhizhao through card each hold their slot's Base64 text, null until captured; photo() writes
	 * every new encoding into cardPhoto as well.
	 */
	private String photoString, zhizhao, mentou,jingying,shouyin,card, cardPhoto;
	private LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_merchant_camera);
		initView();
		// The pending slot and all five encodings are restored, so a capture that finishes after
		// the activity was rebuilt still lands in the right field.
		if (savedInstanceState != null) {
			state = savedInstanceState.getInt("state");
			zhizhao = savedInstanceState.getString("zhizhao");
			mentou = savedInstanceState.getString("mentou");
			jingying = savedInstanceState.getString("jingying");
			shouyin = savedInstanceState.getString("shouyin");
			card = savedInstanceState.getString("card");
			cardPhoto = savedInstanceState.getString("cardPhoto");
			// The static path survives only while the process lives; after a process restart it is
			// empty and the copy saved in onSaveInstanceState is used.
			if (TextUtils.isEmpty(UtilGetHeadImage.photoPath)) {
				UtilGetHeadImage.photoPath = savedInstanceState.getString("photoPath");
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("state", state);
		outState.putString("zhizhao", zhizhao);
		outState.putString("mentou", mentou);
		outState.putString("jingying", jingying);
		outState.putString("shouyin", shouyin);
		outState.putString("card", card);
		outState.putString("cardPhoto", cardPhoto);
		outState.putString("photoPath", UtilGetHeadImage.photoPath);
	}

	private void initView() {
		dialog = new LoadingDialog(this);
		userData = HandBrushHttpEngine.getInstance().getUserData();
		// On a failed account check the activity finishes before any view is bound, so the view
		// fields and mUtilGetHeadImage stay null.
		if (!HandBrushUtil.checkAccountSign(this, userData)) {
			finish();
			return;
		}

		camera_zhizhao = (ImageView) findViewById(R.id.camera_zhizhao);
		camera_mentou = (ImageView) findViewById(R.id.camera_mentou);
		merchant_camera_submit = (Button) findViewById(R.id.merchant_camera_submit);
		merchant_camera_submit.setOnClickListener(this);
		camera_mentou.setOnClickListener(this);
		camera_zhizhao.setOnClickListener(this);
		// All slots share this one helper; where each result is shown is chosen by state in
		// onActivityResult.
		mUtilGetHeadImage = new UtilGetHeadImage(AuthMerchantCameraActivity.this,
				camera_zhizhao);
		
		
		prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
		fullScreen(this, prent_ll);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setOnClickListener(this);
		camera_jingying = (ImageView) findViewById(R.id.camera_jingying);
		camera_jingying.setOnClickListener(this);
		camera_shouyin = (ImageView) findViewById(R.id.camera_shouyin);
		camera_shouyin.setOnClickListener(this);
		camera_card = (ImageView)findViewById(R.id.camera_card);
		camera_card.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		if(mUtilGetHeadImage == null){
			mUtilGetHeadImage = new UtilGetHeadImage(AuthMerchantCameraActivity.this,null);
		}
		switch (v.getId()) {
		case R.id.return_btn:
			finish();
			break;
		// Each slot sets state before asking permission, because the capture result comes back
		// later through onActivityResult, which reads state to pick the field; all five slots use
		// request code 1 and the same grant and deny handling.
		case R.id.camera_zhizhao:
			state = 2;
			MPermissionUtils.requestPermissionsResult(AuthMerchantCameraActivity.this, 1, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
			,new MPermissionUtils.OnPermissionListener(){

				@Override
				public void onPermissionGranted() {
					mUtilGetHeadImage.captureImageInitialization();
				}

				@Override
				public void onPermissionDenied() {
					MPermissionUtils.showTipsDialog(AuthMerchantCameraActivity.this);
				}
			}
			);

			break;
		case R.id.camera_mentou:
			state = 1;
			MPermissionUtils.requestPermissionsResult(AuthMerchantCameraActivity.this, 1, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
			,new MPermissionUtils.OnPermissionListener(){

						@Override
						public void onPermissionGranted() {
							mUtilGetHeadImage.captureImageInitialization();
						}

						@Override
						public void onPermissionDenied() {
							MPermissionUtils.showTipsDialog(AuthMerchantCameraActivity.this);
						}
					}
			);

			break;
		case R.id.camera_jingying:
			state = 3;
			MPermissionUtils.requestPermissionsResult(AuthMerchantCameraActivity.this, 1, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
					,new MPermissionUtils.OnPermissionListener(){

						@Override
						public void onPermissionGranted() {
							mUtilGetHeadImage.captureImageInitialization();
						}

						@Override
						public void onPermissionDenied() {
							MPermissionUtils.showTipsDialog(AuthMerchantCameraActivity.this);
						}
					}
			);

			break;
		case R.id.camera_shouyin:
			state = 4;
			MPermissionUtils.requestPermissionsResult(AuthMerchantCameraActivity.this, 1, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
					,new MPermissionUtils.OnPermissionListener(){

						@Override
						public void onPermissionGranted() {
							mUtilGetHeadImage.captureImageInitialization();
						}

						@Override
						public void onPermissionDenied() {
							MPermissionUtils.showTipsDialog(AuthMerchantCameraActivity.this);
						}
					}
			);

			break;
		case R.id.camera_card:
			state = 5;
			//选择卡照片
			MPermissionUtils.requestPermissionsResult(AuthMerchantCameraActivity.this, 1, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
					,new MPermissionUtils.OnPermissionListener(){

						@Override
						public void onPermissionGranted() {
							mUtilGetHeadImage.captureImageInitialization();
						}

						@Override
						public void onPermissionDenied() {
							MPermissionUtils.showTipsDialog(AuthMerchantCameraActivity.this);
						}
					}
			);

			break;
		case R.id.merchant_camera_submit:
			// Checks run in the order zhizhao, mentou, jingying, shouyin, card; the first empty
			// one shows its toast and stops the submit.
			if(TextUtils.isEmpty(zhizhao)){
				Toast.makeText(AuthMerchantCameraActivity.this, "营业执照不可为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if(TextUtils.isEmpty(mentou)){
				Toast.makeText(AuthMerchantCameraActivity.this, "门头照片不可为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if(TextUtils.isEmpty(jingying)){
				Toast.makeText(AuthMerchantCameraActivity.this, "经营场所照片不可为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if(TextUtils.isEmpty(shouyin)){
				Toast.makeText(AuthMerchantCameraActivity.this, "收银台照片不可为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if(TextUtils.isEmpty(card)){
				Toast.makeText(AuthMerchantCameraActivity.this, "结算卡照片不可为空", Toast.LENGTH_SHORT).show();
				return;
			}
			// The five encodings go out as one comma-joined string in that fixed order, along with
			// the SaruNum.
			HandBrushHttpEngine.getInstance().auth_merchant_camera(AuthMerchantCameraActivity.this,
					userData.getSaruNum(), zhizhao + "," + mentou + "," + jingying + "," + shouyin + "," + card);
			break;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Forwarding lets MPermissionUtils call the listener registered in onClick.
		MPermissionUtils.onRequestPermissionsResult(requestCode,permissions,grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Decodes the file at UtilGetHeadImage.photoPath, scales it to fit inside 600 by 600 keeping
	 * its aspect, shows it on imageView and returns its compressed bytes as Base64. With an empty
	 * path nothing is decoded and the current cardPhoto is returned.
	 */
	private String photo(ImageView imageView) {
		String photoString = UtilGetHeadImage.photoPath;
		if (!TextUtils.isEmpty(photoString)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(photoString);
			float width = 600;
			float height = 600;
			options.inJustDecodeBounds = false;

			// Getting bitmap original width and height
			int mWidth = bitmap.getWidth();
			int mHeight = bitmap.getHeight();

			// Creating a matrix for resizing purpose
			Matrix matrix = new Matrix();

			// The smaller ratio wins so both sides fit: 1200 by 900 gives 0.5 and about 0.667, so
			// 0.5 and a 600 by 450 result; 300 by 200 gives 2.0 and 3.0, so it is enlarged to 600
			// by 400.
			float scaleWidth = width / mWidth;
			float scaleHeight = height / mHeight;
			float scale = (scaleHeight < scaleWidth) ? scaleHeight : scaleWidth;
			matrix.postScale(scale, scale);

			// Resizing the original scale
			Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, mWidth,
					mHeight, matrix, true);

			// The original is recycled only after the scaled copy has been made from it.
			bitmap.recycle();

			imageView.setImageBitmap(newBitmap);

			int ivWidth = getWindowManager().getDefaultDisplay().getWidth()
					- Util.dip2px(AuthMerchantCameraActivity.this, 24f);
			int ivHeight = ivWidth * 600 / 750;

			cardPhoto = Base64.encodeBytes(HandBrushImageUtil
					.compressImageToByteArray(newBitmap));
		}
		return cardPhoto;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 113 with RESULT_OK is handled; a cancelled capture leaves every field
		// as it was.
		if (requestCode == 113 && resultCode == RESULT_OK) {
			if (state == 1) {		//门头
				mentou = photo(camera_mentou);
				DebugFlag.logBugTracer("选择的是门头");
			} else if (state == 2) {	//执照照片
				DebugFlag.logBugTracer("选择的是执照");
				zhizhao = photo(camera_zhizhao);
			}else if(state == 3){	//经营
				jingying = photo(camera_jingying);
				DebugFlag.logBugTracer("选择的是经营");
			}else if(state == 4){//收银台
				DebugFlag.logBugTracer("选择的是收银台");
				 shouyin = photo(camera_shouyin);
			}else if(state == 5){
				DebugFlag.logBugTracer("选择的是卡照片");
				 card = photo(camera_card);
			}
			
		}

	}
	
	@Override
	public void onReceivedData(int apiId, Object object, int errorId) {
		// errorId 1 shows the network dialog for any apiId; apart from that only apiId 85 replies
		// are handled.
		if (errorId == 1) {
			UtilDialog.showNetDisconnectDialog();
		} else if (apiId == 85) {
			if (object != null) {
				UserData resultData = (UserData) object;
				// Result code 0 gives a toast, an action.auth1 broadcast for any registered
				// receiver and then closes the activity; other codes show the server's message.
				if (resultData.getResultCode() == 0) {
					UtilDialog.showNormalToast("提交成功");
					Intent intent = new Intent();
					intent.setAction("action.auth1");
					sendBroadcast(intent);
					finish();
				} else {
					UtilDialog.showNormalToast(resultData.getErrorMsg());
				}
			} else {
				UtilDialog
						.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
			}
		}
	}

	@Override
	public void onRequestStart(int apiId) {
		// Touching outside cannot close the dialog while the request runs; onRequestEnd dismisses
		// it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onRequestEnd(int apiId) {

		dialog.dismiss();
	}
}
