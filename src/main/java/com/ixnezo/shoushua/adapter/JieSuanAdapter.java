/*
 * Feeds an ExpandableListView from a list of SettlementGroup. Each group's label comes from
 * getYue, and each child is one SettlementRow taken from that group's getRows. Rows are reused for
 * both levels, and each child's four text fields are written with ListRowAdapter's static setText.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ixnezo.shoushua.data.SettlementRow;
import com.ixnezo.shoushua.data.SettlementGroup;
import com.kaxiaozhu.four.R;

import java.util.ArrayList;

/**
 * Settlement records in groups ("本月", "历史"): a group shows its label, a child one trade.
 */
public class JieSuanAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Held by reference, not copied, so later changes to the list show up after the list view is
     * told its data changed.
     */
    private final ArrayList<SettlementGroup> groups;

    public JieSuanAdapter(Context context, ArrayList<SettlementGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<SettlementRow> children = groups.get(groupPosition).getRows();
        // A null row list counts as zero children, so a group with no trades still shows its label
        // and expands to nothing.
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The list view only asks for positions below getChildrenCount, so this is reached only
        // when the group has rows.
        return groups.get(groupPosition).getRows().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions. hasStableIds returns false, so the list view does not rely on
        // an id staying with the same record when the data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with the parent but without attaching gives the row the parent's layout
            // params, and the list view adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.jiesuan_group_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.jiesuan_group_yue)).setText(groups.get(groupPosition).getYue());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.jiesuan_child_item, parent, false);
        }
        // Reuses getChild, so group and child lookups stay the same path.
        SettlementRow trade = (SettlementRow) getChild(groupPosition, childPosition);
        ListRowAdapter.setText(convertView, R.id.jiesuan_child_week, trade.getDayOfWeek());
        ListRowAdapter.setText(convertView, R.id.jiesuan_child_time, trade.getTradeTime());
        ListRowAdapter.setText(convertView, R.id.jiesuan_child_amt, trade.getAmt());
        ListRowAdapter.setText(convertView, R.id.jiesuan_child_reason, trade.getReason());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable, so a tap on a trade reaches the list view's child click
        // listener.
        return true;
    }
}
