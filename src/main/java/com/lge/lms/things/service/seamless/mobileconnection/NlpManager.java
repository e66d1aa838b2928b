package com.lge.lms.things.service.seamless.mobileconnection;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lge.common.CLog;
import com.lge.connectsdk.intentrouter.IntentRouter;
import com.lge.connectsdk.intentrouter.IntentRouterCB;
import com.lge.connectsdk.intentrouter.action.launchapp.CandidateApp;
import com.lge.lms.things.ui.activity.openwith.OpenWithActivity;
import com.lge.lms.things.ui.activity.openwith.OpenWithItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps IntentRouter: it routes NLP JSON and opens the app chosen from the candidates found.
 */
public class NlpManager {
    public static final String TAG = NlpManager.class.getSimpleName();
    private static NlpManager sInstance = new NlpManager();

    public static NlpManager getInstance() {
        return sInstance;
    }

    private IntentRouter mIntentRouter = null;
    private Context mContext = null;
    private IntentRouterCB mIntentRouterCB =
            new IntentRouterCB() {
                @Override
                public void onFoundAppList(final String id, final String packageName, final List<CandidateApp> candidateAppList) {
                    if (id == null || packageName == null) {
                        CLog.e(TAG, "onFoundAppList fail id: " + id + ", appName: " + packageName);
                        return;
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "onFoundAppList" + " id: " + id
                                + ", appName: " + packageName + ", list: " + candidateAppList);
                    }

                    // No candidates opens a Play Store app search for the package name. The name
                    // is concatenated into the URI without encoding.
                    if (candidateAppList == null || candidateAppList.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://search?q=" + packageName + "&c=apps"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            mContext.startActivity(intent);
                        } catch (final Exception exception) {
                            CLog.exception(TAG, exception);
                        }
                    } else if (candidateAppList.size() == 1) {
                        try {
                            candidateAppList.get(0).getLaunchIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(candidateAppList.get(0).getLaunchIntent());
                        } catch (final Exception exception) {
                            CLog.exception(TAG, exception);
                        }
                    } else {
                        // With two or more candidates, the choice is left to OpenWithActivity.
                        final List<OpenWithItem> openWithItemList = new ArrayList<>();
                        for (final CandidateApp candidateApp : candidateAppList) {
                            openWithItemList.add(new OpenWithItem(candidateApp.getLabel(), candidateApp.getAppPackage(),
                                    candidateApp.getIcon(), candidateApp.getLaunchIntent()));
                        }
                        OpenWithActivity.openApplication(mContext, id, openWithItemList);
                    }
                }
            };

    private NlpManager() {
    }

    public void initialize(final Context context) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

        mContext = context;
        // The router is created here, so route before initialize or after terminate throws
        // NullPointerException. The catch in route logs it.
        mIntentRouter = new IntentRouter(context, mIntentRouterCB, CLog.sIsEnabled);
    }

    public void route(final String data) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "route data: " + data);
        }

        try {
            mIntentRouter.route(data);
        } catch (Exception exception) {
            CLog.exception(TAG, exception);
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        mIntentRouter = null;
        mContext = null;
    }
}
