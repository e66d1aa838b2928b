package com.lge.upnp2.uda.controller;

import com.lge.upnp2.uda.http.IHttpRequest;
import com.lge.upnp2.uda.http.IHttpResponse;
import com.lge.upnp2.uda.service.ActionReqInfo;
import com.lge.upnp2.uda.service.EError;
import com.lge.upnp2.uda.service.IDeviceInfo;
import com.lge.upnp2.uda.service.IStateVarInfo;
import com.lge.upnp2.uda.service.ISubscriberInfo;
import com.lge.upnp2.uda.service.ProgressInfo;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public interface IControlPointListener {
    void onStartCompleted(EError errorCode, int type);

    void onStopCompleted();

    void onError(EError errorCode, Object appData);

    void onDeviceFound(EError errorCode, IDeviceInfo deviceInfo, long expTime);

    void onDeviceAdded(IDeviceInfo deviceInfo);

    void onDeviceRemoved(String uniqueDeviceName);

    void onSearchCompleted(EError errorCode, Object appData);

    void onServiceDescLoaded(EError errorCode, IDeviceInfo deviceInfo, Object appData);

    void onActionSent(EError errorCode, ActionReqInfo actionReqInfo, Object appData);

    void onHttpResponse(IHttpRequest request, IHttpResponse response, Object appData);

    void onHttpTransferProgress(IHttpResponse response, ProgressInfo progressInfo);

    void onEventNotified(ISubscriberInfo subscriberInfo, IStateVarInfo[] stateVars, Object appData);

    void onSubscribeCompleted(EError errorCode, ISubscriberInfo subscriberInfo, Object appData);

    void onUnSubscribeCompleted(EError errorCode, ISubscriberInfo subscriberInfo, Object appData);
}
