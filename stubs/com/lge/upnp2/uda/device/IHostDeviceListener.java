package com.lge.upnp2.uda.device;

import com.lge.upnp2.uda.http.IHttpHeader;
import com.lge.upnp2.uda.http.IHttpRequest;
import com.lge.upnp2.uda.http.IHttpResponse;
import com.lge.upnp2.uda.service.ActionReqInfo;
import com.lge.upnp2.uda.service.Bool;
import com.lge.upnp2.uda.service.EError;
import com.lge.upnp2.uda.service.INetworkInfo;
import com.lge.upnp2.uda.service.IStateVarInfo;
import com.lge.upnp2.uda.service.ISubscriberInfo;

import java.util.ArrayList;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public interface IHostDeviceListener {
    void onStartCompleted(EError errorCode, int errorString);

    void onStopCompleted();

    void onError(EError errorCode, Object userData);

    /** Called for each HTTP GET: the listener fills the response (the descriptions). */
    void onPrepareHttpResponse(IHttpRequest request, IHttpResponse response, INetworkInfo networkInfo);

    /** Called for each SOAP action; the listener sets a SOAP error code when the action fails. */
    void onActionRequested(ActionReqInfo actionReqInfo, INetworkInfo networkInfo);

    /** Called for each M-SEARCH that names this device; the listener decides whether it is answered. */
    void onSearchRequested(String searchTarget, INetworkInfo networkInfo, IHttpHeader[] headers, Bool doReply);

    void onSubscriptionRequested(EError errorCode, ISubscriberInfo subscriberInfo, INetworkInfo networkInfo,
            ArrayList<IStateVarInfo> stateVars);

    void onUnSubscriptionRequested(EError errorCode, ISubscriberInfo subscriberInfo, INetworkInfo networkInfo);
}
