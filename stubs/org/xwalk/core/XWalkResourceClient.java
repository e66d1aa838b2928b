/*
 * Stand-in for Crosswalk's org.xwalk.core.XWalkResourceClient (not served by Maven Central):
 * the page-load callbacks that XWalkView relays from its platform WebView.
 */
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }
}
