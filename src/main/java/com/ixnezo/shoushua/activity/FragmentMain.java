/*
 * Builds the app's home screen as a fragment: it checks the signed-in account, wires every menu
 * tile to a web page or activity, and asks the HTTP engine for banner and store data. Answers come
 * back through onReceivedData, which fills the auto-scrolling banner and the product grid or opens
 * result pages. The banner works through ViewPager callbacks and the static ImageHandler. Both
 * share currentItem and one pending MSG_UPDATE_IMAGE that advances a page every five seconds. A
 * receiver registered in onActivityCreated and removed in onDestroy signs the user in again when
 * one of two broadcast actions arrives.
 */
package com.ixnezo.shoushua.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gokuai.library.CustomAlertDialogCreater;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.MainBannerAdapter;
import com.ixnezo.shoushua.adapter.MainGridAdapter;
import com.ixnezo.shoushua.adapter.MainPosAdapter;
import com.ixnezo.shoushua.data.AppBean;
import com.ixnezo.shoushua.data.MainBannerData;
import com.ixnezo.shoushua.data.MainPosData;
import com.ixnezo.shoushua.data.UpdataInfoData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.views.HorizontalListView;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import myapplication.activity.NoScrollGridView;

public class FragmentMain extends BaseFragment implements ViewPager.OnPageChangeListener, HttpEngine.DataListener, View.OnClickListener, MainBannerAdapter.Callback {
    /**
     * Created and registered only when the account check passes, so onDestroy uses its null state
     * to know whether there is a receiver to unregister.
     */
    private Broadcast broad;
    private LinearLayout main_daishua, prent_ll, nocard_ll, huankuan_ll, mpos_ll, main_yangka, main_makeMoney, main_bill, main_rate, main_vip, main_paymentRedbag, main_gudingma, main_onlineService;
    private ImageView main_nocardPayment, main_CodePayment, main_shuakaPayment, main_Mpos, main_chuantongPos, main_zhinengPos;
    private NoScrollGridView grid_main;
    private MainPosAdapter adapter;
    /**
     * Filled by the store response and read by the grid's item click, which indexes it by the
     * clicked position.
     */
    private ArrayList<MainPosData> mainPosData;
    private HorizontalListView mListView;
    private TextView main_message;//消息推送
    private BluetoothAdapter bluetooth;
    private ViewPager mViewPager;//轮播条
    private FrameLayout main_banner_fl;
    private ArrayList<ImageView> mBannerViews;
    private MainBannerAdapter mainBannerAdapter;
    /**
     * Set only by a non-empty banner response; fillBanner, the page callbacks and onBannerClick
     * all index into it, so they rely on a response having arrived first.
     */
    private ArrayList<MainBannerData> mBannerImgUrls;
    /**
     * Built when the fragment is constructed and holds the fragment only weakly, so delayed
     * messages still queued after the fragment is gone find a null reference and do nothing.
     */
    private ImageHandler handler = new ImageHandler(new WeakReference<FragmentMain>(this));
    private LinearLayout viewGroup;
    /**
     * One indicator dot per banner; entry i is highlighted when the pager shows a position whose
     * remainder by the banner count is i.
     */
    private ImageView tips[];
    private String isTrue;

