/*
 * Lets the user search bank branches under the bank id passed in the intent extra bankId, then
 * return one. A search starts from the keyboard search action or the search button; both strip
 * spaces from the keyword and call searchBank. The reply for API id 12 arrives in onReceivedData,
 * is moved into a Bundle and posted to the main-thread handler, which replaces the list contents
 * and refreshes the adapter. Tapping a row sets the chosen BranchData as the activity result and
 * closes the screen, and a failed account check closes it at once.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gokuai.library.BaseActionBarActivity;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.Util;
import com.gokuai.library.util.UtilDialog;
import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.adapter.BranchAdapter;
import com.ixnezo.shoushua.data.BranchData;
import com.ixnezo.shoushua.data.UserData;
import com.ixnezo.shoushua.net.HandBrushHttpEngine;
import com.ixnezo.shoushua.utils.HandBrushUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Title:{搜索银行}
 * <p/>
 * Description:搜索指定id下的银行
 */
public class SearchBankActivity extends BaseActionBarActivity implements TextView.OnEditorActionListener, HttpEngine.DataListener {

    private EditText mET_Search;

    private ListView mLV_Banks;

    private List<BranchData> mBanks;

    private Button mBtn_Cancel;//取消按钮

    private BranchAdapter bankAdapter;

    private UserData userData;

    private String bankId;

    private LinearLayout prent_ll;

    private ImageView return_btn;

    /**
     * This activity, kept as the listener and context for search calls made from callbacks.
     */
    private SearchBankActivity context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_bank_layout);
        initView();
        init();
        // bankId is read right after init, before the user can start any search that passes it.
        bankId = getIntent().getStringExtra("bankId");
    }

    private void init() {
        userData = HandBrushHttpEngine.getInstance().getUserData();
        // If the account check fails, the activity closes before the list and adapter are set up.
        if (!HandBrushUtil.checkAccountSign(this, userData)) {
            finish();
            return;
        }
        initView();
        mBanks = new ArrayList<BranchData>();
        bankAdapter = new BranchAdapter(this, mBanks);
        mLV_Banks.setAdapter(bankAdapter);
        mLV_Banks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is used as the index into mBanks, so this relies on the adapter
                // reporting each row's position as its id.
                BranchData branchData = mBanks.get((int) id);
                // The chosen branch goes back to the caller under the BranchData class name as the
                // extra key.
                setResult(RESULT_OK, getIntent().putExtra(BranchData.class.getName(), branchData));
                finish();
            }
        });
    }

    private void initView() {
        mLV_Banks = (ListView) findViewById(R.id.bank_list);
        mET_Search = (EditText) findViewById(R.id.search_edit);
        mET_Search.setOnEditorActionListener(this);
        prent_ll = (LinearLayout) findViewById(R.id.prent_ll);
        fullScreen(this,prent_ll);
        return_btn = (ImageView)findViewById(R.id.return_btn);
        return_btn.setOnClickListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {          //实现EditText里的搜索
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyWord = v.getText().toString().replace(" ", "");
            HandBrushHttpEngine.getInstance().searchBank(context, keyWord, bankId);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.return_btn:
                finish();
                break;
            case R.id.search_btn:
                String keyWord = mET_Search.getText().toString().replace(" ", "");
                HandBrushHttpEngine.getInstance().searchBank(context,  keyWord, bankId);
                break;
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == 1) {
            UtilDialog.showNetDisconnectDialog();
        } else {
            switch (apiId) {
                case 12:
                    if (object != null) {
                        // The list is put into a Bundle as a parcelable list and posted to
                        // handler, whose main-thread code swaps it into mBanks.
                        ArrayList<BranchData> bankEntities = (ArrayList<BranchData>) object;
                        Message msg = new Message();
                        msg.what = FILL_LIST;
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("data", bankEntities);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        Util.hideSoftKeyBoard(context);
                    } else {
                        UtilDialog.showNormalToast(com.gokuai.library.R.string.tip_connect_server_failed);
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestStart(int apiId) {
        // Every request shows the loading dialog, which onRequestEnd dismisses.
        UtilDialog.showDialogLoading(this, "正在搜索", null, true);
    }

    @Override
    public void onRequestEnd(int apiId) {
        UtilDialog.dismissLoadingDialog(this);
    }


    private final int FILL_LIST = 1;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FILL_LIST:
                    ArrayList<BranchData> bankEntities = msg.getData().getParcelableArrayList("data");
                    // The list is cleared before adding, so each search replaces the previous
                    // results instead of appending to them; an empty reply leaves an empty list.
                    mBanks.clear();
                    mBanks.addAll(bankEntities);
                    bankAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

}
