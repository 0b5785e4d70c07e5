/*
 * Adds nothing to CardListAdapter and only passes its arguments up, so any change to the rows
 * belongs in NoCardAdapter.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;

import com.ixnezo.shoushua.data.NoCardInfo;

import java.util.ArrayList;

/**
 * The credit cards of the card list screen, as CardListAdapter shows them.
 */
public class CreditCardListAdapter extends CardListAdapter {

    public CreditCardListAdapter(Context context, ArrayList<NoCardInfo> cards, Callback callback) {
        super(context, cards, callback);
    }
}
