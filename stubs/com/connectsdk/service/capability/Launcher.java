package com.connectsdk.service.capability;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.capability.listeners.ResponseListener;

import java.util.List;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public interface Launcher {
    interface AppInfoListener extends ResponseListener<AppInfo> { }
    interface AppListListener extends ResponseListener<List<AppInfo>> { }

    void getAppList(AppListListener listener);
    void getRunningApp(AppInfoListener listener);
    ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener);
    void launchAppWithInfo(AppInfo appInfo, ResponseListener<Object> listener);
    void launchAppWithInfo(AppInfo appInfo, Object params, ResponseListener<Object> listener);
}
