package com.connectsdk.core;

import org.json.JSONObject;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class AppInfo {
    private String mId, mName;
    private JSONObject mRawData;

    public AppInfo() {
    }

    public AppInfo(String id) {
        mId = id;
    }

    public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public JSONObject getRawData() { return mRawData; }
    public void setRawData(JSONObject rawData) { mRawData = rawData; }
}
