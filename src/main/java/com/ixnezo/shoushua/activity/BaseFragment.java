/*
 * Each tab builds its own view in initView, and onCreateView returns that view unchanged, ignoring
 * the inflater, container and saved state.
 */
package com.ixnezo.shoushua.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the main screen's tabs: the view of a tab is the one {@link #initView()} builds.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * This is called each time the fragment's view is created, so it must return a new view every
     * time.
     */
    public abstract View initView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView();
    }
}
