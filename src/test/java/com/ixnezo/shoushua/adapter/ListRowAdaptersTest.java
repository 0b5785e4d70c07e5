/*
 * Checks how the list adapters turn their data into rows. The bank and branch adapters show names
 * in list order, the profit adapter signs each amount by its direction, the invite adapter's ticks
 * follow the shared selection map, and the settlement adapter shows trades under their groups.
 * Data is parsed from JSON with Gson or built with setters. Each row is made with getView under a
 * ListView that is never shown, and its text is read by view id.
 */
package com.ixnezo.shoushua.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixnezo.shoushua.data.BankEntity;
import com.ixnezo.shoushua.data.BranchData;
import com.ixnezo.shoushua.data.MyProfiteListData;
import com.ixnezo.shoushua.data.SmsData;
import com.ixnezo.shoushua.data.SettlementRow;
import com.ixnezo.shoushua.data.SettlementGroup;
import com.kaxiaozhu.four.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListRowAdaptersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Serves as the parent passed to getView, so rows inflate with list layout params; it is never
     * displayed.
     */
    private final ListView list = new ListView(context);

    /**
     * The TypeToken keeps the element type that erasure would otherwise drop, so Gson builds typed
     * entities rather than maps.
     */
    private static <T> ArrayList<T> fromJson(String json, TypeToken<ArrayList<T>> type) {
        return new Gson().fromJson(json, type.getType());
    }

    private String text(BaseAdapter adapter, int position, int id) {
        // A null convertView forces a fresh row on every call, so no two reads share a recycled
        // view.
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void bankAndBranchRowsShowTheNamesOfTheirListInOrder() {
        ArrayList<BankEntity> banks = fromJson("[{\"bankHeadOfficeName\":\"工商银行\",\"bankHeadOfficeNum\":\"102\"},"
                + "{\"bankHeadOfficeName\":\"建设银行\",\"bankHeadOfficeNum\":\"105\"}]", new TypeToken<ArrayList<BankEntity>>() {});
        BankAdapter bankAdapter = new BankAdapter(context, banks);
        // Position 1 must show the second entry, which proves the list order is kept.
        assertEquals("建设银行", text(bankAdapter, 1, android.R.id.text1));

        ArrayList<BranchData> branches = fromJson("[{\"bankBranchName\":\"工商银行北京分行\",\"bankBranchNum\":\"1021\"}]",
                new TypeToken<ArrayList<BranchData>>() {});
        BranchAdapter branchAdapter = new BranchAdapter(context, branches);
        assertEquals("工商银行北京分行", text(branchAdapter, 0, android.R.id.text1));
    }

    @Test
    public void profitRowsSignTheAmountByItsDirection() {
        ArrayList<MyProfiteListData.ProfiteBean> records = fromJson("[{\"amount\":5.5,\"account_forward\":\"收入\"},"
                + "{\"amount\":2.0,\"account_forward\":\"支出\"}]", new TypeToken<ArrayList<MyProfiteListData.ProfiteBean>>() {});
        LirunAdapter adapter = new LirunAdapter(context, records);
        // Income rows get a plus sign and spending rows a minus sign, followed by the double's
        // default text: 5.5 gives "+5.5" and 2.0 gives "-2.0".
        assertEquals("+5.5", text(adapter, 0, R.id.lirun_amount));
        assertEquals("-2.0", text(adapter, 1, R.id.lirun_amount));
    }

    @Test
    public void everyContactStartsUnticked() {
        SmsInviteAdapter adapter = new SmsInviteAdapter(new ArrayList<SmsData>(Arrays.asList(
                new SmsData("张三", "13800000001"), new SmsData("李四", "13800000002"))), context);
        // The selection map is static and is set after the adapter is built, so row 1's tick comes
        // from this map while row 0 keeps its starting state.
        SmsInviteAdapter.getIsSelected().put(1, true);
        View row = adapter.getView(1, null, list);
        // The row's tag holds the ViewHolder, which exposes the checkbox whose state was set when
        // the row was made.
        assertTrue(((SmsInviteAdapter.ViewHolder) row.getTag()).cb.isChecked());
        assertFalse(((SmsInviteAdapter.ViewHolder) adapter.getView(0, null, list).getTag()).cb.isChecked());
    }

    @Test
    public void settlementGroupsHoldTheirTrades() {
        SettlementRow trade = new SettlementRow();
        trade.setAmt("100.00");
        trade.setReason("交易成功");
        SettlementGroup month = new SettlementGroup();
        month.setYue("本月");
        month.setRows(new ArrayList<SettlementRow>(Arrays.asList(trade)));
        SettlementGroup history = new SettlementGroup();
        history.setYue("历史");
        JieSuanAdapter adapter = new JieSuanAdapter(context, new ArrayList<SettlementGroup>(Arrays.asList(month, history)));
        ExpandableListView groups = new ExpandableListView(context);
        // Group 0, child 0 is the single trade in the first group.
        View child = adapter.getChildView(0, 0, true, null, groups);
        assertEquals("100.00", ((TextView) child.findViewById(R.id.jiesuan_child_amt)).getText().toString());
        // The second group has no rows set, yet its header still shows its label.
        View group = adapter.getGroupView(1, true, null, groups);
        assertEquals("历史", ((TextView) group.findViewById(R.id.jiesuan_group_yue)).getText().toString());
    }
}
