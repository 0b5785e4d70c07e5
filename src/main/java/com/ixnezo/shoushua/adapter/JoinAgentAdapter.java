/*
 * Shows each channel's name with its gold and silver agent rates, turning fractions into percent
 * text.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.View;

import com.ixnezo.shoushua.data.NewRateData;
import com.kaxiaozhu.four.R;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The agent rates of each payment channel, for a gold and a silver agent, in percent.
 */
public class JoinAgentAdapter extends ListRowAdapter<NewRateData.RldListBean> {

    public JoinAgentAdapter(Context context, ArrayList<NewRateData.RldListBean> rates) {
        super(context, rates, R.layout.join_agent_item);
    }

    @Override
    protected void bind(View row, NewRateData.RldListBean item, int position) {
        setText(row, R.id.join_agent_channel, item.getChannelName());
        setText(row, R.id.join_agent_gold, percent(item.getGoldRate()));
        setText(row, R.id.join_agent_sliver, percent(item.getSliverRate()));
    }

    private static String percent(double rate) {
        // The rate times 100 is rounded half up to two places, then printed as a double, which
        // drops trailing zeros. Example: 0.006 gives 0.6000000000000001, which rounds to 0.60 and
        // prints as "0.6%".
        return new BigDecimal(rate * 100).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "%";
    }
}