    /**
     * Taken from the engine in onActivityCreated and replaced by a successful login answer; the
     * links built outside onClick use its saru number.
     */
    private UserData user_data;
    int width;
    int height;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugFlag.logBugTracer("onCreateView");
        // Only inflates the layout; views are looked up later in init through the activity, once
        // onActivityCreated runs.
        return inflater.inflate(R.layout.fragment_dalvolor_pay_new_layout, container, false);
    }

    @Override
    public View initView() {
        // The layout comes from onCreateView, so nothing is built here.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The account is checked before any view is touched; when the check fails the host
        // activity closes, and neither init nor the receiver registration runs.
        user_data = HandBrushHttpEngine.getInstance().getUserData();
        if (!HandBrushUtil.checkAccountSign(getActivity(), user_data)) {
            getActivity().finish();
        } else {
            init();
            broad = new Broadcast();
            // Both actions lead to the same re-login in Broadcast, so adding an action here also
            // needs a branch there.
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.auth1");
            filter.addAction("action.NoCard");
            getActivity().registerReceiver(broad, filter);
        }
    }

    private void init() {
        main_daishua = (LinearLayout) getActivity().findViewById(R.id.main_daishua);
        prent_ll = (LinearLayout) getActivity().findViewById(R.id.prent_ll);
        // Runs before the other lookups so the status-bar spacer is sized as soon as the views are
        // found.
        fullScreen(this, prent_ll);
        main_makeMoney = (LinearLayout) getActivity().findViewById(R.id.main_makeMoney);
        nocard_ll = (LinearLayout) getActivity().findViewById(R.id.nocard_ll);
        huankuan_ll = (LinearLayout) getActivity().findViewById(R.id.huankuan_ll);
        mpos_ll = (LinearLayout) getActivity().findViewById(R.id.mpos_ll);
        grid_main = (NoScrollGridView) getActivity().findViewById(R.id.grid_main);
        main_yangka = (LinearLayout) getActivity().findViewById(R.id.main_yangka);
        main_yangka.setOnClickListener(this);
        main_daishua.setOnClickListener(this);
        main_makeMoney.setOnClickListener(this);
        main_message = (TextView) getActivity().findViewById(R.id.main_message);
        main_message.setOnClickListener(this);
        main_nocardPayment = (ImageView) getActivity().findViewById(R.id.main_nocardPayment);
        main_nocardPayment.setOnClickListener(this);
        main_CodePayment = (ImageView) getActivity().findViewById(R.id.main_CodePayment);
        main_CodePayment.setOnClickListener(this);
        main_shuakaPayment = (ImageView) getActivity().findViewById(R.id.main_shuakaPayment);
        main_shuakaPayment.setOnClickListener(this);
        main_bill = (LinearLayout) getActivity().findViewById(R.id.main_bill);
        main_bill.setOnClickListener(this);
        main_rate = (LinearLayout) getActivity().findViewById(R.id.main_rate);
        main_rate.setOnClickListener(this);
        main_vip = (LinearLayout) getActivity().findViewById(R.id.main_vip);
        main_vip.setOnClickListener(this);
        main_paymentRedbag = (LinearLayout) getActivity().findViewById(R.id.main_paymentRedbag);
        main_paymentRedbag.setOnClickListener(this);
        main_gudingma = (LinearLayout) getActivity().findViewById(R.id.main_gudingma);
        main_gudingma.setOnClickListener(this);
        main_onlineService = (LinearLayout) getActivity().findViewById(R.id.main_onlineService);
        main_onlineService.setOnClickListener(this);

        mListView = (HorizontalListView) getActivity().findViewById(R.id.mainListview);
        mViewPager = (ViewPager) getActivity().findViewById(R.id.viewPager);
        mViewPager.setOnClickListener(this);

        // Reads mainPosData at click time, so clicks only work after the store response has set
        // the grid adapter. The link is the product's own URL plus a query that carries the user's
        // saru number and the product's gds id.
        grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), DetailsWebVideoActivity.class);
                intent.putExtra("type", "pos");
                intent.putExtra("name", mainPosData.get(position).getHpgName());
                intent.putExtra("url", mainPosData.get(position).getHpgGoodurl() + "?saruLruid=" + user_data.getSaruNum() + "&type=" + mainPosData.get(position).getGdsId());
                startActivity(intent);

            }
        });
        // Both requests are sent asynchronously with this fragment as listener; their answers
        // reach onReceivedData, where the banner and store branches fill the pager and the grid.
        HandBrushHttpEngine.getInstance().main_banner(this, user_data.getSaruNum());
        HandBrushHttpEngine.getInstance().main_pos(this, user_data.getSaruNum(), "3");
        main_Mpos = (ImageView) getActivity().findViewById(R.id.main_Mpos);
        main_Mpos.setOnClickListener(this);
        main_chuantongPos = (ImageView) getActivity().findViewById(R.id.main_chuantongPos);
        main_chuantongPos.setOnClickListener(this);
        main_zhinengPos = (ImageView) getActivity().findViewById(R.id.main_zhinengPos);
        main_zhinengPos.setOnClickListener(this);

        main_banner_fl = (FrameLayout) getActivity().findViewById(R.id.main_banner_fl);
        WindowManager wm = getActivity().getWindowManager();
        // The banner frame gets a 4:1 width-to-height shape from the screen width, for example
        // 1080 px wide gives a 270 px tall frame. These are local values; the width and height
        // fields are not set here.
        int width = wm.getDefaultDisplay().getWidth();
        int height = width / 4;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        main_banner_fl.setLayoutParams(layoutParams);
        mViewPager.setOnPageChangeListener(this);

        // Each character of the flag string switches one block: position 0 for nocard_ll, 1 for
        // huankuan_ll, 2 for mpos_ll. For example "101" hides only huankuan_ll. A "0" hides its
        // block, and blocks are never made visible again here.
        if (!TextUtils.isEmpty(user_data.getShowFlag())) {//每一位为一个模块的标志(1显示，0隐藏)
            if (user_data.getShowFlag().substring(0, 1).equals("0")) {
                nocard_ll.setVisibility(View.GONE);
            }
            if (user_data.getShowFlag().substring(1, 2).equals("0")) {
                huankuan_ll.setVisibility(View.GONE);
            }
            if (user_data.getShowFlag().substring(2, 3).equals("0")) {
                mpos_ll.setVisibility(View.GONE);
                //隐藏mpos
            }
        }
    }


    /**
     * 沉浸式状态栏
     *
     * @param activity
     */
    public void fullScreen(Fragment activity, LinearLayout linear_bar) {
        // Below API 19 the window and the spacer view are left as the layout defines them.
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = activity.getActivity().getWindow();
                View decorView = window.getDecorView();
                // On API 21 and up the content is laid out behind the status bar, and the bar gets
                // the app background color drawn by the window.
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.newapp_bg));
            } else {
                Window window = activity.getActivity().getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                // On API 19 and 20 there is no status-bar color call, so the bar is made
                // translucent and the content likewise extends under it.
                int flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                attributes.flags |= flagTranslucentStatus;
                window.setAttributes(attributes);
            }

            // The spacer is shown and made exactly as tall as the status bar, so the views below
            // it start beneath the bar and are not covered. If the height lookup fails, the spacer
            // gets zero height.
            linear_bar.setVisibility(View.VISIBLE);
            int statusHeight = getStatusBarHeight();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linear_bar.getLayoutParams();
            params.height = statusHeight;
            linear_bar.setLayoutParams(params);

        }
    }


    /**
     * 状态栏高度
     *
     * @return 状态栏高度，获取失败时为0
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            // Reads the platform's internal status_bar_height dimension id by reflection and turns
            // it into pixels. Any failure is caught and logged, and the method returns 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }


    /**
     * 轮播图
     */
    private void fillBanner() {
        // Builds one center-cropped ImageView per banner entry. Picasso loads each URL and shows
        // the default picture while loading or on error.
        mBannerViews = new ArrayList<ImageView>();
        for (int i = 0; i < mBannerImgUrls.size(); i++) {
            ImageView iv = new ImageView(getActivity());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(getActivity()).load(mBannerImgUrls.get(i).getAhpUrl()).placeholder(R.drawable.show_default_pic)
                    .error(R.drawable.show_default_pic).into(iv);
            mBannerViews.add(iv);
        }
        mainBannerAdapter = new MainBannerAdapter(mBannerViews, this);
        mViewPager.setAdapter(mainBannerAdapter);
        //第一次初始化的时候要设置的
        viewGroup = (LinearLayout) getView().findViewById(R.id.viewGroup);
        tips = new ImageView[mBannerImgUrls.size()];

        for (int i = 0; i < tips.length; i++) {
            ImageView imageView = new ImageView(getActivity());
            // Each dot is 10 by 10 pixels with 5 pixels of margin on each side; only the first
            // starts as selected.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            tips[i] = imageView;
            if (i == 0) {
                tips[i].setBackgroundResource(R.drawable.main_banner_circle_point_selected);
            } else {
                tips[i].setBackgroundResource(R.drawable.main_banner_circle_point_normal);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 5;
            layoutParams.rightMargin = 5;
            layoutParams.gravity = Gravity.RIGHT;
            viewGroup.addView(imageView, layoutParams);
        }
        // The start position is a multiple of the banner count, so its remainder is 0 and the
        // first dot stays correct. With 3 banners the pager starts at 300, onPageSelected sends
        // MSG_PAGE_CHANGED with 300, and the handler's currentItem becomes 300.
        mViewPager.setCurrentItem(mBannerViews.size() * 100);
        // Starts auto-play; each handled message first clears any queued MSG_UPDATE_IMAGE, so only
        // one advance is pending at a time.
        handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE, ImageHandler.MSG_DELAY);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The pager position grows without limit during auto-play, so the remainder maps it back
        // to a dot. With 3 banners, position 301 highlights dot 1.
        setImageBackground(position % mBannerImgUrls.size());
        // Tells the handler the real page so the next automatic step continues from the page the
        // user or pager reached, and restarts the five-second wait.
        handler.sendMessage(Message.obtain(handler, ImageHandler.MSG_PAGE_CHANGED, position, 0));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE://状态无滚动
                // When the pager settles, auto-play is rescheduled five seconds out.
                handler.sendEmptyMessageDelayed(ImageHandler.MSG_UPDATE_IMAGE, ImageHandler.MSG_DELAY);
                break;
            case ViewPager.SCROLL_STATE_DRAGGING: //滚动时
                // While the user drags, this message only makes the handler drop the queued
                // advance, which pauses auto-play until the pager is idle again.
                handler.sendEmptyMessage(ImageHandler.MSG_KEEP_SILENT);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBannerClick(int index) {
        Intent intent5 = new Intent(getActivity(), DetailsWebVideoActivity.class);
        intent5.putExtra("type", mBannerImgUrls.get(index).getAhpName());
        intent5.putExtra("name", mBannerImgUrls.get(index).getAhpName());
        // The banner path is joined to the extra query with "&" rather than "?", unlike the grid
        // and code-payment links, and the type parameter is always "0".
        intent5.putExtra("url", mBannerImgUrls.get(index).getAhpPath() + "&saruLruid=" + user_data.getSaruNum() + "&type=" + "0");
        startActivity(intent5);
    }


    /**
     * Marks exactly one dot as selected and resets all others, so an index outside the dot range
     * leaves every dot unselected.
     */
    private void setImageBackground(int selectItems) {
        for (int i = 0; i < tips.length; i++) {
            if (i == selectItems) {
                tips[i].setBackgroundResource(R.drawable.main_banner_circle_point_selected);
            } else {
                tips[i].setBackgroundResource(R.drawable.main_banner_circle_point_normal);
            }
        }
    }


    /**
     * Static, so the handler holds no hidden reference to the fragment; the fragment is reached
     * only through the weak reference passed in.
     */
    public static class ImageHandler extends Handler {

        protected static final int MSG_UPDATE_IMAGE = 1;
        protected static final int MSG_KEEP_SILENT = 2;
        protected static final int MSG_BREAK_SILENT = 3;
        protected static final int MSG_PAGE_CHANGED = 4;

        protected static final long MSG_DELAY = 5000;

        /**
         * Mirrors the pager page; auto-play adds one to it, and MSG_PAGE_CHANGED overwrites it
         * with the page the pager reports.
         */
        private int currentItem = 0;

        private WeakReference<FragmentMain> weakReference;

        protected ImageHandler(WeakReference<FragmentMain> wk) {
            weakReference = wk;
        }

        @Override
        public void handleMessage(Message msg) {

            Log.d("liumin", "receive message " + msg.what);
            FragmentMain activity = weakReference.get();
            if (activity == null) {
                return;
            }
            // Any incoming message cancels the queued advance first; only MSG_UPDATE_IMAGE,
            // MSG_BREAK_SILENT and MSG_PAGE_CHANGED queue a new one. That is how MSG_KEEP_SILENT
            // pauses by doing nothing.
            if (activity.handler.hasMessages(MSG_UPDATE_IMAGE)) {
                activity.handler.removeMessages(MSG_UPDATE_IMAGE);
            }

            switch (msg.what) {
                case MSG_UPDATE_IMAGE:
                    // Moves to the next page, for example from 300 to 301. The pager then reports
                    // the change through onPageSelected, which re-syncs currentItem and schedules
                    // the next step.
                    currentItem++;
                    activity.mViewPager.setCurrentItem(currentItem);
                    activity.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    break;
                case MSG_KEEP_SILENT:
                    //只要不发送消息就暂停了
                    break;
                case MSG_BREAK_SILENT:
                    activity.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    break;
                case MSG_PAGE_CHANGED:
                    activity.handler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    //记录当前的页号，避免播放的时候页面显示不正确。
                    currentItem = msg.arg1;
                    break;
                default:
                    break;
            }
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with an OK result and a data intent leads to a new sign-in using the
        // stored phone number and password. The answer is handled in the login branch of
        // onReceivedData.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String mac = HandBrushUtil.getPhoneNum(getActivity());
                String password = HandBrushUtil.getPassword(getActivity());
                HandBrushHttpEngine.getInstance().SignIn(this, mac, password, "53");
            }
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // An errorId of 1 means the request failed at the network level. The disconnect dialog is
        // shown and any loading dialog is closed, and the apiId is not looked at.
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
            UtilDialog.dismissLoadingDialog(getActivity());
        } else {
            //登陆返回
            if (apiId == 3) {
                if (object != null) {
                    // A login answer replaces the user data this fragment uses for its links, even
                    // when its result code is not 0; in that case the error message is also shown.
                    user_data = (UserData) object;
                    if (user_data.getResultCode() != 0) {
                        UtilDialog.showNormalToast(user_data.getErrorMsg());
                    }
                } else {
                    UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
                }
            } else if (apiId == 108) {//扫码收款
                if (object != null) {
                    AppBean appBean = (AppBean) object;
                    // The code payment page opens only for a result code of "0"; its URL comes
                    // from the response and gets the user's saru number added.
                    if (appBean.getResultCode().equals("0")) {
                        Intent intent = new Intent(getActivity(), DetailsWebVideoActivity.class);
                        intent.putExtra("type", "codepayment");
                        intent.putExtra("name", "扫码收款");
                        intent.putExtra("url", appBean.getCode_url() + "?saruLruid=" + user_data.getSaruNum());
                        startActivity(intent);
                    } else {
                        UtilDialog.showNormalToast(appBean.getErrorMsg());
                    }
                } else {
                    UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
                }
            } else if (apiId == 102) {//首页banner
                if (object != null) {
                    ArrayList<MainBannerData> bisDatas = (ArrayList<MainBannerData>) object;
                    // An empty list leaves the banner untouched, and the banner is only built
                    // while the fragment still has an activity, since the answer can arrive after
                    // it has left.
                    if (bisDatas.size() > 0) {
                        mBannerImgUrls = bisDatas;
                        if (getActivity() != null) {
                            fillBanner();
                        }
                    }
                } else {
                    UtilDialog.showNormalToast("获取首页banner失败！");
                }
            } else if (apiId == 104) {//商城
                if (object != null) {
                    // Replaces the grid data with the store list; the item click listener reads
                    // this same list, so positions line up with the adapter.
                    mainPosData = (ArrayList<MainPosData>) object;
                    grid_main.setAdapter(new MainGridAdapter(getActivity(), mainPosData));
                }
            } else if (apiId == 61) {
                if (object != null) {
                    UpdataInfoData updataInfoData = (UpdataInfoData) object;
                    // This answer counts as success only on the result code "0000". On success,
                    // the processing serial number is added to a fixed page URL, which opens in
                    // WodeErweimaActivity along with the user's saru number and name.
                    if (updataInfoData.getResultCode().equals("0000")) {
                        String url = "http://m.pay-service.example/PhonePospInterface/WXPublicNumberReqServlet?" + "sn=" + updataInfoData.getProcSn();
                        Intent intent = new Intent();
                        intent.putExtra("url", url);
                        intent.putExtra("saru", user_data.getSaruNum());
                        intent.putExtra("saruName", user_data.getName());
                        intent.setClass(getActivity(), WodeErweimaActivity.class);
                        startActivity(intent);
                    } else {
                        UtilDialog.showNormalToast(updataInfoData.getErrorMsg());
                    }
                } else {
                    UtilDialog.showNormalToast("连接服务器失败");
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

    @Override
    public void onClick(View v) {
        // User data is read from the engine again on every click instead of from the field, and
        // the account check runs before any tile is handled. If the check fails, nothing happens.
        final UserData userData = HandBrushHttpEngine.getInstance().getUserData();
        userData.getKey62();
        if (HandBrushUtil.checkAccountSign(getActivity(), userData)) {
            switch (v.getId()) {
                case R.id.main_makeMoney:
                    Intent intent7 = new Intent(getActivity(), DetailsWebVideoActivity.class);
                    intent7.putExtra("type", "vip");
                    intent7.putExtra("name", "账户升级");
                    intent7.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/v5/usr/myCustomer/makeMoney?saruLruid=" + userData.getSaruNum());
                    startActivity(intent7);
                    break;
                case R.id.main_message:
                    startActivity(new Intent(getActivity(), MessageCountActivity.class));
                    break;
                case R.id.main_nocardPayment:
                    // renMark 1, 5, 6 and 7 open the payment input. A value of 2 shows a dialog
                    // whose positive button leads to the auth check screen. Any other value only
                    // shows a toast asking the user to complete verification.
                    if (userData.getRenMark() == 1 || userData.getRenMark() == 5 || userData.getRenMark() == 6 || userData.getRenMark() == 7) {
                        Intent nocard = new Intent(getActivity(), PaymentInputActivity.class);
                        nocard.putExtra("type", "nocard");
                        startActivity(nocard);
                    } else if (userData.getRenMark() == 2) {
                        final CustomAlertDialogCreater dialogCreater = CustomAlertDialogCreater.build(getActivity());
                        dialogCreater.setTitle("提示");
                        dialogCreater.setMessage("您还未通过认证审核");
                        dialogCreater.setOnPositiveListener(new CustomAlertDialogCreater.DialogBtnListner() {
                            @Override
                            public void onClick(Dialog dialog) {
                                Intent intent = new Intent(getActivity(), AccountAuthCheckActivity.class);
                                startActivity(intent);
                            }
                        });
                        dialogCreater.setOnNegativeListener(new CustomAlertDialogCreater.DialogBtnListner() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        dialogCreater.create().show();
                    } else {
                        UtilDialog.showNormalToast("请完善认证资料,如已提交,请等待审核");
                    }
                    break;
                case R.id.main_CodePayment:
                    // Same renMark gate as the no-card tile, but on success it opens the repayment
                    // web page, with billType fixed at "0".
                    if (userData.getRenMark() == 1 || userData.getRenMark() == 5 || userData.getRenMark() == 6 || userData.getRenMark() == 7) {
                        Intent intent1 = new Intent(getActivity(), DetailsWebVideoActivity.class);
                        intent1.putExtra("type", "huankuan");
                        intent1.putExtra("name", "智能还款");
                        intent1.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/intelligentRepayment/isActivity?saruLruid=" + userData.getSaruNum()+"&billType="+"0");
                        startActivity(intent1);
                    } else if (userData.getRenMark() == 2) {
                        final CustomAlertDialogCreater dialogCreater = CustomAlertDialogCreater.build(getActivity());
                        dialogCreater.setTitle("提示");
                        dialogCreater.setMessage("您还未通过认证审核");
                        dialogCreater.setOnPositiveListener(new CustomAlertDialogCreater.DialogBtnListner() {
                            @Override
                            public void onClick(Dialog dialog) {
                                Intent intent = new Intent(getActivity(), AccountAuthCheckActivity.class);
                                startActivity(intent);
                            }
                        });
                        dialogCreater.setOnNegativeListener(new CustomAlertDialogCreater.DialogBtnListner() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        dialogCreater.create().show();
                    } else {
                        UtilDialog.showNormalToast("请完善认证资料,如已提交,请等待审核");
                    }
                    break;
                case R.id.main_shuakaPayment:
                    Intent intentMpos = new Intent(getActivity(), DetailsWebVideoActivity.class);
                    intentMpos.putExtra("type", "mpos");
                    intentMpos.putExtra("name", "MPOS领取");
                    intentMpos.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/v5/mall/mposorder/revice?saruLruid=" + userData.getSaruNum());
                    startActivity(intentMpos);
                    break;
                case R.id.main_bill:
                    startActivity(new Intent(getActivity(), BillActivity.class));//账单
                    break;
                case R.id.main_rate:
                    startActivity(new Intent(getActivity(), MyRateActivity.class));//费率
                    break;
                case R.id.main_gudingma://收款码
                    // This tile allows only renMark 1 and 7, a narrower set than the payment
                    // tiles. On success it only sends a request, and the page opens later from the
                    // answer in onReceivedData.
                    if (userData.getRenMark() == 1 || userData.getRenMark() == 7) {
                        HandBrushHttpEngine.getInstance().code_payment(this, userData.getSaruNum());
                    } else if (userData.getRenMark() == 2) {
                        final CustomAlertDialogCreater dialogCreater = CustomAlertDialogCreater.build(getActivity());
                        dialogCreater.setTitle("提示");
                        dialogCreater.setMessage("您还未通过认证审核");
                        dialogCreater.setOnPositiveListener(new CustomAlertDialogCreater.DialogBtnListner() {
                            @Override
                            public void onClick(Dialog dialog) {
                                Intent intent = new Intent(getActivity(), AccountAuthCheckActivity.class);
                                startActivity(intent);
                            }
                        });
                        dialogCreater.setOnNegativeListener(new CustomAlertDialogCreater.DialogBtnListner() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        dialogCreater.create().show();
                    } else {
                        UtilDialog.showNormalToast("请完善认证资料,如已提交,请等待审核");
                    }
                    break;
                case R.id.main_paymentRedbag:
                    Intent intent4 = new Intent(getActivity(), DetailsWebActivity.class);
                    intent4.putExtra("type", "paymentRedbag");
                    intent4.putExtra("name", "交易红包");
                    intent4.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/dayredbag/tradeRedEnvelope?saruLruid=" + userData.getSaruNum());
                    startActivity(intent4);
                    break;
                case R.id.main_vip://会员特权
                    Intent intent6 = new Intent(getActivity(), DetailsWebVideoActivity.class);
                    intent6.putExtra("type", "vip");
                    intent6.putExtra("name", "账户升级");
                    intent6.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/v5/usr/myCustomer/discounts?saruLruid=" + userData.getSaruNum());
                    startActivity(intent6);
                    break;
                case R.id.main_onlineService://在线客服
                    Intent intent1 = new Intent(getActivity(), DetailsWebVideoActivity.class);
                    intent1.putExtra("type", "onlineService");
                    intent1.putExtra("name", "在线客服");
                    intent1.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/intelligentRepayment/onlineService?saruLruid=" + userData.getSaruNum());
                    startActivity(intent1);
                    break;
                case R.id.main_daishua://代刷代还
                    Intent intent3 = new Intent(getActivity(), DetailsWebVideoActivity.class);
                    intent3.putExtra("type", "daishua");
                    intent3.putExtra("name", "代刷代还");
                    intent3.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/freecard/isActivity?saruLruid=" + userData.getSaruNum());
                    startActivity(intent3);
                    break;
                case R.id.main_yangka://养卡提额
                    Intent intent5 = new Intent(getActivity(), DetailsWebVideoActivity.class);
                    intent5.putExtra("type", "yangka");
                    intent5.putExtra("name", "养卡提额");
                    intent5.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/html/finance/mentionTheAmount?saruLruid=" + userData.getSaruNum());
                    startActivity(intent5);
                    break;
                case R.id.main_Mpos:
                    Intent intentMpos1 = new Intent(getActivity(), DetailsWebActivity.class);
                    intentMpos1.putExtra("type", "Mpos");
                    intentMpos1.putExtra("name", "MPOS");
                    // The three POS tiles share one shop path and differ only in the type
                    // parameter: 1 for main_Mpos, 2 for main_chuantongPos, 3 for main_zhinengPos.
                    intentMpos1.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/v5/mall/shoporder/pos?saruLruid=" + userData.getSaruNum() + "&type=1");
                    startActivity(intentMpos1);
                    break;
                case R.id.main_chuantongPos:
                    Intent chuantongPos = new Intent(getActivity(), DetailsWebActivity.class);
                    chuantongPos.putExtra("type", "chuantongPos");
                    chuantongPos.putExtra("name", "传统POS");
                    chuantongPos.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/v5/mall/shoporder/pos?saruLruid=" + userData.getSaruNum() + "&type=2");
                    startActivity(chuantongPos);
                    break;
                case R.id.main_zhinengPos:
                    Intent zhinengPos = new Intent(getActivity(), DetailsWebActivity.class);
                    zhinengPos.putExtra("type", "zhinengPos");
                    zhinengPos.putExtra("name", "智能POS");
                    zhinengPos.putExtra("url", HandBrushHttpEngine.URL_API_SERVER + "/mobile/v5/mall/shoporder/pos?saruLruid=" + userData.getSaruNum() + "&type=3");
                    startActivity(zhinengPos);
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when registration took place, since a failed account check in
        // onActivityCreated skips creating the receiver.
        if (broad != null) {
            getActivity().unregisterReceiver(broad);
        }
    }

    /**
     * Inner, not static, because it uses the fragment as the listener for the sign-in it starts.
     */
    private class Broadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions run the same sign-in with the stored phone number and password. The
            // answer updates user_data through the login branch of onReceivedData.
            if (action.equals("action.auth1")) {//重新登录
                String mac = HandBrushUtil.getPhoneNum(getActivity());
                String password = HandBrushUtil.getPassword(getActivity());
                HandBrushHttpEngine.getInstance().SignIn(FragmentMain.this, mac, password, "53");
            } else if (action.equals("action.NoCard")) {//重新登录
                String mac = HandBrushUtil.getPhoneNum(getActivity());
                String password = HandBrushUtil.getPassword(getActivity());
                HandBrushHttpEngine.getInstance().SignIn(FragmentMain.this, mac, password, "53");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DebugFlag.logBugTracer("onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugFlag.logBugTracer("onCreate");
    }
}
