/*
 * Drives a two-step exchange with HandBrushHttpEngine, and every reply comes back through
 * onReceivedData. First, the query button sends the typed card number to zhihangInfo. If the reply
 * is a debit card, its bank id starts a branch search, and the branches that come back fill the
 * spinner. Second, the submit button sends the selected branch with the card number to authInfo,
 * and a reply code of "0" ends the screen. The fields branches and queriedCardNo carry state from
 * the query to the submit, so a submit always matches the last completed query.
 */
package com.ixnezo.shoushua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.UtilDialog;
import com.ixnezo.shoushua.adapter.BranchAdapter;
import com.ixnezo.shoushua.data.AuthData;
import com.ixnezo.shoushua.data.BranchData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.data.ZhiHnagData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.kaxiaozhu.four.R;

import java.util.List;

/**
 * Changes the settlement card of the holder in the extras "name" and "idcard": the new debit card's bank
 * gives the branches to choose from, and the server takes card and branch for that holder. On success the
 * caller gets RESULT_OK and reloads the profile.
 */
public class UpdataInfoActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
    private UserData userData;
    private String name;
    private String idcard;
    private EditText updata_cardnum;
    private Spinner updata_branch;
    private List<BranchData> branches;
    /**
     * The card number the current branch list was asked for. Submit compares the typed number
     * against it, so a branch from one card's bank is never sent with a different card number.
     */
    private String queriedCardNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updata_info);
        getSupportActionBar().show();
        setTitle("修改结算卡");
        userData = HandBrushHttpEngine.getInstance().getUserData();
        name = getIntent().getStringExtra("name");
        idcard = getIntent().getStringExtra("idcard");
        ((TextView) findViewById(R.id.updata_name)).setText(name);
        ((TextView) findViewById(R.id.updata_idcard)).setText(idcard);
        updata_cardnum = (EditText) findViewById(R.id.updata_cardnum);
        updata_branch = (Spinner) findViewById(R.id.updata_branch);
        findViewById(R.id.updata_query).setOnClickListener(this);
        findViewById(R.id.updata_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Spaces are removed, so "6222 1234" and "62221234" count as the same card for both the
        // query and the check at submit.
        String cardNo = updata_cardnum.getText().toString().replace(" ", "");
        if (v.getId() == R.id.updata_query) {
            // Clearing branches before the new query blocks submit until the new bank's branches
            // arrive, so the previous card's list is never used.
            branches = null;
            queriedCardNo = cardNo;
            HandBrushHttpEngine.getInstance().zhihangInfo(this, cardNo);
        } else if (v.getId() == R.id.updata_submit) {
            // Example: query card A, get its branches, then edit the field to card B. Now cardNo B
            // differs from queriedCardNo A, so the toast is shown and nothing is sent.
            if (branches == null || branches.isEmpty() || !cardNo.equals(queriedCardNo)) {
                UtilDialog.showTopToast(this, "请先查询开户支行");
                return;
            }
            // The spinner position indexes branches directly, because BranchAdapter shows the list
            // in its own order.
            BranchData branch = branches.get(updata_branch.getSelectedItemPosition());
            // Sends the signed-in user's merchant number, the new card number, the holder's name
            // and id card from the extras, and the chosen branch's number and name.
            HandBrushHttpEngine.getInstance().authInfo(this, userData.getSaruNum(), null, cardNo, name, idcard,
                    branch.getBankBranchNum(), branch.getBankBranchName());
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // errorId 1 is checked first, so a network failure shows the disconnect dialog whatever
        // object came with it.
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else if (object == null) {
            UtilDialog.showTopToast(this, com.gokuai.library.R.string.tip_connect_server_failed);
        } else if (apiId == 69) {
            ZhiHnagData card = (ZhiHnagData) object;
            // Only a "DEBIT_CARD" leads on to the branch search. Any other card type leaves
            // branches null, so submit stays blocked.
            if ("DEBIT_CARD".equals(card.getCardType())) {
                // The search is narrowed by the bank id that the card lookup returned.
                HandBrushHttpEngine.getInstance().searchBank(this, "", card.getBankId());
            } else {
                UtilDialog.showTopToast(this, "请输入储蓄卡卡号");
            }
        } else if (apiId == 12) {
            // A new adapter is built for each reply, so the spinner shows only the latest bank's
            // branches.
            branches = (List<BranchData>) object;
            updata_branch.setAdapter(new BranchAdapter(this, branches));
        } else if (apiId == 63) {
            AuthData result = (AuthData) object;
            if ("0".equals(result.getCode())) {
                UtilDialog.showTopToast(this, "修改成功");
                setResult(RESULT_OK, new Intent());
                finish();
            } else {
                UtilDialog.showTopToast(this, result.getError());
            }
        }
    }

    /**
     * No progress indicator is shown while a request runs.
     */
    @Override
    public void onRequestStart(int apiId) {
    }

    @Override
    public void onRequestEnd(int apiId) {
    }
}
