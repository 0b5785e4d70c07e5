/*
 * Shows the bank list layout and looks up its ListView; this activity attaches no adapter or data.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.gokuai.library.BaseActionBarActivity;
import com.kaxiaozhu.four.R;

public class BankListActivity extends BaseActionBarActivity {

    private ListView mLV_Bank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_list);
        mLV_Bank = (ListView)findViewById(R.id.bank_list);
    }

}
