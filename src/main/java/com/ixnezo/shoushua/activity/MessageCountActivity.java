/*
 * Loads the merchant's messages with a messagecount request that carries no message id. Each
 * message shows as its title, prefixed with [未读] when its state is "0", above its creation time.
 * Tapping a row stores its id in openedId and opens MsgContentActivity. An "action.message"
 * broadcast repeats messagecount with that id, and the apiId 73 reply rebuilds the list. The
 * receiver is registered from onCreate to onDestroy, so it also hears broadcasts while another
 * screen is on top.
 */
package com.ixnezo.shoushua.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.adapter.ListRowAdapter;
import com.ixnezo.shoushua.data.HomeMessageData;
import com.ixnezo.shoushua.data.MessageCountData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

import java.util.ArrayList;

/**
 * The merchant's messages, newest first, unread ones marked. A message opens in MsgContentActivity; when
 * it was unread, that screen's "action.message" broadcast has the server mark it read and the list reloads.
 */
public class MessageCountActivity extends BaseActionBarActivity implements HttpEngine.DataListener,
        AdapterView.OnItemClickListener {
    private UserData userData;
    private ListView message_list;
    /**
     * These are the rows of the current adapter; each reply replaces this list and the adapter
     * together.
     */
    private ArrayList<HomeMessageData> messages;
    /**
     * Holds the id of the most recently tapped message. It is null until a row is tapped and is
     * sent as is with every broadcast-triggered request.
     */
    private String openedId;

    private final BroadcastReceiver readReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's content is not read; any "action.message" broadcast triggers the
            // same request.
            HandBrushHttpEngine.getInstance().messagecount(MessageCountActivity.this, userData.getSaruNum(), openedId);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_count);
        getSupportActionBar().show();
        setTitle("消息中心");
        userData = HandBrushHttpEngine.getInstance().getUserData();
        message_list = (ListView) findViewById(R.id.message_list);
        message_list.setOnItemClickListener(this);
        // Registered before the first request, and it must stay paired with the unregister in
        // onDestroy.
        registerReceiver(readReceiver, new IntentFilter("action.message"));
        HandBrushHttpEngine.getInstance().messagecount(this, userData.getSaruNum(), null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(readReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the list the current adapter was built from, so it always matches
        // the tapped row.
        HomeMessageData message = messages.get(position);
        openedId = message.getId();
        Intent intent = new Intent(this, MsgContentActivity.class);
        // The message goes under the key "HomeMessageData", the class's simple name, so renaming
        // the class changes the key the receiving screen must read.
        intent.putExtra(HomeMessageData.class.getSimpleName(), message);
        intent.putExtra("state", message.getState());
        startActivity(intent);
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (apiId == 73) {
            // A null reply is reported as a server failure, and the previous list stays on screen.
            if (object != null) {
                messages = ((MessageCountData) object).getList();
                message_list.setAdapter(new ListRowAdapter<HomeMessageData>(this, messages,
                        android.R.layout.simple_list_item_2) {
                    @Override
                    protected void bind(View row, HomeMessageData item, int position) {
                        // A state of "0" marks a message unread; any other value, including null,
                        // shows the title without the prefix.
                        setText(row, android.R.id.text1, ("0".equals(item.getState()) ? "[未读] " : "") + item.getTitle());
                        setText(row, android.R.id.text2, item.getCreateTime());
                    }
                });
            } else {
                UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
    }

    @Override
    public void onRequestEnd(int apiId) {
    }
}
