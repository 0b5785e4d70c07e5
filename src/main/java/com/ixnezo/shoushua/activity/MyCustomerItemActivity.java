/*
 * Shows one level of the user's customers as a paged pull-to-refresh list with three filter tabs,
 * and offers to dial a customer's phone when a row is tapped. The level comes from the "type"
 * extra and the user from the "number" extra. Every request passes phone, level code, page, page
 * size and filter code to HandBrushHttpEngine.mykehuitem, with this activity as the listener.
 * Replies arrive in onReceivedData, which updates the total and empty-state views and forwards the
 * rows to the handler. The handler replaces or appends rows in listDate, the single list shared
 * with the adapter, and then ends the refresh animation. The page and stateType fields are shared
 * by the tabs, the refresh listener and the reply handling, so page must already hold the
 * requested page number when the reply arrives.
 */
package com.ixnezo.shoushua.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.CustomAlertDialogCreater;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.WodeKehuAdapter;
import com.ixnezo.shoushua.data.KehuData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.views.LoadingDialog;

import java.util.ArrayList;

public class MyCustomerItemActivity extends BaseActionBarActivity implements HttpEngine.DataListener, View.OnClickListener {

    private MyCustomerItemActivity context = MyCustomerItemActivity.this;
    private LoadingDialog dialog;
    private String phone, type;
    private KehuData mDate;
    private PullToRefreshListView mPRL_AlipayStream;
    private WodeKehuAdapter adapter;
    private LinearLayout prent_ll;
    /**
     * PAGE_SIZE is used for the first load and for tab switches, and count for pull gestures; both
     * are 10, so every request asks for ten rows.
     */
    private int PAGE_SIZE = 10;
    /**
     * 1-based page to request; onReceivedData compares it with 1 to choose between replacing and
     * appending rows.
     */
    private int page = 1;
    private TextView title_text_mycustomer, mycustomer_count;
    private ImageView return_btn;
    private ListView kehu_list;
    int count = 10;
    /**
     * Filter code sent with each request and checked in onReceivedData; it starts as "0", matching
     * the first tab highlighted in onClick.
     */
    private String stateType = "0";
    private TextView mycustomer_quanbu, mycustomer_yirenzheng, mycustomer_weirenzheng;
    private View mycustomer_line1, mycustomer_line2, mycustomer_line3;
    private ArrayList<KehuData.ListBean> listDate;
    /**
     * Level code derived from the type extra in init and sent unchanged with every request.
     */
    private String state;
    private LinearLayout kehu_tips_ll;
    private ImageView kehu_img;
    private TextView kehu_text;
    private final int PULL_DOWN_REFRESH_LIST = 1;
    private final int PULL_UP_REFRESH_LIST = 2;
    private final int REFRESH_FINISH = 3;

