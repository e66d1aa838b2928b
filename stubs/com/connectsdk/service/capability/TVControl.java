package com.connectsdk.service.capability;

import com.connectsdk.core.ChannelInfo;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.capability.listeners.ResponseListener;

import org.json.JSONObject;

import java.util.List;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public interface TVControl {
    interface ChannelListener extends ResponseListener<ChannelInfo> { }
    interface ChannelListListener extends ResponseListener<List<ChannelInfo>> { }

    void channelUp(ResponseListener<Object> listener);
    void channelDown(ResponseListener<Object> listener);
    void setChannel(ChannelInfo channelInfo, ResponseListener<Object> listener);
    void getCurrentChannel(ChannelListener listener);
    ServiceSubscription<ChannelListener> subscribeCurrentChannel(ChannelListener listener);
    void getChannelList(JSONObject params, ChannelListListener listener);
}
