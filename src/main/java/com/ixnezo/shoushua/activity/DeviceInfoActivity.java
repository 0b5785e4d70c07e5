/*
 * Collects a buyer's name, phone, province, city and address for a device order, submits it and
 * then sends the user to payment. On start it checks the account sign and requests the province
 * list. Tapping the city label queries the cities of the chosen province, and that reply opens a
 * picker. Every server reply arrives in onReceivedData, keyed by API id. A successful order (68)
 * either opens NoCardActivity or requests a WeChat payment, whose reply (20) opens QRCodeActivity;
 * the loading dialog is shown at each request start and dismissed at each end.
 */
package com.ixnezo.shoushua.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.CityAdapter;
import com.ixnezo.shoushua.adapter.ProvinceAdapter;
import com.ixnezo.shoushua.data.CityData;
import com.ixnezo.shoushua.data.FacePayData;
import com.ixnezo.shoushua.data.ProvinceData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;
import com.ixnezo.shoushua.views.LoadingDialog;

import java.util.ArrayList;

/**
 * 设备购买信息界面
 */
public class DeviceInfoActivity extends BaseActionBarActivity implements HttpEngine.DataListener, View.OnClickListener {
    private ImageView return_btn;//返回按钮
    private LinearLayout choice_nocard, choice_weixin;//支付方式选择布局
    private ImageView nocard_img, weixin_img;
    private TextView nocard_text, weixin_text;
    private EditText name, phone, adress;
    private Button submit;
    private UserData userData;
    /**
     * Two item lines read from the starting Intent; submit joins each pair with a comma, and the
     * two money strings are parsed and added to get the amount to pay.
     */
    private String count1, count2, type1, type2, money1, money2;
    /**
     * Holds "nocard" or "weixin"; the two payment option clicks set it, and it is read after a
     * successful order to choose the payment path.
     */
    private String type = "nocard";//选择的类型
    private LinearLayout prent_ll;//布局
    private ArrayList<ProvinceData> provinceDatas;//省份集合
    private Dialog provinceDialog;//省对话框
    private ArrayList<CityData> cityDatas;//城市集合
    private Dialog cityDialog;//城市对话框
    /**
     * province and city show the chosen names, which submit joins into the region text;
     * mTV_Province and mTV_City are the tappable labels that open the pickers.
     */
    private TextView province, city, mTV_Province, mTV_City;
    private CityAdapter cityAdapter;
    private ProvinceAdapter proAdapter;
    /**
     * Both selections must be non-null before submit; choosing a province sets cityData back to
     * null.
     */
    private ProvinceData provinceData;
    private CityData cityData;
    /**
     * Shown by onRequestStart and dismissed by onRequestEnd, so it covers every request this
     * screen makes.
     */
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_info);
        dialog = new LoadingDialog(DeviceInfoActivity.this);

        init();
    }

    /**
     * 初始化
     */
    private void init() {
        userData = HandBrushHttpEngine.getInstance().getUserData();

        // A failed sign check closes the screen at once, so no views are bound and no province
        // query is sent.
        if (!HandBrushUtil.checkAccountSign(this, userData)) {
            finish();
            return;
        }

        count1 = getIntent().getStringExtra("count1");
        count2 = getIntent().getStringExtra("count2");
        type1 = getIntent().getStringExtra("type1");
        type2 = getIntent().getStringExtra("type2");
        money1 = getIntent().getStringExtra("money1");
        money2 = getIntent().getStringExtra("money2");
        DebugFlag.logBugTracer(count1 + count2 + type1 + type2 + money1 + money2);
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(this, prent_ll);
        return_btn = (ImageView) findViewById(R.id.return_btn);
        return_btn.setOnClickListener(this);

        choice_nocard = (LinearLayout) findViewById(R.id.choice_nocard);
        choice_weixin = (LinearLayout) findViewById(R.id.choice_weixin);

        nocard_img = (ImageView) findViewById(R.id.nocard_img);
        weixin_img = (ImageView) findViewById(R.id.weixin_img);
        nocard_text = (TextView) findViewById(R.id.nocard_text);
        weixin_text = (TextView) findViewById(R.id.weixin_text);

        choice_nocard.setOnClickListener(this);
        choice_weixin.setOnClickListener(this);

        mTV_Province = (TextView) findViewById(R.id.province_tv1);
        mTV_City = (TextView) findViewById(R.id.city_tv1);

        name = (EditText) findViewById(R.id.shebei_name);
        phone = (EditText) findViewById(R.id.shebei_phone);
        adress = (EditText) findViewById(R.id.shebei_adress);
        submit = (Button) findViewById(R.id.shebei_info_submit);

        province = (TextView) findViewById(R.id.province_et1);
        city = (TextView) findViewById(R.id.city_et1);

        submit.setOnClickListener(this);

        mTV_Province.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toastProvinceDialog();
            }
        });

        mTV_City.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cities are fetched by province id, so without a province only a toast appears;
                // otherwise the reply (api 29) opens the city picker.
                if (provinceData == null) {
                    UtilDialog.showNormalToast("请先选择省份！");
                } else {
                    HandBrushHttpEngine.getInstance().queryCity(DeviceInfoActivity.this, String.valueOf(provinceData.getProvince_id()));
                }
            }
        });

        // The provinces are fetched up front and only stored when they arrive; the province picker
        // lists whatever provinceDatas holds when tapped.
        HandBrushHttpEngine.getInstance().queryProvince(this);
    }

    /**
     * 响应事件
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.return_btn:
                this.finish();
                break;
            case R.id.choice_nocard:
                // The chosen option is drawn with its select icon and #4880a1 text, and the other
                // is reset to its normal icon and #4b4b4b.
                type = "nocard";
                nocard_img.setImageResource(R.drawable.deviceshop_nocard_select);
                nocard_text.setTextColor(Color.parseColor("#4880a1"));
                weixin_img.setImageResource(R.drawable.deviceshop_weixin_normal);
                weixin_text.setTextColor(Color.parseColor("#4b4b4b"));
                break;
            case R.id.choice_weixin:
                type = "weixin";
                nocard_img.setImageResource(R.drawable.deviceshop_nocard_normal);
                nocard_text.setTextColor(Color.parseColor("#4b4b4b"));
                weixin_img.setImageResource(R.drawable.deviceshop_weixin_select);
                weixin_text.setTextColor(Color.parseColor("#4880a1"));
                break;
            case R.id.shebei_info_submit:
                // Checks run in the order city, province, name, phone, address and stop at the
                // first failure with a toast.
                if (cityData == null) {
                    UtilDialog.showNormalToast("请选择城市！");
                    return;
                }
                if (provinceData == null) {
                    UtilDialog.showNormalToast("请选择省份！");
                    return;
                }
                // Every ASCII space is removed, including inner ones, so "a b" becomes "ab" and
                // input of only spaces counts as empty.
                String name1 = name.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(name1)) {
                    UtilDialog.showNormalToast("姓名不可为空");
                    return;
                }
                String phone1 = phone.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(phone1)) {
                    UtilDialog.showNormalToast("手机号不可为空");
                    return;
                }
                String adress1 = adress.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(adress1)) {
                    UtilDialog.showNormalToast("地址不可为空不可为空");
                    return;
                }
                // The region is the province name followed directly by the city name, and each
                // item field is a comma pair, e.g. type1 "A" and type2 "B" give "A,B"; counts and
                // money are joined the same way.
                HandBrushHttpEngine.getInstance().deviceShop(this, userData.getSaruNum(), name1, phone1, province.getText().toString() + city.getText().toString(), adress1, type1 + "," + type2, count1 + "," + count2, money1 + "," + money2);
                break;
            default:
                break;
        }
    }

    /**
     * 弹出城市对话框
     */
    private void toastCityDialog() {
        // A new dialog is built on each call over the current cityDatas; tapping a row stores that
        // city, shows its name and closes the dialog.
        cityDialog = new Dialog(this);
        View content = LayoutInflater.from(this).inflate(com.gokuai.library.R.layout.listview, null);
        cityDialog.setContentView(content);
        cityDialog.setTitle("选择城市");
        final ListView listView = (ListView) content.findViewById(R.id.list);
        cityAdapter = new CityAdapter(DeviceInfoActivity.this, cityDatas);
        listView.setAdapter(cityAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cityData = cityDatas.get(position);
                city.setText(cityData.getCity_name());

                cityDialog.dismiss();
            }
        });
        cityDialog.show();
    }

    /**
     * 弹出省对话框
     */
    private void toastProvinceDialog() {
        // Built fresh on each call from provinceDatas, as held when the label is tapped.
        provinceDialog = new Dialog(this);
        View content = LayoutInflater.from(this).inflate(com.gokuai.library.R.layout.listview, null);
        provinceDialog.setContentView(content);
        provinceDialog.setTitle("选择省份");
        final ListView listView = (ListView) content.findViewById(R.id.list);
        proAdapter = new ProvinceAdapter(DeviceInfoActivity.this, provinceDatas);
        listView.setAdapter(proAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                provinceData = provinceDatas.get(position);
                province.setText(provinceData.getProvince_name());
                // Picking a province clears the chosen city, so submit needs a new city choice
                // from the new province.
                city.setText("");
                cityData = null;

                provinceDialog.dismiss();
            }
        });
        provinceDialog.show();
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // An errorId of 1 shows the network dialog and returns before any reply is handled.
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
            return;
        }
        // The total is computed here for the payment branches, e.g. money1 "100" and money2 "50"
        // give 150.
        int money1Value = Integer.parseInt(money1);
        int money2Value = Integer.parseInt(money2);

        int totalMoney = money1Value + money2Value;
        // Province reply: a non-empty list replaces provinceDatas, while an empty list only shows
        // a toast and keeps the previous list.
        if (apiId == 28) {
            if (object != null) {
                ArrayList<ProvinceData> data = (ArrayList<ProvinceData>) object;
                if (data.size() > 0) {
                    provinceDatas = data;
                } else {
                    UtilDialog.showNormalToast("未查询到任何省市！");
                }
            } else {
                UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
            }
        } else if (apiId == 29) {
            // City reply: a non-empty list is stored and the picker opens immediately; a null
            // object means the server could not be reached.
            if (object != null) {
                ArrayList<CityData> data = (ArrayList<CityData>) object;
                if (data.size() > 0) {
                    cityDatas = data;

                    toastCityDialog();

                } else {
                    UtilDialog.showNormalToast("未查询到任何省市！");
                }
            } else {
                UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
            }
        } else if (apiId == 68) {
            // Order reply: only a result code of 0 continues, and any other code shows nothing.
            if (object != null) {
                UserData userData1 = (UserData) object;
                if (userData1.getResultCode() == 0) {
                    String soId = userData1.getSoId();
                    if (type.equals("nocard")) {
                        Intent intent = new Intent();
                        // NoCardActivity gets the plain total, e.g. "150", tagged as a shop order
                        // with the returned soId.
                        intent.putExtra("amount", String.valueOf(totalMoney));
                        intent.putExtra("type", "shopOrder");
                        intent.putExtra("soId", soId);
                        intent.setClass(this, NoCardActivity.class);
                        startActivity(intent);
                        // finish removes the form from the back stack, so going back does not
                        // return to it.
                        finish();
                    } else {
                        // The WeChat request sends the total times 100 as a string, e.g. 150 gives
                        // "15000", together with the account number and "S".
                        HandBrushHttpEngine.getInstance().weChatFacePay(this, String.valueOf(totalMoney * 100).trim(), userData.getSaruNum(), "S");
                    }
                }
            }
        } else if (apiId == 20) {
            // WeChat payment reply: on result code 0 the QR screen gets the FacePayData, the plain
            // total and the order number as "id"; otherwise the server's error message is shown.
            if (object != null) {
                FacePayData data = (FacePayData) object;
                if (data.getResultCode() == 0) {
                    String tradeId = data.getOrderNo();
                    Intent intent = new Intent(DeviceInfoActivity.this, QRCodeActivity.class);
                    intent.putExtra(FacePayData.class.getSimpleName(), data);
                    intent.putExtra("amountString", String.valueOf(totalMoney));//微信二维码付款
                    intent.putExtra("type", "weChatPay");
                    intent.putExtra("upType", "");
                    intent.putExtra("id", tradeId);
                    startActivity(intent);
                    finish();
                } else {
                    UtilDialog.showNormalToast(data.getErrorMsg());
                }
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
        // Touching outside cannot close the loading dialog, so it stays up until onRequestEnd.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onRequestEnd(int apiId) {
        dialog.dismiss();
    }

}
