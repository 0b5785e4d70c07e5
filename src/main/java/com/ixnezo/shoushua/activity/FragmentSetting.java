/*
 * Shows the service-center screen for a signed-in user: fixed entry rows that each open an
 * activity, most of them a web page whose URL carries the user's saruNum, plus a grid filled from
 * a server reply. onActivityCreated checks sign-in, then init binds views through the host
 * activity, chooses which credit panel to show from renMark, and asks HandBrushHttpEngine for the
 * main_pos list. onReceivedData with apiId 104 filters that list into gridItems, which both the
 * grid adapter and the grid click handler read. Pull-to-refresh only posts a delayed handler
 * message that stops the spinner. fullScreen and getStatusBarHeight size a status-bar placeholder
 * view.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.FuwuGridAdapter;
import com.ixnezo.shoushua.data.MainPosData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.utils.NoticeUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import myapplication.activity.NoScrollGridView;

/**
 * 服务中心
 *
 */
public class FragmentSetting extends BaseFragment implements View.OnClickListener, HttpEngine.DataListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Entry rows bound in init; each is registered with this fragment as click listener, and its
     * view id picks the case in onClick.
     */
    private LinearLayout fuwu_onlineMall;//在线商城
    private LinearLayout fuwu_loan;//借款
    private LinearLayout fuwu_bandCard;//办信用卡
    private LinearLayout prent_ll;//背景父控件
    private TextView fuwu_huankuan;//智能还款
    private NoScrollGridView grid_fuwu;//理财平台gridView
    /**
     * Full list from the apiId 104 response; kept only as the source that gridItems is filtered
     * from.
     */
    private ArrayList<MainPosData> mainPosData;//服务中心数据列表
    /**
     * Rebuilt as a new list on each successful 104 reply, so the adapter and the click handler
     * always see the same instance.
     */
    private ArrayList<MainPosData> gridItems;//培训视频的数据列表
    /**
     * Read once in onActivityCreated; its saruNum is appended to each web URL built here, so it
     * must be set before any click.
     */
    private UserData userData;
    private TextView fuwu_huankuan_shouxin;//授信还款
    private LinearLayout fuwu_huankuan_weirenzheng;//授信未认证
    /**
     * Only its visibility is switched in init; unlike the weirenzheng row it gets no click
     * listener.
     */
    private LinearLayout fuwu_huankuan_renzheng;//授信已认证
    private LinearLayout fuwu_zhengxin;//征信查询
    private LinearLayout fuwu_peixun;//金融培训
    private LinearLayout fuwu_huabei;//花呗
    private LinearLayout fuwu_jingwai;//境外交易

    /**
     * Found in init; mHandler clears its refreshing state.
     */
    private SwipeRefreshLayout mSwipeLayout;
    /*刷新结束*/
    private static final int REFRESH_COMPLETE = 0X110;

    /**
     * Inflates with attachToRoot false, so the fragment manager adds the view to the container;
     * views are looked up later in init, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coffers_layout, container, false);
    }

    @Override
    public View initView() {


        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        userData = HandBrushHttpEngine.getInstance().getUserData();
        boolean logined = HandBrushUtil.checkAccountSign(getActivity(), userData);
        // Not signed in: the host activity is finished without binding views, so no listeners,
        // grid request or refresh handling are set up.
        if (!logined) {
            super.onActivityCreated(savedInstanceState);
            getActivity().finish();
        } else {
            NoticeUtils.getStatusBarHeight(getActivity());
            NoticeUtils.setStatusBar(getActivity(), false, false);
            init();
            // On the signed-in branch super.onActivityCreated is called after init(); the
            // not-signed-in branch calls it before finishing the activity.
            super.onActivityCreated(savedInstanceState);
        }

    }

    /**
     * Looks views up through getActivity() rather than the fragment's own view; this relies on the
     * inflated layout already being attached to the activity by onActivityCreated.
     */
    private void init() {
        fuwu_huankuan = (TextView) getActivity().findViewById(R.id.fuwu_huankuan);
        prent_ll = (LinearLayout) getActivity().findViewById(R.id.prent_ll);
        NoticeUtils.setStatusTextColor(true, getActivity());
        grid_fuwu = (NoScrollGridView) getActivity().findViewById(R.id.grid_fuwu);
        fuwu_huankuan_shouxin = (TextView) getActivity().findViewById(R.id.fuwu_huankuan_shouxin);
        fuwu_huankuan_weirenzheng = (LinearLayout) getActivity().findViewById(R.id.fuwu_huankuan_weirenzheng);
        fuwu_huankuan_renzheng = (LinearLayout) getActivity().findViewById(R.id.fuwu_huankuan_renzheng);
        fuwu_onlineMall = (LinearLayout) getActivity().findViewById(R.id.fuwu_onlineMall);
        fuwu_loan = (LinearLayout) getActivity().findViewById(R.id.fuwu_loan);
        fuwu_bandCard = (LinearLayout) getActivity().findViewById(R.id.fuwu_bandCard);
        fuwu_zhengxin = (LinearLayout) getActivity().findViewById(R.id.fuwu_zhengxin);
        fuwu_peixun = (LinearLayout) getActivity().findViewById(R.id.fuwu_peixun);
        fuwu_huabei = (LinearLayout) getActivity().findViewById(R.id.fuwu_huabei);
        fuwu_jingwai = (LinearLayout) getActivity().findViewById(R.id.fuwu_jingwai);


        mSwipeLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.id_swipe_ly);
        // A pull gesture calls onRefresh on this fragment.
        mSwipeLayout.setOnRefreshListener(this);

        fuwu_onlineMall.setOnClickListener(this);
        fuwu_huankuan.setOnClickListener(this);
        fuwu_loan.setOnClickListener(this);
        fuwu_bandCard.setOnClickListener(this);
        fuwu_huankuan_shouxin.setOnClickListener(this);
        fuwu_zhengxin.setOnClickListener(this);
        fuwu_peixun.setOnClickListener(this);
        fuwu_huabei.setOnClickListener(this);
        fuwu_jingwai.setOnClickListener(this);
        fuwu_huankuan_weirenzheng.setOnClickListener(this);
        // renMark 2 shows the weirenzheng row (which opens AccountAuthCheckActivity) and hides
        // renzheng; any other value shows renzheng and hides weirenzheng.
        if (userData.getRenMark() == 2) {
            fuwu_huankuan_renzheng.setVisibility(View.GONE);
            fuwu_huankuan_weirenzheng.setVisibility(View.VISIBLE);
        } else {
            fuwu_huankuan_renzheng.setVisibility(View.VISIBLE);
            fuwu_huankuan_weirenzheng.setVisibility(View.GONE);
        }
        // The reply arrives in onReceivedData with apiId 104 and fills the grid; until then
        // gridItems is null.
        HandBrushHttpEngine.getInstance().main_pos(this, userData.getSaruNum(), "2");

        // Position indexes gridItems, the same list handed to FuwuGridAdapter, so the filtered
        // order and the displayed order match.
        grid_fuwu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Example: an item with hpgGoodurl "u" and saruNum "n" opens
                // DetailsWebVideoActivity with url "u?saruLruid=n" and the item's hpgName as the
                // title.
                Intent intent3 = new Intent(getActivity(), DetailsWebVideoActivity.class);
                intent3.putExtra("type", "peixun");
                intent3.putExtra("name", gridItems.get(position).getHpgName());
                intent3.putExtra("url", gridItems.get(position).getHpgGoodurl() + "?saruLruid=" + userData.getSaruNum());
                startActivity(intent3);
            }
        });
    }

    /**
     * 沉浸状态栏
     *
     * @param activity   需要设置的activity
     * @param linear_bar 需要os >= 4.4 和>= 6.0
     *                   预留给一些使用自定义状态栏的activity 传递的view
     */
    public void fullScreen(Fragment activity, LinearLayout linear_bar) {
        //19表示4.4
        if (Build.VERSION.SDK_INT >= 23) {
            //6.0才用，动态改变状态栏颜色
            activity.getActivity().getWindow().getDecorView().
                    setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Below API 19 nothing is changed and linear_bar keeps its layout height.
        if (Build.VERSION.SDK_INT >= 19) {
            // On API 21 and up the window draws the status-bar background itself, painted opaque
            // white.
            if (Build.VERSION.SDK_INT >= 21) {
                //21表示5.0
                Window window = activity.getActivity().getWindow();
                //设置透明状态栏,这样才能让 ContentView 向上
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                //添加Flag把状态栏设为可绘制模式
                window.addFlags(WindowManager.LayoutParams.
                        FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                //设置状态栏颜色
                window.setStatusBarColor(Color.parseColor("#ffffffff"));
            } else {
                //设置透明状态栏
                Window window = activity.getActivity().getWindow();
                // API 19 and 20 cannot set a bar color, so the status bar is made translucent
                // instead.
                WindowManager.LayoutParams params = window.getAttributes();
                params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(params);
            }

            // linear_bar fills the space the status bar now covers; its parent must be a
            // LinearLayout, since its layout params are cast to LinearLayout.LayoutParams.
            linear_bar.setVisibility(View.VISIBLE);
            int statusHeight = getStatusBarHeight();
            LinearLayout.LayoutParams params = (LinearLayout.
                    LayoutParams) linear_bar.getLayoutParams();
            params.height = statusHeight;
            linear_bar.setLayoutParams(params);
        }
    }

    /**
     * Reads the platform's internal dimen class by reflection: the static field status_bar_height
     * holds a resource id, which getResources turns into a pixel size. Any failure, such as the
     * class or field not being found, is printed and 0 is returned.
     */
    public int getStatusBarHeight() {
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            result = getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Web cases open DetailsWebActivity or DetailsWebVideoActivity with type, name and url
        // extras; zhengxin, jingwai and weirenzheng open native screens with no extras.
        switch (v.getId()) {

            case R.id.fuwu_onlineMall://在线商城
                Intent intent0 = new Intent(getActivity(), DetailsWebActivity.class);
                intent0.putExtra("type", "onlineMall");
                intent0.putExtra("name", "在线商城");
                intent0.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/v5/mall/shoporder/list?saruLruid=" + userData.getSaruNum());
                startActivity(intent0);
                break;

            case R.id.fuwu_huankuan://智能还款
                Intent intent20 = new Intent(getActivity(), DetailsWebVideoActivity.class);
                intent20.putExtra("type", "huankuan");
                intent20.putExtra("name", "智能还款");
                // Same page as the shouxin row; only billType differs, 0 here and 1 there.
                intent20.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/intelligentRepayment/isActivity?saruLruid=" + userData.getSaruNum() + "&billType=" + 0);
                startActivity(intent20);
                break;
            case R.id.fuwu_huankuan_shouxin://授信还款
                Intent intent16 = new Intent(getActivity(), DetailsWebVideoActivity.class);
                intent16.putExtra("type", "huankuan");
                intent16.putExtra("name", "智能还款");
                intent16.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/intelligentRepayment/isActivity?saruLruid=" + userData.getSaruNum() + "&billType=" + 1);
                startActivity(intent16);
                break;
            case R.id.fuwu_loan://借款
                Intent intent6 = new Intent(getActivity(), DetailsWebVideoActivity.class);
                intent6.putExtra("type", "loan");
                intent6.putExtra("name", "大额贷款");
                // Loan and card rows share the chooseList page and differ only by type, 1 for loan
                // and 2 for card.
                intent6.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/finance/chooseList?saruLruid=" + userData.getSaruNum() + "&type=1");
                startActivity(intent6);
                break;
            case R.id.fuwu_bandCard://办信用卡
                Intent intent9 = new Intent(getActivity(), DetailsWebVideoActivity.class);
                intent9.putExtra("type", "bandCard");
                intent9.putExtra("name", "办信用卡");
                intent9.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/finance/chooseList?saruLruid=" + userData.getSaruNum() + "&type=2");
                startActivity(intent9);
                break;
            case R.id.fuwu_zhengxin://征信查询
                Intent intent31 = new Intent(getActivity(), CreditTipsActivity.class);
                startActivity(intent31);
                break;
            case R.id.fuwu_peixun://金融培训
                Intent intent32 = new Intent(getActivity(), DetailsWebVideoActivity.class);
                intent32.putExtra("type", "peixun");
                intent32.putExtra("name", "金融培训");
                intent32.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/finance/financialTrain?saruLruid=" + userData.getSaruNum());
                startActivity(intent32);
                break;
            case R.id.fuwu_huabei:
                Intent intent33 = new Intent(getActivity(), DetailsWebActivity.class);
                intent33.putExtra("type", "huebei");
                intent33.putExtra("name", "花呗业务");
                intent33.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/finance/spendBei?saruLruid=" + userData.getSaruNum());
                startActivity(intent33);
                break;
            case R.id.fuwu_jingwai:  //境外账户
                Intent intent35 = new Intent(getActivity(), OffshoreTransactionsActivity.class);
                startActivity(intent35);
                break;
            case R.id.fuwu_huankuan_weirenzheng:
                Intent intent36 = new Intent(getActivity(), AccountAuthCheckActivity.class);
                startActivity(intent36);
                break;
        default:
                break;
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // errorId 1 shows the disconnect dialog for any apiId, and the reply object is not read.
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else {
            // 104: 服务中心数据接口
            if (apiId == 104) {
                // A null result leaves the grid unchanged and gridItems as it was.
                if (object != null) {
                    mainPosData = (ArrayList<MainPosData>) object;
                    gridItems = new ArrayList<MainPosData>();
                    for (int i = 0; i < mainPosData.size(); i++) {
                        // Drops items whose hpgName exactly matches any of three fixed names.
                        // Example: a reply of five items, one named 在线商城, gives a four-item grid.
                        if (!mainPosData.get(i).getHpgName().equals("在线商城") && !mainPosData.get(i).getHpgName().equals("极速借款") && !mainPosData.get(i).getHpgName().equals("每日抽奖")) {
                            gridItems.add(mainPosData.get(i));
                        }
                    }
                    grid_fuwu.setAdapter(new FuwuGridAdapter(getActivity(), gridItems));
                }
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {

    }

    @Override
    public void onRequestEnd(int apiId) {

    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    mSwipeLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        // Reloads nothing: it only posts REFRESH_COMPLETE, and 500 ms later the handler turns the
        // spinner off.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 500);
    }

}
