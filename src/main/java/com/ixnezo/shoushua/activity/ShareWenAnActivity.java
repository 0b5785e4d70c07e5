/*
 * Paged list of share texts. initData checks the account, sets up a pull-to-refresh list in both
 * directions and requests page 1 of PAGE_SIZE items. Pull-down resets page to 1 and pull-up
 * increments it before each share_wenan request. Api 87 replies arrive in onReceivedData, which
 * posts a message to the Handler; the handler replaces the list for a first page and appends for
 * later pages. Both branches then post REFRESH_FINISH to notify the adapter and end the refresh
 * animation. The page field is shared by the listeners, the reply callback and the error path.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.views.LoadingDialog;

import java.util.ArrayList;

import myapplication.activity.ItemEntity;
import myapplication.activity.ListItemAdapter;

/**
 * 分享文案
 */
public class ShareWenAnActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
	/**
	 * Backing list given to the adapter; the handler clears or appends to it in place, so the
	 * adapter keeps this same instance.
	 */
	ArrayList<ItemEntity> itemEntity;
	private ListView listview;
	private LoadingDialog dialog;
	private LinearLayout prent_ll;
	private ImageView return_btn;
	private UserData userData;
	/**
	 * PAGE_SIZE items are asked for per request, and page holds the 1-based number of the latest
	 * page requested.
	 */
	private int PAGE_SIZE = 5;
	private int page = 1;
	
	// 刷新列表标记
	private final int PULL_DOWN_REFRESH_LIST = 1;
	/**
	 * Handler message codes; PULL_DOWN_REFRESH_LIST is also posted with no data for empty or null
	 * replies.
	 */
	private final int PULL_UP_REFRESH_LIST = 2;
	private final int REFRESH_FINISH = 3;
	private PullToRefreshListView mPRL_AlipayStream;// 列表显示 ;
	private ArrayList<ItemEntity> itemEntities;
	private ListItemAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_wen_an);
		initView();
		initData();
	}

	private void initData() {
		// Created before any request so that onRequestStart always has a dialog to show.
		dialog = new LoadingDialog(this);
		userData = HandBrushHttpEngine.getInstance().getUserData();
		if (!HandBrushUtil.checkAccountSign(this, userData)) {
			finish();
		}else{
			mPRL_AlipayStream = (PullToRefreshListView) findViewById(R.id.listview1);
			// BOTH enables pull-down and pull-up, routed to the two listener methods below.
			mPRL_AlipayStream.setMode(PullToRefreshBase.Mode.BOTH);			
			mPRL_AlipayStream.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// 下拉刷新
					page = 1;
					HandBrushHttpEngine.getInstance().share_wenan(ShareWenAnActivity.this, userData.getSaruNum(), page, PAGE_SIZE);
				}

				// The pre-increment asks for the next page, e.g. page 2 after the first load;
				// onReceivedData steps it back on a network error.
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// 上拉刷新
					HandBrushHttpEngine.getInstance().share_wenan(ShareWenAnActivity.this, userData.getSaruNum(), ++page, PAGE_SIZE);
				}
			});
			// Must exist before the first request so the handler has a list to fill.
			itemEntity = new ArrayList<ItemEntity>();
			HandBrushHttpEngine.getInstance().share_wenan(this, userData.getSaruNum(), page, PAGE_SIZE);
		}
	}
	@Override
	public void onReceivedData(int apiId, Object object, int errorId) {
		if (errorId == 1) {
			// Steps back a failed pull-up so the next pull-up asks for the same page again, and
			// page never drops below 1.
			if (page > 1) {
				page--;
			}
			UtilDialog.showNetDisconnectDialog();
			// Ends the refresh animation even though no data arrived.
			handler.sendEmptyMessage(REFRESH_FINISH);
		} else if (apiId == 87) {
			if (object != null) {
				ArrayList<ItemEntity> itemEntitys = (ArrayList<ItemEntity>) object;
				if (itemEntitys.size() > 0) {
					// 操作成功刷新列表
					Message msg = new Message();
					// Page 1 means a first load or a pull-down, so the reply replaces the list;
					// higher pages are appended.
					if (page == 1) {// 第一次或刷新加载
						msg.what = PULL_DOWN_REFRESH_LIST;
					} else {
						msg.what = PULL_UP_REFRESH_LIST;
					}

					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("sourceDatas", itemEntitys);
					msg.setData(bundle);
					handler.sendMessage(msg);

				} else {
					// Posted without a bundle, so the handler finds no sourceDatas and only
					// finishes the refresh, leaving the shown list unchanged.
					handler.sendEmptyMessage(PULL_DOWN_REFRESH_LIST);
					UtilDialog.showNormalToast("已无更多信息！");
				}
			} else {
				// A null reply takes the same path: no data, refresh finished.
				handler.sendEmptyMessage(PULL_DOWN_REFRESH_LIST);
			}
		}
	}

	@Override
	public void onRequestStart(int apiId) {
		// Touches outside the dialog cannot dismiss it while a request runs.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onRequestEnd(int apiId) {
		dialog.dismiss();
	}

	private void initView() {
		prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
		fullScreen(this, prent_ll);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareWenAnActivity.this.finish();
			}
		});
	}
	/**
	 * 更新列表内容handle 
	 */
	Handler handler = new Handler() {
		// The Handler is built with the looper of the thread that constructs the activity, so list
		// and adapter updates run on that thread.
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case PULL_DOWN_REFRESH_LIST:// 第一次或刷新加载
				// 更新列表
				ArrayList<ItemEntity> dataRefresh = msg.getData().getParcelableArrayList("sourceDatas");

				if (dataRefresh != null && dataRefresh.size() == 0) {
				}
				// A message without sourceDatas, such as the empty-reply case, only ends the
				// refresh.
				if (dataRefresh == null) {// stop when network error;
					handler.sendEmptyMessage(REFRESH_FINISH);
					return;
				}

				// 刷新列表
				itemEntity.clear();
				itemEntity.addAll(dataRefresh);
				// The adapter is created on the first load that brings data and is reused
				// afterwards.
				if (adapter == null) {
					adapter = new ListItemAdapter(ShareWenAnActivity.this, itemEntity);
					mPRL_AlipayStream.setAdapter(adapter);
				}

				handler.sendEmptyMessage(REFRESH_FINISH);

				break;

			case PULL_UP_REFRESH_LIST: // 上拉加载更新
				ArrayList<ItemEntity> dataAdd = msg.getData().getParcelableArrayList("sourceDatas");
				if (dataAdd == null) {// stop when network error;
					handler.sendEmptyMessage(REFRESH_FINISH);
					return;
				}
				// Appended items become visible once REFRESH_FINISH calls notifyDataSetChanged.
				itemEntity.addAll(dataAdd);

				// 刷新列表
				handler.sendEmptyMessage(REFRESH_FINISH);
				break;

				// 成功或失败后刷新列表
			case REFRESH_FINISH:

				// adapter is null until data first arrives; until then only the refresh indicator
				// is reset.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				mPRL_AlipayStream.onRefreshComplete();// 刷新接口调用
				break;
			default:
				break;
			}
		}
	};

}
