/*
 * Stand-in for the TV maker's intent router library (com.lge.connectsdk.intentrouter, not served by any
 * registry): the callback that receives the apps able to open what the TV sent.
 */
package com.lge.connectsdk.intentrouter;

import com.lge.connectsdk.intentrouter.action.launchapp.CandidateApp;

import java.util.List;

public interface IntentRouterCB {

    void onFoundAppList(String id, String packageName, List<CandidateApp> candidateAppList);
}
