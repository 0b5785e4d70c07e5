/*
 * Shows the amount and the user's saved cards, and pays with the card the adapter last broadcast.
 * The card list is fetched on create, again after a card is added (result from
 * NoCardInputActivity) and again after a swipe-delete reply. Each reload builds a new adapter and
 * resets cardNum to null, so a card must be broadcast again before submit works. The static
 * currenItem keeps the chosen row and is pulled back to 0 when the list shrinks. The payment reply
 * always opens Lirun_TishiActivity; only success broadcasts the account refresh for upgrades and
 * closes this screen.
 */
package com.ixnezo.shoushua.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.adapter.NoCardAdapter;
import com.ixnezo.shoushua.data.FacePayData;
import com.ixnezo.shoushua.data.NoCardInfo;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.views.LoadingDialog;
import com.kaxiaozhu.four.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Pays an amount with a saved credit card: an upgrade (type "1"), a reader order ("shopOrder", with its soId)
 * or a merchant's takings ("nocard"). The chosen row's card comes in NoCardAdapter's "action.NoCardInfo"
 * broadcast; cards are added in NoCardInputActivity and deleted by swiping their row.
 */
public class NoCardActivity extends BaseActionBarActivity implements HttpEngine.DataListener, NoCardAdapter.Callback {
    /** The chosen row of the card list. */
    public static int currenItem;

    private UserData userData;
    private String type;
    private String amount;
    private String soId;
    private ArrayList<NoCardInfo> cards;
    private NoCardAdapter adapter;
    private ListView list;
    private LoadingDialog dialog;
    /**
     * Card details of the chosen row as last broadcast. cardNum null means nothing has been
     * announced since the list last loaded, and submit is refused in that state.
     */
    private String cardNum, cvv2, phone, expDate;
    /**
     * Registered in onCreate and unregistered in onDestroy. It only copies the extras, overwriting
     * any earlier choice; the keys "cardName" and "expData" land in cardNum and expDate.
     */
    private final BroadcastReceiver cardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cardNum = intent.getStringExtra("cardName");
            cvv2 = intent.getStringExtra("cvv2");
            phone = intent.getStringExtra("phone");
            expDate = intent.getStringExtra("expData");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_card);
        getSupportActionBar().show();
        setTitle(R.string.nocard_title);
        userData = HandBrushHttpEngine.getInstance().getUserData();
        type = getIntent().getStringExtra("type");
        amount = getIntent().getStringExtra("amount");
        // Null when the caller sent no soId; it is passed to nocard_pay unchanged.
        soId = getIntent().getStringExtra("soId");
        ((TextView) findViewById(R.id.nocard_amount)).setText("￥" + amount);
        list = (ListView) findViewById(R.id.nocard_list);
        // The empty view shows before the first reply and whenever the card list has no rows.
        list.setEmptyView(findViewById(R.id.nocard_empty));
        findViewById(R.id.nocard_add).setOnClickListener(this);
        findViewById(R.id.nocard_submit).setOnClickListener(this);
        dialog = new LoadingDialog(this);
        IntentFilter filter = new IntentFilter("action.NoCardInfo");
        // From API 33 a runtime receiver must say whether it is exported. RECEIVER_NOT_EXPORTED
        // limits it to broadcasts from this app, such as the adapter's.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(cardReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cardReceiver, filter);
        }
        // Static, so without this reset a new screen would start on the row chosen in an earlier
        // instance.
        currenItem = 0;
        // The reply arrives in onReceivedData, which builds the adapter.
        HandBrushHttpEngine.getInstance().getcardinfo(this, userData.getSaruNum(), "1");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(cardReceiver);
        super.onDestroy();
    }

    /** Yuan, as the callers pass it ("99", "99.0", "19.99"), in fen ("9900", "9900", "1999"). */
    static String toFen(String yuan) {
        // More than two decimals round half up: "19.995" moves to 1999.5 and becomes "2000".
        // toPlainString never gives exponent notation.
        return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nocard_add:
                // Request code 1 is the one onActivityResult checks before reloading.
                startActivityForResult(new Intent(this, NoCardInputActivity.class), 1);
                break;
            case R.id.nocard_submit:
                // A row click alone doesn't enable submit; only the receiver sets cardNum.
                if (cardNum == null) {
                    UtilDialog.showNormalToast(R.string.nocard_choose);
                } else {
                    // The amount is sent in fen, e.g. "99.5" as "9950". The reply comes back in
                    // onReceivedData as a FacePayData.
                    HandBrushHttpEngine.getInstance().nocard_pay(this, userData.getSaruNum(), toFen(amount), type, soId,
                            cardNum, cvv2, expDate, phone);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a saved card (RESULT_OK) triggers a reload; backing out of the input screen leaves
        // the list as it is.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            HandBrushHttpEngine.getInstance().getcardinfo(this, userData.getSaruNum(), "1");
        }
    }

    @Override
    public void onCardClick(View v) {
        // The view's tag is the row index. notifyDataSetChanged makes the list rebind its rows
        // against the new currenItem.
        currenItem = (Integer) v.getTag();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleteClick(View v) {
        // The tag indexes into cards. The delete reply is followed by a full reload, not a local
        // removal.
        HandBrushHttpEngine.getInstance().deletecardinfo(this, cards.get((Integer) v.getTag()).getId());
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (object == null) {
            UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
        } else if (apiId == 48) {
            // The list is replaced whole. If row 2 was chosen and a delete leaves two cards,
            // currenItem goes back to 0.
            cards = (ArrayList<NoCardInfo>) object;
            cardNum = null;
            if (currenItem >= cards.size()) {
                currenItem = 0;
            }
            adapter = new NoCardAdapter(this, cards, this);
            list.setAdapter(adapter);
        } else if (apiId == 50) {
            // The swiped-open rows in the static set belong to the old list, so the set is emptied
            // before the reload rebuilds the adapter.
            NoCardInputActivity.sets.clear();
            HandBrushHttpEngine.getInstance().getcardinfo(this, userData.getSaruNum(), "1");
        } else if (apiId == 121) {
            FacePayData result = (FacePayData) object;
            // Opens whether or not the payment succeeded. The message is empty on success and the
            // server's error otherwise.
            startActivity(new Intent(this, Lirun_TishiActivity.class).putExtra("money", amount)
                    .putExtra("order", result.getOrderNo()).putExtra("type", "无卡支付")
                    .putExtra("message", result.getResultCode() == 0 ? "" : result.getErrorMsg()));
            // On failure this screen stays, so the user can retry or choose another card.
            if (result.getResultCode() == 0) {
                if ("1".equals(type)) {
                    // Only an upgrade (type "1") broadcasts action.account, and only within this
                    // package.
                    sendBroadcast(new Intent("action.account").setPackage(getPackageName()));
                }
                finish();
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
        // While any request runs, a touch outside can't dismiss the loading dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onRequestEnd(int apiId) {
        dialog.dismiss();
    }
}
