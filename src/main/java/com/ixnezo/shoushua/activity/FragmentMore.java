package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.kaxiaozhu.four.R;

/**
 * The fourth tab: a list of the screens no other screen opens, each started by its class name.
 */
public class FragmentMore extends BaseFragment implements AdapterView.OnItemClickListener {
    /** {label, activity of this package}. */
    static final String[][] ROWS = {
            {"我要赚钱", "MakeMoneyActivity"}, {"消息中心", "MessageCountActivity"},
            {"购买刷卡器", "ShebeiWebviewActivity"}, {"绑定刷卡器", "BanderDeviceActivity"},
            {"结算记录", "JieSuanActivity"}, {"我的信用卡", "CreditCardListActivity"},
            {"信用卡账单", "BankaBillActivity"}, {"我要升级", "FuwuUpdateActivity"},
            {"理财平台", "FuwuLicaiActivity"}, {"贷款", "FuwuLoanActivity"}, {"流水贷", "LiuShuiDaiActivity"},
            {"贷嘛贷款", "LoanDaimaTipsActivity"}, {"小额速贷", "LifeChoiceActvity"},
            {"收益分析一", "ShouyiFenxi1Activity"}, {"收益分析二", "ShouyiFenxi2Activity"},
            {"收益分析三", "ShouyiFenxi3Activity"}, {"光大信用卡", "GuangdawebActivity"},
            {"兴业信用卡", "XingyeWebActivity"}, {"招商信用卡", "ZhaoshangWebActivity"},
            {"中国银行信用卡", "ZhongguoWebActivity"}, {"中信信用卡", "ZhongxinWebActivity"},
            {"分享", "FenxiangActivity"}, {"银行列表", "BankListActivity"}, {"屏幕信息", "LoinActivity"},
            {"设置", "SettingActivity"}};

    @Override
    public View initView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_more_layout, null);
        String[] labels = new String[ROWS.length];
        for (int i = 0; i < ROWS.length; i++) {
            labels[i] = ROWS[i][0];
        }
        ListView more_list = (ListView) view.findViewById(R.id.more_list);
        more_list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        more_list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(getActivity(), getClass().getPackage().getName() + "." + ROWS[position][1]));
    }
}
