/*
 * Points DetailsWebActivity's web page screen at a fixed agreement path on the API server.
 */
package com.ixnezo.shoushua.activity;

import com.ixnezo.shoushua.net.HandBrushHttpEngine;

/**
 * The user agreement, opened from registration (no one is signed in yet).
 */
public class UserProtocolActivity extends DetailsWebActivity {

    @Override
    protected String pageUrl() {
        return HandBrushHttpEngine.URL_API_SERVER + "/mobile/jsp/userProtocol.html";
    }
}
