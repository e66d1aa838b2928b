package com.misalor.nuts.ui.webview;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.misalor.nuts.R;
import com.misalor.nuts.ui.base.BaseFragment;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

/**
 * The chatbot (the drawer's "Chatbot" entry, the suggestion action GO_TO_CHATBOT), which the
 * dashboard hosts as "ChatBotWebFragment": the backend's chatbot page in a web view.
 */
public class ChatBotWebFragment extends BaseFragment {
    static final String CHATBOT_PATH = "chatbot";

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no server url for this mode there is no page to show, so the fragment hides instead
        // of loading.
        String server = InjectorUtils.getServerModeRepository(requireContext()).getServerUrl(ServerType.SOLNOLIA_SERVER);
        if (TextUtils.isEmpty(server)) {
            hideFragment();
            return;
        }
        // appendEncodedPath adds "chatbot" as a path segment. For example, a server whose path is
        // /app gives /app/chatbot.
        webView.loadUrl(Uri.parse(server).buildUpon().appendEncodedPath(CHATBOT_PATH).build().toString());
    }

    @Override
    public int getActionBarTitle() {
        return R.string.CP_UX30_APP_CHATBOT;
    }

    @Override
    public void onBackPressed() {
        // Back walks the web view's history first and hides the fragment only when no history is
        // left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            hideFragment();
        }
    }

    @Override
    public void onDestroyView() {
        webView.destroy();
        super.onDestroyView();
    }
}
