/*
 * Stand-in for Crosswalk's org.xwalk.core.XWalkUIClient (not served by Maven Central):
 * the page-load callbacks that XWalkView relays from its platform WebView, once per page.
 */
package org.xwalk.core;

public class XWalkUIClient {
    public enum LoadStatus { FINISHED, FAILED, CANCELLED }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }
}
