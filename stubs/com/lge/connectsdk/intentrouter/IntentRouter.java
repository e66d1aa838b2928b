/*
 * Stand-in for the TV maker's intent router library (com.lge.connectsdk.intentrouter, not served by any
 * registry). route() takes the TV's request as JSON {"id", "packageName", "uri"}: the installed apps that
 * can view the uri, or else the app of that package, are handed to the callback as candidates.
 */
package com.lge.connectsdk.intentrouter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.lge.connectsdk.intentrouter.action.launchapp.CandidateApp;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class IntentRouter {

    private static final String TAG = "IntentRouter";

    private final Context context;
    private final IntentRouterCB callback;
    private final boolean debug;

    public IntentRouter(Context context, IntentRouterCB callback, boolean debug) {
        this.context = context;
        this.callback = callback;
        this.debug = debug;
    }

    public void route(String data) throws Exception {
        JSONObject request = new JSONObject(data);
        String id = request.optString("id", null);
        String packageName = request.optString("packageName", null);
        String uri = request.optString("uri", null);
        if (debug) {
            Log.d(TAG, "route id: " + id + ", packageName: " + packageName + ", uri: " + uri);
        }

        PackageManager pm = context.getPackageManager();
        List<CandidateApp> candidates = new ArrayList<>();
        if (uri != null) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            for (ResolveInfo info : pm.queryIntentActivities(view, 0)) {
                Intent launch = new Intent(view).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                candidates.add(new CandidateApp(String.valueOf(info.loadLabel(pm)), info.activityInfo.packageName,
                        info.loadIcon(pm), launch));
            }
        } else if (packageName != null) {
            Intent launch = pm.getLaunchIntentForPackage(packageName);
            if (launch != null) {
                candidates.add(new CandidateApp(String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0))),
                        packageName, pm.getApplicationIcon(packageName), launch));
            }
        }
        callback.onFoundAppList(id, packageName, candidates);
    }
}
