/*
 * Shows the account and recommendation screen, filling it from one summary request and routing
 * taps to the matching screens. onActivityCreated creates the loading dialog and calls init, which
 * checks the user, sends the fuwu request, binds the views and registers this fragment as the
 * click and refresh listener. The answer comes back through onReceivedData, which fills the update
 * dates and three count badges and sets success, which three of the taps wait for. A
 * pull-to-refresh waits 500 ms through mHandler, then stops the spinner and sends the same request
 * again.
 */
package com.ixnezo.shoushua.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.MoreInfo;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.views.LoadingDialog;
import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.reflect.Field;

public class FragmentAccount extends BaseFragment implements
		HttpEngine.DataListener, View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{
	private LinearLayout prent_ll;
	private LinearLayout recomm_customer,recomm_profite,recomm_redbag,
	account_recomm_erweima,account_industryNews,account_recomm_regist,account_recomm_zhengce,
	account_recomm_wenan,account_other_regist,account_recomm_mpos;
	private SwipeRefreshLayout id_swipe_account;
	private TextView account_recomm_wenan_time,account_industryNews_time;
	private UserData userData;
	private boolean flag = true;
	/**
	 * Becomes true after the first non-null response with apiId 70 and is never reset, so later
	 * failed refreshes keep the last moreInfo in use.
	 */
	private boolean success = false;
	private LoadingDialog dialog;
	/**
	 * Last summary from apiId 70; onClick reads its role only when success is true.
	 */
	private MoreInfo moreInfo;
	private ImageView recomm_customer_img,recomm_profite_img,recomm_redbag_img;
	/**
	 * Count badges on the customer, profit and red-bag icons, created in init.
	 */
	BadgeView badge3,badge4,badge5;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		DebugFlag.logBugTracer("onActivityCreated");
		dialog = new LoadingDialog(getActivity());
		init();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DebugFlag.logBugTracer("onCreateView");
		return inflater.inflate(R.layout.fragment_account_layout, container, false);
	}

	/**
	 * Views are looked up through the activity, which works because the fragment's layout is
	 * attached by the time onActivityCreated runs.
	 */
	private void init() {
		userData = HandBrushHttpEngine.getInstance().getUserData();
		// When the check fails the host activity is finished and nothing below runs, so no views,
		// badges or listeners are bound.
		if(!HandBrushUtil.checkAccountSign(getActivity(), userData)){
			getActivity().finish();
		}else{
			// The request goes out before the views are bound; its answer is handled later in
			// onReceivedData.
			HandBrushHttpEngine.getInstance().fuwu(this, userData.getSaruNum());
			
			prent_ll = (LinearLayout) getActivity().findViewById(R.id.prent_ll);
			// prent_ll is the spacer that fullScreen sizes to the status bar height.
			fullScreen(this, prent_ll);
			id_swipe_account = (SwipeRefreshLayout) getActivity().findViewById(R.id.id_swipe_account);
			id_swipe_account.setOnRefreshListener(this);
			account_recomm_erweima = (LinearLayout) getActivity().findViewById(R.id.account_recomm_erweima);
			recomm_customer = (LinearLayout) getActivity().findViewById(R.id.recomm_customer);
			recomm_profite = (LinearLayout) getActivity().findViewById(R.id.recomm_profite);
			recomm_redbag = (LinearLayout) getActivity().findViewById(R.id.recomm_redbag);
			recomm_customer_img = (ImageView) getActivity().findViewById(R.id.recomm_customer_img);
			recomm_profite_img = (ImageView) getActivity().findViewById(R.id.recomm_profite_img);
			recomm_redbag_img = (ImageView) getActivity().findViewById(R.id.recomm_redbag_img);
			account_recomm_wenan_time = (TextView) getActivity().findViewById(R.id.account_recomm_wenan_time);
			account_industryNews_time = (TextView) getActivity().findViewById(R.id.account_industryNews_time);
			account_recomm_wenan = (LinearLayout) getActivity().findViewById(R.id.account_recomm_wenan);
			account_industryNews = (LinearLayout) getActivity().findViewById(R.id.account_industryNews);
			account_recomm_regist = (LinearLayout) getActivity().findViewById(R.id.account_recomm_regist);
			account_recomm_zhengce = (LinearLayout) getActivity().findViewById(R.id.account_recomm_zhengce);
			account_other_regist = (LinearLayout) getActivity().findViewById(R.id.account_other_regist);
			account_recomm_mpos = (LinearLayout) getActivity().findViewById(R.id.account_recomm_mpos);
			// Each BadgeView is tied to its icon and stays hidden until onReceivedData shows it.
			badge3 = new BadgeView(getActivity(), recomm_customer_img);
			badge4 = new BadgeView(getActivity(), recomm_profite_img);
			badge5 = new BadgeView(getActivity(), recomm_redbag_img);
			
			account_recomm_erweima.setOnClickListener(this);
			recomm_customer.setOnClickListener(this);
			recomm_profite.setOnClickListener(this);
			recomm_redbag.setOnClickListener(this);
			account_recomm_wenan.setOnClickListener(this);
			account_industryNews.setOnClickListener(this);
			account_recomm_regist.setOnClickListener(this);
			account_recomm_zhengce.setOnClickListener(this);
			account_other_regist.setOnClickListener(this);
			account_recomm_mpos.setOnClickListener(this);
		}
	}

	//状态栏沉浸式
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void fullScreen(Fragment fragment,LinearLayout linear_bar) {
		// Below API 19 nothing changes and the spacer keeps its size from the layout.
		if (Build.VERSION.SDK_INT >= 19) {
			if (Build.VERSION.SDK_INT >= 21) {
				// On API 21 and up the content is laid out behind the status bar, and the window
				// draws the bar itself in the newapp_bg colour.
				View decorView = fragment.getActivity().getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				decorView.setSystemUiVisibility(option);
				fragment.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				fragment.getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.newapp_bg));
			} else {
				// On API 19 and 20 only a translucent status bar is available, set by OR-ing the
				// flag into the window attributes.
				Window window = fragment.getActivity().getWindow();
				WindowManager.LayoutParams attributes = window.getAttributes();
				int flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
				attributes.flags |= flagTranslucentStatus;
				window.setAttributes(attributes);
			}
			// The spacer gets the bar's height so the content below starts under the status bar
			// and is not covered by it.
			linear_bar.setVisibility(View.VISIBLE);
			// 获取状态栏高度 
			int statusHeight = getStatusBarHeight();
			android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) linear_bar.getLayoutParams();
			params.height = statusHeight;
			linear_bar.setLayoutParams(params);
		}
	}
	
	//状态栏高度
	public int getStatusBarHeight() {
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int x = 0, statusBarHeight = 0;
		try {
			// Reflection reads the platform's internal resource id for the status bar height, then
			// turns it into pixels for this screen.
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
		e.printStackTrace();  }
		return statusBarHeight;
	}

	@Override
	public View initView() {
		return null;
	}

	@Override
	public void onReceivedData(int apiId, Object object, int errorId) {
		// errorId 1 shows the disconnect dialog; any other errorId still goes on to check the
		// apiId.
		if(errorId == 1){
			UtilDialog.showNetDisconnectDialog();
		}else{
			// Only apiId 70 responses are handled; others are ignored here.
			if(apiId == 70){
				if(object != null){
					success = true;
					moreInfo = (MoreInfo) object;
					account_recomm_wenan_time.setText("最近更新 "+moreInfo.getRecommDate());
					account_industryNews_time.setText("最近更新 "+moreInfo.getNewsDate());
					// The profit value is cut to an int for its badge, so 3.75 shows as 3 and 0.5
					// counts as 0, which hides the badge.
					double profite = moreInfo.getProfiteToday();
					int customer = moreInfo.getMyCustomerToday();
					int redbag = moreInfo.getRedBagNum();
					// A badge shows a non-zero count and is hidden again when a refresh returns 0.
					if (customer!=0) {
						badge3.setText(String.valueOf(customer));
						badge3.setTextSize(12.0f);
						badge3.show();
					} else {
						badge3.setVisibility(View.GONE);
					}
					if ((int)profite!=0) {
						badge4.setText(String.valueOf((int)profite));
						badge4.setTextSize(12.0f);
						badge4.show();
					} else {
						badge4.setVisibility(View.GONE);
					}
					if (redbag!=0) {
						badge5.setText(String.valueOf(redbag));
						badge5.setTextSize(12.0f);
						badge5.show();
					} else {
						badge5.setVisibility(View.GONE);
					}
				}else{
					// A null result with apiId 70 leaves success and the badges as they were and
					// only shows a toast.
					UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
				}
			}
		}
	}
	@Override
	public void onRequestStart(int apiId) {
		// The blocking dialog appears only for apiId 71 and 72 and cannot be closed by tapping
		// outside; onRequestEnd dismisses it for the same two ids.
		if(apiId == 72){
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}else if(apiId == 71){
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	@Override
	public void onRequestEnd(int apiId) {
		if(apiId == 72){
			dialog.dismiss();
		}else if(apiId == 71){
			dialog.dismiss();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recomm_customer:
			// This entry, profit and promotion all read moreInfo.getRole(), so each one waits for
			// success and shows a please-wait toast until the first summary arrives.
			if (success) {
				Intent intent3 = new Intent();
				intent3.putExtra("saru", userData.getSaruNum());
				intent3.putExtra("phone", HandBrushUtil.getPhoneNum(getActivity()));
				intent3.putExtra("type", moreInfo.getRole());
				intent3.setClass(getActivity(), MyCustomerActivity.class);
				startActivity(intent3);
			}else{
				UtilDialog.showNormalToast("请稍候");
			}
			break;
		case R.id.recomm_profite:
			if (success) {
				Intent intent4 = new Intent();
				intent4.putExtra("type", moreInfo.getRole());
				intent4.putExtra("phone", HandBrushUtil.getPhoneNum(getActivity()));
				intent4.setClass(getActivity(), MyProfiteActivity.class);
				startActivity(intent4);
			}else{
				UtilDialog.showNormalToast("请稍候");
			}
			break;
		case R.id.recomm_redbag:
			// The red-bag page opens in the web view screen, with the saru number and type=0 added
			// to the URL query.
			Intent intent4 = new Intent(getActivity(), DetailsWebVideoActivity.class);
			intent4.putExtra("type", "recommredbag");
			intent4.putExtra("name", "每日红包");
			intent4.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/dayredbag/redEnvelope?saruLruid=" + userData.getSaruNum() +"&type=0");
			startActivity(intent4);
			break;
		case R.id.account_recomm_mpos:
			// The MPOS page is opened the same way, keyed only by the saru number.
			Intent intentManage = new Intent(getActivity(), DetailsWebVideoActivity.class);
            intentManage.putExtra("type", "mposmanage");
            intentManage.putExtra("name", "MPOS管理");
            intentManage.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/v5/mall/mposorder/index?saruLruid=" + userData.getSaruNum());
            startActivity(intentManage);
			break;
		case R.id.account_recomm_wenan:
			startActivity(new Intent(getActivity(), ShareWenAnActivity.class));
			break;
		case R.id.account_industryNews:
			startActivity(new Intent(getActivity(), IndustryNewsActivity.class));
			break;
		case R.id.account_recomm_erweima:
			// The QR-code screen gets the user's name and the stored phone number and needs no
			// summary data.
			Intent intent = new Intent();
			intent.putExtra("name", userData.getName());
			intent.putExtra("phone", HandBrushUtil.getPhoneNum(getActivity()));
			intent.setClass(getActivity(), RecommErweimaActivity.class);
			startActivity(intent);
			break;
		case R.id.account_recomm_regist:
			Intent intent1 = new Intent();
			intent1.putExtra("type", "h5");
			intent1.setClass(getActivity(), FuwuTequanActivity.class);
			startActivity(intent1);
			break;
		case R.id.account_recomm_zhengce:
			if (success) {
				Intent intent2 = new Intent(getActivity(),PromotionActivity.class);
				intent2.putExtra("role", moreInfo.getRole());
				startActivity(intent2);
			}else{
				UtilDialog.showNormalToast("请稍候");
			}
			break;
		case R.id.account_other_regist:
			startActivity(new Intent(getActivity(), OtherRegistActivity.class));
			break;
		default:
			break;
		}
	}
	@Override
	public void onRefresh() {
		// The spinner stays up for 500 ms and is then cleared in handleMessage before the new
		// answer arrives.
		mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 500);
	}
	/**
	 * Message code that tells mHandler a refresh is due.
	 */
	private static final int REFRESH_COMPLETE = 784;
	/**
	 * A no-argument Handler uses the looper of the thread that creates the fragment, so the
	 * spinner and the request run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:
				id_swipe_account.setRefreshing(false);
				// Reissues the same request as init, so a refresh updates the dates, badges and
				// moreInfo through onReceivedData again.
				HandBrushHttpEngine.getInstance().fuwu(FragmentAccount.this, userData.getSaruNum());
				break;
			}
		}
	};
}
