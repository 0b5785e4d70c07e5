/*
 * Lists profit records for one side, given as the "type" extra, filtered by a category in saleType
 * (PAYMENT, UPGRADE, REDBAG or CASH) and fetched ten per page. Requests go through
 * HandBrushHttpEngine.profite_details_list and return to onReceivedData as api 103. That method
 * never edits the list itself: it posts a message to handler, whose cases replace the rows (page
 * 1), append them (later pages) or only end the refresh. page and listDate are shared by the pull
 * listeners, the category tabs, the reply handler and the item clicks, so every path that starts
 * over resets page to 1 before requesting. Tapping a record either shows a toast or opens
 * ProfiteDetailActivity.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.LirunAdapter;
import com.ixnezo.shoushua.data.MyProfiteListData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

import java.util.ArrayList;

public class MyProfiteDetailsActivity extends BaseActionBarActivity implements HttpEngine.DataListener{
    private TextView profite_details_payment;
    private TextView profite_details_update;
    private TextView profite_details_redbag;
    private TextView profite_details_cash;
    private LinearLayout prent_ll;
    private PullToRefreshListView mPRL_AlipayStream;
    private ImageView return_btn;
    /**
     * The category sent with each request. It stays PAYMENT until a tab changes it.
     */
    private String saleType = "PAYMENT";
    private UserData userData;
    private PullToRefreshListView profite_details_list;
    private String type;
    private LirunAdapter adapter;
    private View profite_details_payment_line,profite_details_update_line,profite_details_redbag_line,profite_details_cash_line;
    private MyProfiteListData mDate;
    /**
     * The backing list for LirunAdapter. The adapter is built over this same instance, so after
     * initView the list is only cleared and refilled, never reassigned.
     */
    private ArrayList<MyProfiteListData.ProfiteBean> listDate;
    /**
     * The page last requested, starting at 1. Pull-up raises it before requesting, and a failed
     * request steps it back.
     */
    private int page = 1;
    private int count = 10;
    /**
     * These are the what codes for handler: replace the rows, append rows, or just finish the
     * refresh.
     */
    private final int PULL_DOWN_REFRESH_LIST = 1;
    private final int PULL_UP_REFRESH_LIST = 2;
    private final int REFRESH_FINISH = 3;

    /**
     * Every list change runs here, on the looper of the thread that built the activity, in the
     * order the messages were posted. Both list cases end by queuing REFRESH_FINISH.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case PULL_DOWN_REFRESH_LIST: {
                    ArrayList<MyProfiteListData.ProfiteBean> dataRefresh = msg.getData().getParcelableArrayList("sourceDatas");
                    if (null != dataRefresh && dataRefresh.size() == 0) {

                    }
                    // A message sent with sendEmptyMessage carries no "sourceDatas", so
                    // dataRefresh is null here. In that case only the refresh indicator is
                    // stopped, and listDate keeps what it had.
                    if (null == dataRefresh) {
                        handler.sendEmptyMessage(REFRESH_FINISH);
                        break;
                    }
                    listDate.clear();
                    listDate.addAll(dataRefresh);
                    // The adapter is created on the first non-null page-1 result and reused after
                    // that.
                    if (null == adapter) {
                        adapter = new LirunAdapter(MyProfiteDetailsActivity.this, listDate);
                        profite_details_list.setAdapter(adapter);
                    }
                    handler.sendEmptyMessage(REFRESH_FINISH);
                    break;
                }
                case PULL_UP_REFRESH_LIST: {
                    ArrayList<MyProfiteListData.ProfiteBean> dataAdd = msg.getData().getParcelableArrayList("sourceDatas");
                    if (null == dataAdd) {
                        handler.sendEmptyMessage(REFRESH_FINISH);
                        break;
                    }
                    // Later pages are appended after the rows already shown. The adapter is
                    // notified only in REFRESH_FINISH.
                    listDate.addAll(dataAdd);
                    handler.sendEmptyMessage(REFRESH_FINISH);
                    break;
                }

                case REFRESH_FINISH: {
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                    // This stops the pull indicator whether or not any rows changed.
                    profite_details_list.onRefreshComplete();
                    break;
                }
            }
        }


    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profite_details);
        type = getIntent().getStringExtra("type");

        initView();

    }


    private void initView()
    {
        userData = HandBrushHttpEngine.getInstance().getUserData();
        if (!HandBrushUtil.checkAccountSign(this, userData)) {
            finish();
        } else {
            // The first request goes out before the views are looked up. List updates reach the
            // views only through handler messages, which run after onCreate returns and listDate
            // exists.
            HandBrushHttpEngine.getInstance().profite_details_list(MyProfiteDetailsActivity.this, userData.getSaruNum(), type, saleType, page, count);

           prent_ll= (LinearLayout) findViewById(R.id.prent_ll);
            return_btn = (ImageView) findViewById(R.id.return_btn);
            profite_details_payment = (TextView) findViewById(R.id.profite_details_payment);
            profite_details_payment_line = findViewById(R.id.profite_details_payment_line);
            profite_details_update = (TextView) findViewById(R.id.profite_details_update);
            profite_details_update_line = findViewById(R.id.profite_details_update_line);
            profite_details_redbag = (TextView) findViewById(R.id.profite_details_redbag);
            profite_details_redbag_line = findViewById(R.id.profite_details_redbag_line);
            profite_details_cash = (TextView) findViewById(R.id.profite_details_cash);
            profite_details_cash_line = findViewById(R.id.profite_details_cash_line);
            profite_details_list = (PullToRefreshListView) findViewById(R.id.profite_details_list);

           fullScreen(MyProfiteDetailsActivity.this,prent_ll);
            return_btn.setOnClickListener(this);
            profite_details_payment.setOnClickListener(this);
            profite_details_update.setOnClickListener(this);
            profite_details_redbag.setOnClickListener(this);
            profite_details_cash.setOnClickListener(this);
            // 允许上拉和下拉刷新
            profite_details_list.setMode(PullToRefreshBase.Mode.BOTH);

            // 处理上拉和下拉刷新事件
            profite_details_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // 向下拉，更新数据
                    page = 1;
                    // Pull-down starts over at page 1, so the reply replaces the list.
                    HandBrushHttpEngine.getInstance().profite_details_list(MyProfiteDetailsActivity.this,userData.getSaruNum(),type,saleType,page,count);

                }

                // Pull-up asks for the next page. page is raised before the request, so
                // onReceivedData sees a value above 1 and appends.
                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // 向上拉，翻页
                    HandBrushHttpEngine.getInstance().profite_details_list(MyProfiteDetailsActivity.this,userData.getSaruNum(),type,saleType,++page,count);
                }
            });

            profite_details_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row id is used as the index into listDate. Outgoing records ("支出") and
                    // the business types "单笔提现", "境外返佣" and "红包返润" only show a toast. Any other
                    // record opens ProfiteDetailActivity with its order id, business type, the
                    // side and the amount as a string.
                    String order = listDate.get((int)id).getOrder_external_id();
                    if(listDate.get((int)id).getAccount_forward().equals("支出")) {
                        UtilDialog.showNormalToast("暂无详情");
                    }else if (listDate.get((int) id).getBiz_type().equals("单笔提现")) {
                        UtilDialog.showNormalToast("单笔提现无详细信息");
                    }else if (listDate.get((int) id).getBiz_type().equals("境外返佣")) {
                        UtilDialog.showNormalToast("暂无详情");
                    }else if (listDate.get((int) id).getBiz_type().equals("红包返润")) {
                        UtilDialog.showNormalToast("红包反润无详细信息");
                    }else {
                        Intent intent = new Intent(MyProfiteDetailsActivity.this, ProfiteDetailActivity.class);
                        intent.putExtra("order", order);
                        intent.putExtra("type", listDate.get((int) id).getBiz_type());
                        intent.putExtra("type1", type);
                        intent.putExtra("money",String.valueOf(listDate.get((int) id).getAmount()));
                        startActivity(intent);
                    }

                }
            });
             listDate = new ArrayList<>();
        }
    }

    @Override
    public void onClick(View v) {
        // Every category tab runs the same steps. It sets saleType, goes back to page 1, and
        // empties the list at once so old rows vanish. It then highlights its own label and
        // underline while dimming the other three, and requests page 1 of the new category.
        switch (v.getId())
        {
            case R.id.return_btn:
                finish();
                break;
            case R.id.profite_details_payment:
                saleType = "PAYMENT";
                page = 1;
                listDate.clear();
                if (null != adapter) adapter.notifyDataSetChanged();
                profite_details_payment.setTextColor(getResources().getColor(R.color.newapp_text));
                profite_details_update.setTextColor(getResources().getColor(R.color.content_txt_color));
                profite_details_redbag.setTextColor(getResources().getColor(R.color.content_txt_color));
                profite_details_cash.setTextColor(getResources().getColor(R.color.content_txt_color));

                profite_details_payment_line.setVisibility(View.VISIBLE);
                profite_details_update_line.setVisibility(View.GONE);
                profite_details_redbag_line.setVisibility(View.GONE);
                profite_details_cash_line.setVisibility(View.GONE);
                HandBrushHttpEngine.getInstance().profite_details_list(MyProfiteDetailsActivity.this, userData.getSaruNum(), type, saleType, page, count);

                break;
            case R.id.profite_details_update:
                saleType = "UPGRADE";
                page = 1;
                listDate.clear();
                if (null != adapter) adapter.notifyDataSetChanged();
                profite_details_payment.setTextColor(getResources().getColor(R.color.content_txt_color));
                profite_details_update.setTextColor(getResources().getColor(R.color.newapp_text));
                profite_details_redbag.setTextColor(getResources().getColor(R.color.content_txt_color));
                profite_details_cash.setTextColor(getResources().getColor(R.color.content_txt_color));

                profite_details_payment_line.setVisibility(View.GONE);
                profite_details_update_line.setVisibility(View.VISIBLE);
                profite_details_redbag_line.setVisibility(View.GONE);
                profite_details_cash_line.setVisibility(View.GONE);
                HandBrushHttpEngine.getInstance().profite_details_list(MyProfiteDetailsActivity.this, userData.getSaruNum(), type, saleType, page, count);
                break;
            case R.id.profite_details_redbag:
                saleType = "REDBAG";
                page = 1;
                listDate.clear();
                if (null != adapter) adapter.notifyDataSetChanged();
                profite_details_payment.setTextColor(getResources().getColor(R.color.content_txt_color));
                profite_details_update.setTextColor(getResources().getColor(R.color.content_txt_color));
                profite_details_redbag.setTextColor(getResources().getColor(R.color.newapp_text));
                profite_details_cash.setTextColor(getResources().getColor(R.color.content_txt_color));

                profite_details_payment_line.setVisibility(View.GONE);
                profite_details_update_line.setVisibility(View.GONE);
                profite_details_redbag_line.setVisibility(View.VISIBLE);
                profite_details_cash_line.setVisibility(View.GONE);
                HandBrushHttpEngine.getInstance().profite_details_list(MyProfiteDetailsActivity.this, userData.getSaruNum(), type, saleType, page, count);
                break;
            case R.id.profite_details_cash:
                saleType = "CASH";
                page = 1;
                listDate.clear();
                if (null != adapter) adapter.notifyDataSetChanged();
                profite_details_payment.setTextColor(getResources().getColor(R.color.content_txt_color));
                profite_details_update.setTextColor(getResources().getColor(R.color.content_txt_color));
                profite_details_redbag.setTextColor(getResources().getColor(R.color.content_txt_color));
                profite_details_cash.setTextColor(getResources().getColor(R.color.newapp_text));

                profite_details_payment_line.setVisibility(View.GONE);
                profite_details_update_line.setVisibility(View.GONE);
                profite_details_redbag_line.setVisibility(View.GONE);
                profite_details_cash_line.setVisibility(View.VISIBLE);
                HandBrushHttpEngine.getInstance().profite_details_list(MyProfiteDetailsActivity.this, userData.getSaruNum(), type, saleType, page, count);
                break;
        }
    }


    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // On a lost connection a page above 1 is stepped back, so the next pull-up asks for the
        // same page again. For example, a failed request for page 3 leaves page at 2.
        if (errorId == 1) {
            if (page > 1) {
                page--;
            }
            handler.sendEmptyMessage(REFRESH_FINISH);
            UtilDialog.showNetDisconnectDialog();
        }else if (apiId == 103){
            if (object != null) {
                mDate = (MyProfiteListData) object;
                ArrayList<MyProfiteListData.ProfiteBean> listBeans = (ArrayList<MyProfiteListData.ProfiteBean>) mDate.getProfite();
                // page decides the message: 1 replaces the list, and anything higher appends.
                if (mDate.getProfite().size() > 0){
                    Message msg = new Message();
                    if (1 == page ){
                        msg.what = PULL_DOWN_REFRESH_LIST;
                    }else{
                        msg.what = PULL_UP_REFRESH_LIST;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("sourceDatas",listBeans);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }else{
                    // An empty page sends an empty message, which only ends the refresh. The list
                    // is not cleared, and page stays where it is.
                    handler.sendEmptyMessage(PULL_DOWN_REFRESH_LIST);
                    UtilDialog.showNormalToast("暂无更多数据！");
                }
            }else {
                // A null result is handled the same way, but shows a server-failure toast instead.
                handler.sendEmptyMessage(PULL_DOWN_REFRESH_LIST);
                UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
            }
        }
    }


    /**
     * No loading dialog is used here. The list's pull indicator is the only progress shown, and
     * REFRESH_FINISH stops it.
     */
    @Override
    public void onRequestStart(int i) {

    }

    @Override
    public void onRequestEnd(int i) {

    }
}
