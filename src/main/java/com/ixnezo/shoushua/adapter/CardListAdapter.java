/*
 * Adds nothing to NoCardAdapter: the constructor passes the context, cards and callback on, so
 * rows and clicks behave exactly as they do there.
 */
package com.ixnezo.shoushua.adapter;

import android.content.Context;

import com.ixnezo.shoushua.data.NoCardInfo;

import java.util.ArrayList;

/**
 * The credit cards of the card list screen, in the saved-card rows of NoCardAdapter (Callback and
 * ViewHolder are NoCardAdapter's).
 */
public class CardListAdapter extends NoCardAdapter {

    public CardListAdapter(Context context, ArrayList<NoCardInfo> cards, Callback callback) {
        super(context, cards, callback);
    }
}
