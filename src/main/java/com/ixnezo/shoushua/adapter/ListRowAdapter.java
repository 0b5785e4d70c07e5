/*
 * Subclasses only say which row layout to use and how bind fills a row. This base class counts
 * items, hands out positions as ids, and recycles rows before calling bind. Its static setText is
 * also used by adapters that do not extend it, such as JieSuanAdapter.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A list adapter showing each item of a list in one row layout; a row's id is its position, as the
 * screens read the clicked item with list.get((int) id). A null list shows no rows.
 */
public abstract class ListRowAdapter<T> extends BaseAdapter {

    protected final Context context;
    /**
     * Held by reference and read by subclasses. Items added to the caller's list appear after
     * notifyDataSetChanged.
     */
    protected final List<T> mDatas;
    private final int rowLayout;

    protected ListRowAdapter(Context context, List<T> datas, int rowLayout) {
        this.context = context;
        this.mDatas = datas;
        this.rowLayout = rowLayout;
    }

    /** Shows item in row. */
    protected abstract void bind(View row, T item, int position);

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list view never calls getItem or getView on it.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is returned as the id, which is what makes list.get((int) id) find the
        // clicked item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so bind must set every view in the row each time, or the
        // previous item's text shows through.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        }
        bind(convertView, mDatas.get(position), position);
        return convertView;
    }

    /**
     * The id must name a TextView inside the row. Any other view type fails the cast.
     */
    protected static void setText(View row, int id, CharSequence text) {
        ((TextView) row.findViewById(id)).setText(text);
    }
}
