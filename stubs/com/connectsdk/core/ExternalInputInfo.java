package com.connectsdk.core;

import org.json.JSONObject;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class ExternalInputInfo {
    private String mId, mName, mAppId, mIconUrl;
    private boolean mConnected;
    private JSONObject mRawData;

    public ExternalInputInfo() {
    }

    public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getAppId() { return mAppId; }
    public void setAppId(String appId) { mAppId = appId; }
    public void setIconURL(String iconUrl) { mIconUrl = iconUrl; }
    public void setConnected(boolean connected) { mConnected = connected; }
    public JSONObject getRawData() { return mRawData; }
    public void setRawData(JSONObject rawData) { mRawData = rawData; }
}
