/*
 * Displays one message that the launching Intent passes as a parcelable HomeMessageData. onCreate
 * runs initView first, which sets up the full-screen root and the back button, and then init. init
 * checks the account and stops early if the check fails. Otherwise it sets the promotion link text
 * and its target from the customer level, fills in the message title, content and time, and picks
 * a header image by message type. When the "state" extra is "0", it also sends an "action.message"
 * broadcast.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.HomeMessageData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

public class MsgContentActivity extends BaseActionBarActivity {

	private TextView mTV_MsgTitle;
	private TextView mTV_MsgContent;
	private TextView mTV_MsgTime;
	private UserData userData;
	private HomeMessageData msgData;
	private LinearLayout prent_ll;
	private ImageView return_btn;
	private LinearLayout message_join_iv;
	private TextView message_join_tv;
	private View msg_line;
	private ImageView message_title_img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_content);
		initView();
		init();

	}
	private void init(){



		userData = HandBrushHttpEngine.getInstance().getUserData();

		if(!HandBrushUtil.checkAccountSign(this, userData))
		{
			finish();
			// finish() does not end the method, so this return keeps the code below from binding
			// views and reading userData on a rejected account.
			return;
		}

		mTV_MsgTitle = (TextView) findViewById(R.id.msg_title_tv);
		mTV_MsgContent = (TextView) findViewById(R.id.msg_content_tv);
		mTV_MsgTime = (TextView) findViewById(R.id.msg_time_tv);
		message_join_tv = (TextView) findViewById(R.id.message_join_tv);
		msg_line = findViewById(R.id.msg_line);
		message_title_img = (ImageView) findViewById(R.id.message_title_img);
		message_join_iv = (LinearLayout) findViewById(R.id.message_join_iv);
		message_join_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The level is read at click time from the userData stored in init. Level "1"
				// opens WoyaoShengjiActivity and any other level opens JoinDailiActivity. The
				// label set below uses the same test, so the text matches where the tap goes.
				if (userData.getCustomerLevel().equals("1")){
					Intent intent = new Intent(MsgContentActivity.this,WoyaoShengjiActivity.class);
					startActivity(intent);
				}else {
					Intent intent = new Intent(MsgContentActivity.this,JoinDailiActivity.class);
					startActivity(intent);
				}
			}
		});
		if(userData.getCustomerLevel().equals("1")){
			message_join_tv.setText("更多利润返佣？快速加入创业合伙人>>");
		}else{
			message_join_tv.setText("更多升级返佣？快速加入普通代理>>");
		}

		// The extra's key is the simple class name, so the sender must use that same key. If the
		// extra is missing, the text views keep their layout defaults.
		msgData = (HomeMessageData) getIntent().getParcelableExtra(HomeMessageData.class.getSimpleName());
		if(msgData != null){
			
			mTV_MsgTitle.setText(msgData.getTitle());
			mTV_MsgContent.setText(msgData.getContent());
			mTV_MsgTime.setText(msgData.getCreateTime());

			String type = msgData.getType();
			// Only types 3, 5 and 6 make the link row and divider visible; the other listed types
			// only swap the header image. Types 3 and 6 share the same image, and any unlisted
			// type leaves the image and row as the layout defines them.
			if (type.equals("1")){
				message_title_img.setImageResource(R.drawable.message_shenhe_tips1);
			}else if (type.equals("2")){
				message_title_img.setImageResource(R.drawable.message_jiaoyi_tips1);
			}else if (type.equals("3")){
				msg_line.setVisibility(View.VISIBLE);
				message_join_iv.setVisibility(View.VISIBLE);
				message_title_img.setImageResource(R.drawable.message_lirun_tips1);
			}else if (type.equals("4")){
				message_title_img.setImageResource(R.drawable.message_zhuce_tips1);
			}else if (type.equals("5")){
				message_join_iv.setVisibility(View.VISIBLE);
				msg_line.setVisibility(View.VISIBLE);
				message_title_img.setImageResource(R.drawable.message_shengji_tips1);
			}else if (type.equals("6")){
				message_join_iv.setVisibility(View.VISIBLE);
				msg_line.setVisibility(View.VISIBLE);
				message_title_img.setImageResource(R.drawable.message_lirun_tips1);
			}else if (type.equals("7")){
				message_title_img.setImageResource(R.drawable.message_jiesuan_tips1);
			}else if (type.equals("8")){
				message_title_img.setImageResource(R.drawable.message_xitong_tips1);
			}
		}

		// Sends a broadcast with the "action.message" action, which any receiver registered for
		// that action can react to.
		if(getIntent().getStringExtra("state").equals("0")){
			Intent in = new Intent();
			in.setAction("action.message");
			sendBroadcast(in);
		}
	}
	/**
	 * Only calls the superclass; no listeners or receivers are registered here that would need
	 * releasing.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

	}
	
	private void initView(){
		prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
		// fullScreen is applied to the root layout before init runs, so it happens even when the
		// account check then closes the screen.
		fullScreen(this, prent_ll);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	

}
