/*
 * Lists every entry of ROWS by its label and opens the matching activity when a row is tapped. The
 * list position indexes ROWS directly, so the labels and the click handler stay in step as long as
 * both are read from ROWS. Adding or reordering a screen therefore means editing ROWS alone.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.kaxiaozhu.four.R;

/**
 * The fourth tab: a row for each screen no other screen opens; 刷卡收款 opens the amount screen for a card payment
 * (the home tab opens it only for a no-card one).
 */
public class FragmentMore extends BaseFragment implements AdapterView.OnItemClickListener {
    /** {label, activity}. */
    static final Object[][] ROWS = {
            {"我要赚钱", MakeMoneyActivity.class},
            {"购买刷卡器", ShebeiWebviewActivity.class}, {"绑定刷卡器", BanderDeviceActivity.class},
            {"刷卡收款", PaymentInputActivity.class},
            {"结算记录", JieSuanActivity.class}, {"我的信用卡", CreditCardListActivity.class},
            {"信用卡账单", BankaBillActivity.class}, {"我要升级", FuwuUpdateActivity.class},
            {"理财平台", FuwuLicaiActivity.class}, {"贷款", FuwuLoanActivity.class}, {"流水贷", LiuShuiDaiActivity.class},
            {"贷嘛贷款", LoanDaimaTipsActivity.class}, {"小额速贷", LifeChoiceActvity.class},
            {"收益分析一", ShouyiFenxi1Activity.class}, {"收益分析二", ShouyiFenxi2Activity.class},
            {"收益分析三", ShouyiFenxi3Activity.class}, {"光大信用卡", GuangdawebActivity.class},
            {"兴业信用卡", XingyeWebActivity.class}, {"招商信用卡", ZhaoshangWebActivity.class},
            {"中国银行信用卡", ZhongguoWebActivity.class}, {"中信信用卡", ZhongxinWebActivity.class},
            {"分享", FenxiangActivity.class}, {"银行列表", BankListActivity.class}, {"屏幕信息", LoinActivity.class},
            {"设置", SettingActivity.class}};

    @Override
    public View initView() {
        // The view is inflated without a parent and returned through BaseFragment as the tab's
        // view.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_more_layout, null);
        // Labels are copied in ROWS order, so list position i is ROWS row i.
        String[] labels = new String[ROWS.length];
        for (int i = 0; i < ROWS.length; i++) {
            labels[i] = (String) ROWS[i][0];
        }
        ListView more_list = (ListView) view.findViewById(R.id.more_list);
        more_list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        more_list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Column 1 must hold an Activity class; a row whose second entry is anything else fails
        // this cast when tapped.
        startActivity(new Intent(getActivity(), (Class<?>) ROWS[position][1]));
    }
}