    /**
     * Created as a field, so it is bound to the looper of the thread that builds the activity; all
     * list changes and adapter notifications go through it. Each data message ends by posting
     * REFRESH_FINISH, so the adapter refresh and onRefreshComplete run once per reply.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case PULL_DOWN_REFRESH_LIST:

                    Bundle bundle = msg.getData();
                    ArrayList<KehuData.ListBean> dataRefresh = bundle.getParcelableArrayList("sourceDatas");
                    if (dataRefresh != null && dataRefresh.size() == 0) {

                    }
                    // A message sent with sendEmptyMessage carries an empty bundle, so dataRefresh
                    // is null here; onReceivedData relies on this to stop the spinner without
                    // clearing the rows already shown.
                    if (dataRefresh == null) {
                        handler.sendEmptyMessage(REFRESH_FINISH);
                        break;
                    }
                    // Clearing and refilling keeps the same list object the adapter holds, so the
                    // adapter is created only once, on the first page that returns rows.
                    listDate.clear();
                    listDate.addAll(dataRefresh);
                    if (adapter == null) {
                        adapter = new WodeKehuAdapter(context, listDate);
                        mPRL_AlipayStream.setAdapter(adapter);
                    }
                    handler.sendEmptyMessage(REFRESH_FINISH);
                    break;
                case PULL_UP_REFRESH_LIST:
                    Bundle bundle1 = msg.getData();
                    ArrayList<KehuData.ListBean> dataAdd = bundle1.getParcelableArrayList("sourceDatas");
                    if (dataAdd == null) {
                        handler.sendEmptyMessage(REFRESH_FINISH);
                        break;
                    }
                    // Appends a later page after the rows already shown; e.g. a pull-up from page
                    // 1 puts rows 11–20 after rows 1–10.
                    listDate.addAll(dataAdd);
                    handler.sendEmptyMessage(REFRESH_FINISH);
                    break;
                case REFRESH_FINISH:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Stops the pull-to-refresh animation; it is also reached on failures and
                    // empty replies, so the header does not stay spinning.
                    mPRL_AlipayStream.onRefreshComplete();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycustomer_item);
        dialog = new LoadingDialog(this);
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        phone = intent.getStringExtra("number");
        init();
    }

    private void init() {
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(this, prent_ll);
        return_btn = (ImageView) findViewById(R.id.return_btn);
        return_btn.setOnClickListener(this);
        title_text_mycustomer = (TextView) findViewById(R.id.title_text_mycustomer);
        // "1", "2" and "3" map to the same level code with a matching title; any other value uses
        // level code "A".
        if (type.equals("1")) {
            state = "1";
            title_text_mycustomer.setText("一级客户");
        } else if (type.equals("2")) {
            state = "2";
            title_text_mycustomer.setText("二级客户");
        } else if (type.equals("3")) {
            state = "3";
            title_text_mycustomer.setText("三级客户");
        } else {
            state = "A";
            title_text_mycustomer.setText("代理级客户");
        }
        kehu_tips_ll = (LinearLayout) findViewById(R.id.kehu_tips_ll);
        mycustomer_count = (TextView) findViewById(R.id.mycustomer_count);
        mycustomer_quanbu = (TextView) findViewById(R.id.mycustomer_quanbu);
        mycustomer_yirenzheng = (TextView) findViewById(R.id.mycustomer_yirenzheng);
        mycustomer_weirenzheng = (TextView) findViewById(R.id.mycustomer_weirenzheng);
        mycustomer_line1 = findViewById(R.id.mycustomer_line1);
        mycustomer_line2 = findViewById(R.id.mycustomer_line2);
        mycustomer_line3 = findViewById(R.id.mycustomer_line3);
        mycustomer_quanbu.setOnClickListener(this);
        mycustomer_yirenzheng.setOnClickListener(this);
        mycustomer_weirenzheng.setOnClickListener(this);
        mPRL_AlipayStream = (PullToRefreshListView) findViewById(R.id.kehu_list);
        // BOTH enables pull-down, which reloads from page 1, and pull-up, which requests the next
        // page.
        mPRL_AlipayStream.setMode(PullToRefreshBase.Mode.BOTH);
        mPRL_AlipayStream.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                HandBrushHttpEngine.getInstance().mykehuitem(MyCustomerItemActivity.this, phone, state, page, count, stateType);
                DebugFlag.logBugTracer(String.valueOf(count)) ;

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page counter advances before the request and is rolled back only after a
                // failed request, not after an empty result.
                ++page;
                HandBrushHttpEngine.getInstance().mykehuitem(MyCustomerItemActivity.this, phone, state, page, count, stateType);
                DebugFlag.logBugTracer(String.valueOf(count)) ;

            }
        });

        mPRL_AlipayStream.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the row in listDate by the id the list reports and offers to call that
                // customer's phone number.
                showUpVerDialog(listDate.get((int) id).getPhone());
            }
        });

        // listDate must exist before the first request, because the reply's handler message clears
        // or appends to it.
        listDate = new ArrayList<>();
        HandBrushHttpEngine.getInstance().mykehuitem(this, phone, state, page, PAGE_SIZE, stateType);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.return_btn:
                finish();
                break;
            case R.id.mycustomer_quanbu:
                // The filter codes are "0" for all, "1" for the first tab and "2" for the second.
                // Switching tabs clears the rows and reloads the new filter from page 1.
                stateType = "0";
                page = 1;
                listDate.clear();
                // Notifying at once empties the visible list while the newly selected filter
                // loads.
                if (null != adapter) adapter.notifyDataSetChanged();
                // The highlighted text colour and the visible underline mark the active tab; the
                // other two tabs are reset.
                mycustomer_quanbu.setTextColor(getResources().getColor(R.color.nocard_btn_bg));
                mycustomer_yirenzheng.setTextColor(getResources().getColor(R.color.content_txt_color));
                mycustomer_weirenzheng.setTextColor(getResources().getColor(R.color.content_txt_color));
                mycustomer_line1.setVisibility(View.VISIBLE);
                mycustomer_line2.setVisibility(View.INVISIBLE);
                mycustomer_line3.setVisibility(View.INVISIBLE);
                HandBrushHttpEngine.getInstance().mykehuitem(this, phone, state, page, PAGE_SIZE, stateType);
                break;
            case R.id.mycustomer_yirenzheng:
                stateType = "1";
                page = 1;
                listDate.clear();
                if (null != adapter) adapter.notifyDataSetChanged();
                mycustomer_quanbu.setTextColor(getResources().getColor(R.color.content_txt_color));
                mycustomer_yirenzheng.setTextColor(getResources().getColor(R.color.nocard_btn_bg));
                mycustomer_weirenzheng.setTextColor(getResources().getColor(R.color.content_txt_color));
                mycustomer_line1.setVisibility(View.INVISIBLE);
                mycustomer_line2.setVisibility(View.VISIBLE);
                mycustomer_line3.setVisibility(View.INVISIBLE);
                HandBrushHttpEngine.getInstance().mykehuitem(this, phone, state, page, PAGE_SIZE, stateType);
                break;
            case R.id.mycustomer_weirenzheng:
                stateType = "2";
                page = 1;
                listDate.clear();
                if (null != adapter) adapter.notifyDataSetChanged();
                mycustomer_quanbu.setTextColor(getResources().getColor(R.color.content_txt_color));
                mycustomer_yirenzheng.setTextColor(getResources().getColor(R.color.content_txt_color));
                mycustomer_weirenzheng.setTextColor(getResources().getColor(R.color.nocard_btn_bg));
                mycustomer_line1.setVisibility(View.INVISIBLE);
                mycustomer_line2.setVisibility(View.INVISIBLE);
                mycustomer_line3.setVisibility(View.VISIBLE);
                HandBrushHttpEngine.getInstance().mykehuitem(this, phone, state, page, PAGE_SIZE, stateType);
                break;
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // errorId 1 is treated as a network failure. A pull-up's page increment is undone, e.g. a
        // failed request for page 3 leaves page at 2, so the next pull-up asks for page 3 again.
        if (errorId == 1) {
            if (page > 1) {
                page--;
            }
            handler.sendEmptyMessage(REFRESH_FINISH);
            UtilDialog.showNetDisconnectDialog();
        } else {
            // Only replies tagged 47 are handled; any other apiId is ignored.
            if (apiId == 47) {
                if (object != null) {
                    mDate = (KehuData) object;
                    // The third tab's count carries an extra note; the other filters show the bare
                    // total, e.g. "25个".
                    if (stateType.equals("2")) {
                        mycustomer_count.setText(mDate.getTotal() + "个（未提交结算卡或未拍照）");
                    } else {
                        mycustomer_count.setText(mDate.getTotal() + "个");
                    }
                    // A total of 0 swaps the list for the tips layout; any positive total shows
                    // the list again.
                    if (mDate.getTotal() == 0) {
                        kehu_tips_ll.setVisibility(View.VISIBLE);
                        mPRL_AlipayStream.setVisibility(View.GONE);
                    } else {
                        kehu_tips_ll.setVisibility(View.GONE);
                        mPRL_AlipayStream.setVisibility(View.VISIBLE);
                    }
                    ArrayList<KehuData.ListBean> listBeans = (ArrayList<KehuData.ListBean>) mDate.getList();
                    // page picks the message: 1 replaces the shown rows, and anything higher
                    // appends to them.
                    if (mDate.getList().size() > 0) {
                        Message msg = new Message();
                        if (page == 1) {
                            msg.what = PULL_DOWN_REFRESH_LIST;
                        } else {
                            msg.what = PULL_UP_REFRESH_LIST;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("sourceDatas", listBeans);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        // The empty message has no rows, so the handler only finishes the refresh
                        // and the current rows stay on screen.
                        handler.sendEmptyMessage(PULL_DOWN_REFRESH_LIST);
                        UtilDialog.showNormalToast("暂无更多数据！");
                    }
                } else {
                    // A null result is handled like an empty page, ending the refresh without
                    // touching the rows, with a server-failure toast.
                    handler.sendEmptyMessage(PULL_DOWN_REFRESH_LIST);
                    UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
                }
            }
        }
    }

    /**
     * Builds a confirm dialog showing the given phone number; "是" opens the dialer and "否" has no
     * listener.
     */
    private void showUpVerDialog(final String data) {
        TextView textView = new TextView(this);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.dingdan_zhifubao);
        textView.setTextSize(16);
        textView.setText(data);
        textView.setGravity(Gravity.CENTER);
        CustomAlertDialogCreater alertDialogCreater = CustomAlertDialogCreater.build(this);
        alertDialogCreater.setView(imageView);
        alertDialogCreater.setTitle("是否拨打电话").setView(textView);
        alertDialogCreater.setPositiveText("是");
        alertDialogCreater.setOnPositiveListener(new CustomAlertDialogCreater.DialogBtnListner() {
            @Override
            public void onClick(Dialog dialog) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Uri uri =Uri.parse("tel:"+data);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
            }
        });
        alertDialogCreater.setNegativeText("否");
        alertDialogCreater.setOnNegativeListener(null);
        Dialog upVerDialog = alertDialogCreater.create();
        // The dialog cannot be cancelled, so only the key listener below reacts to the back key.
        upVerDialog.setCancelable(false);
        upVerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                // Back dismisses any loading dialog and finishes the whole activity, not just this
                // dialog; other keys pass through unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    UtilDialog.dismissLoadingDialog(MyCustomerItemActivity.this);
                    finish();
                    result = true;
                }
                return result;
            }
        });
        upVerDialog.show();
    }


    @Override
    public void onRequestStart(int apiId) {
        // Each request shows a modal loading dialog that onRequestEnd dismisses, so touches
        // outside cannot close it mid-request.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onRequestEnd(int apiId) {
        dialog.dismiss();
    }
}
