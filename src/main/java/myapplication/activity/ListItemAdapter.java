/*
 * Fills each list_item_entity row from one ItemEntity; ListRowAdapter is given only the row layout
 * and the data list.
 */
package myapplication.activity;

import android.content.Context;
import android.view.View;

import com.ixnezo.shoushua.adapter.ListRowAdapter;
import com.kaxiaozhu.four.R;

import java.util.ArrayList;

/**
 * Rows of the share-text list: the text, selectable so it can be copied, and its date.
 */
public class ListItemAdapter extends ListRowAdapter<ItemEntity> {

    public ListItemAdapter(Context context, ArrayList<ItemEntity> datas) {
        super(context, datas, R.layout.list_item_entity);
    }

    @Override
    protected void bind(View row, ItemEntity item, int position) {
        // Only these two views are set: the content goes to item_entity_content and the creation
        // time to item_entity_time.
        setText(row, R.id.item_entity_content, item.getContent());
        setText(row, R.id.item_entity_time, item.getCreateTime());
    }
}
