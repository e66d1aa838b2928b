/*
 * Shows push-message HTML as a timed overlay. The constructor wraps the payload in a page with the
 * app's stylesheets, loads it into a hidden, transparent WebView, and adds that view to the
 * activity's content view below the action bar or status bar. show fades it in over 700 ms, then
 * schedules hideAction if a positive duration was given; a tap runs the caller's action and hides
 * at once. hidePopup fades out over 500 ms, then removes and destroys the WebView.
 */
package com.misalor.nuts.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.security.MainLoaderInterface;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import timber.log.Timber;

public class PushMessagePopup {

    /**
     * No-op action used by the overloads that take none, so a touch listener is still installed
     * and a tap still hides the popup.
     */
    private final Runnable VOID_RUNNABLE = () -> {
    };
    /**
     * One shared Runnable, so removeCallbacks can cancel exactly the hide that was posted earlier.
     */
    private Runnable hideAction = () -> hidePopup();

    private WebView webView;
    private ViewGroup parent;
    /**
     * Static, so each newly created popup replaces the interface that baseUri reads for every
     * instance.
     */
    private static MainLoaderInterface mMainLoaderInterface;
    private final Activity activity;

    private static final int FADE_IN_DURATION = 700;
    private static final int FADE_OUT_DURATION = 500;

    private void hidePopup() {
        Timber.d("hide push popup");
        if (webView == null) {
            return;
        }
        // Removal and destroy run in the end action, only after the fade-out completes.
        webView.animate()
                .alpha(0.f)
                .withEndAction(() -> destroyWebView())
                .setDuration(FADE_OUT_DURATION)
                .start();
    }

    private String baseUri() {
        // Points the base at the launch directory, so the page's relative stylesheet links, such
        // as lib/wux/css/base.css, resolve against local files.
        return "file://" + mMainLoaderInterface.getLaunchDirectory() + File.separator + ".";
    }

    public static PushMessagePopup create(Activity activity, String pushData, MainLoaderInterface mainLoaderInterface) {
        return new PushMessagePopup(activity, pushData, mainLoaderInterface);
    }

    private PushMessagePopup(Activity activity, String pushData, MainLoaderInterface mainLoaderInterface) {
        this.activity = activity;
        mMainLoaderInterface = mainLoaderInterface;
        this.webView = createWebview(activity, getPushMessageData(pushData));
        this.parent = getRootView(activity);
        this.parent.addView(webView, getLayoutParams());
    }

    private WebView createWebview(Activity activity, String pushData) {
        WebView webView = new WebView(activity);
        // Stays hidden after being added to the layout until show makes it visible.
        webView.setVisibility(View.INVISIBLE);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadDataWithBaseURL(baseUri(), pushData, "text/html; charset=utf-8", "UTF-8", null);
        return webView;
    }

    private void destroyWebView() {
        parent.removeView(webView);
        webView.destroy();
    }

    /**
     * Non-positive durations, including the -1 used by the shorter show overloads, leave the popup
     * up until close or a tap.
     */
    private void scheduleHide(long duration) {
        if (duration > 0) {
            webView.postDelayed(hideAction, duration);
        }
    }

    private int getActionBarSize() {
        int actionBarHeight = 0;
        // On DashboardActivity the offset is the support action bar's current height; elsewhere it
        // is the platform status_bar_height dimension if one is found, else 0.
        if (activity instanceof DashboardActivity) {
            actionBarHeight = ((DashboardActivity) activity).getSupportActionBar().getHeight();
        } else {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                actionBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return actionBarHeight;
    }

    private FrameLayout.LayoutParams getLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPopupHeight());
        params.topMargin = getStartYOfContentView();
        return params;
    }

    private int getPopupHeight() {
        return activity.getResources().getDimensionPixelSize(R.dimen.push_message_popup_height);
    }

    private String getPushMessageData(String pushData) {
        // The payload goes inside body and the whole page is parsed; the first
        // wux-pushscreen-popup element then has its style replaced with top:0px, and the
        // serialized result is what the WebView loads.
        Element document = Jsoup.parse(new StringBuilder()
                .append("<!DOCTYPE html>\n")
                .append("<html>\n\n")
                .append("<head>\n")
                .append("    <title>push screen</title>\n")
                .append("    <link rel='stylesheet' href='lib/wux/css/base.css' />\n")
                .append("    <link rel='stylesheet' href='lib/wux/css/components/sidemenu.css' />\n")
                .append("    <link rel='stylesheet' href='lib/wux/theme20css/components/sidemenu.css' />\n")
                .append("    <link rel='stylesheet' href='index_concat_1.css' />\n")
                .append("</head>\n\n")
                .append("<body style='-webkit-padding-end: 5px;'>\n")
                .append(pushData)
                .append("</body>\n\n")
                .append("</html>")
                .toString());
        document.selectFirst("wux-pushscreen-popup")
                .attr("style", "top:0px");
        return document.toString();
    }

    private ViewGroup getRootView(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    private int getStartYOfContentView() {
        return getActionBarSize();
    }

    private boolean onTouchPopup(Runnable action, View v, MotionEvent event) {
        boolean handled = false;

        // Only ACTION_UP counts as a tap; other events return false, so the WebView still handles
        // them.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                Timber.d("push message view clicked");
                // Cancels the timed hide and posts one at once, so a tap does not also trigger the
                // timer's hide later.
                webView.removeCallbacks(hideAction);
                webView.post(hideAction);
                action.run();
                handled = true;
                break;
        }

        return handled;
    }

    public void close() {
        webView.post(hideAction);
    }

    public void show() {
        show(VOID_RUNNABLE, -1);
    }

    public void show(Runnable action) {
        show(action, -1);
    }

    public void show(long duration) {
        show(VOID_RUNNABLE, duration);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void show(Runnable action, long duration) {
        Timber.d("Show push message popup, duration: %d", duration);
        // Cancels a pending hide from an earlier show, so calling show again restarts the timer
        // after the new fade-in.
        webView.removeCallbacks(hideAction);
        webView.setVisibility(View.VISIBLE);
        webView.setAlpha(0.f);
        webView.animate()
                .alpha(1.f)
                .setDuration(FADE_IN_DURATION)
                .withEndAction(() -> scheduleHide(duration))
                .start();

        // A null action leaves any earlier touch listener in place.
        if (action != null) {
            webView.setOnTouchListener((v, event) -> onTouchPopup(action, v, event));
        }
    }
}
