/*
 * Stand-in for Crosswalk's org.xwalk.core.XWalkSettings (not served by Maven Central):
 * hands each setting on to the platform WebSettings of the XWalkView's WebView.
 */
package org.xwalk.core;

import android.webkit.WebSettings;

public class XWalkSettings {
    private final WebSettings settings;

    XWalkSettings(WebSettings settings) {
        this.settings = settings;
    }

    public void setJavaScriptEnabled(boolean flag) {
        settings.setJavaScriptEnabled(flag);
    }

    public void setDomStorageEnabled(boolean flag) {
        settings.setDomStorageEnabled(flag);
    }

    public void setAllowFileAccessFromFileURLs(boolean flag) {
        settings.setAllowFileAccessFromFileURLs(flag);
    }

    public void setLoadWithOverviewMode(boolean overview) {
        settings.setLoadWithOverviewMode(overview);
    }

    public void setUseWideViewPort(boolean use) {
        settings.setUseWideViewPort(use);
    }

    public void setCacheMode(int mode) {
        settings.setCacheMode(mode);
    }

    public void setTextZoom(int textZoom) {
        settings.setTextZoom(textZoom);
    }

    public void setSupportMultipleWindows(boolean support) {
        settings.setSupportMultipleWindows(support);
    }

    public void setAllowContentAccess(boolean allow) {
        settings.setAllowContentAccess(allow);
    }
}
