package com.misalor.nuts.dashboard.ui.webview;

import android.content.Context;

import org.xwalk.core.XWalkView;

/**
 * The Crosswalk view that CardXwalkView wraps.
 */
public class CrosswalkWebView extends XWalkView {
    /**
     * Only passes the context to XWalkView; no behavior is added here.
     */
    public CrosswalkWebView(Context context) {
        super(context);
    }
}
