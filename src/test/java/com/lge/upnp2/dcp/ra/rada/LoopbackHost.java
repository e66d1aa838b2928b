package com.lge.upnp2.dcp.ra.rada;

import com.lge.upnp2.dcp.ra.service.RASVCObject;
import com.lge.upnp2.uda.device.HostDevice;
import com.lge.upnp2.uda.device.IHostDeviceListener;
import com.lge.upnp2.uda.http.HttpMessage;
import com.lge.upnp2.uda.http.IHttpHeader;
import com.lge.upnp2.uda.http.IHttpRequest;
import com.lge.upnp2.uda.http.IHttpResponse;
import com.lge.upnp2.uda.service.ActionReqInfo;
import com.lge.upnp2.uda.service.Bool;
import com.lge.upnp2.uda.service.EError;
import com.lge.upnp2.uda.service.INetworkInfo;
import com.lge.upnp2.uda.service.IStateVarInfo;
import com.lge.upnp2.uda.service.ISubscriberInfo;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A UPnP device on loopback, doing what RADeviceObject does for its host device (which loads the
 * maker's native libraries and so cannot run on the JVM): it serves the description and hands the
 * actions to its service object. SSDP goes to a free loopback port.
 */
class LoopbackHost implements IHostDeviceListener {
    /**
     * Tests look this device up by the UDN with "uuid:" and the dashes removed:
     * "1234567890abcdef1234567890abcdef".
     */
    static final String UDN = "uuid:12345678-90ab-cdef-1234-567890abcdef";

    final HostDevice host = new HostDevice(this);
    /**
     * Tests poll this queue to see each handled action, along with the SOAP error code the service
     * set.
     */
    final BlockingQueue<ActionReqInfo> actions = new LinkedBlockingQueue<ActionReqInfo>();
    private final RASVCObject service;
    private final String description;

    /**
     * Binds a throwaway socket to get a free port, then releases it. The properties are
     * system-wide, so tests clear them afterwards.
     */
    static void useLoopbackSsdp() throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            System.setProperty(HttpMessage.SSDP_ADDRESS_PROPERTY, "127.0.0.1");
            System.setProperty(HttpMessage.SSDP_PORT_PROPERTY, String.valueOf(s.getLocalPort()));
        }
    }

    static void clearSsdp() {
        System.clearProperty(HttpMessage.SSDP_ADDRESS_PROPERTY);
        System.clearProperty(HttpMessage.SSDP_PORT_PROPERTY);
    }

    LoopbackHost(String deviceType, RASVCObject service) {
        this.service = service;
        // Without a service, the description lists none, which makes a bare device.
        String services = service == null ? "" : "<serviceList><service><serviceType>urn:schemas-upnp-org:service:"
                + service.GetSVCName() + ":1</serviceType><serviceId>" + service.GetSVCId() + "</serviceId><SCPDURL>"
                + service.GetSVCDocURL() + "</SCPDURL><controlURL>/control</controlURL><eventSubURL>/event</eventSubURL>"
                + "</service></serviceList>";
        description = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>"
                + deviceType + "</deviceType><friendlyName>Loopback</friendlyName><UDN>" + UDN + "</UDN>" + services
                + "</device></root>";
        // The path must match the one onPrepareHttpResponse serves.
        host.loadDeviceDescription("/desc.xml", description);
        if (service != null) {
            host.loadServiceDescription(service.GetSVCId(), service.GetSVCDoc());
        }
    }

    void announce() {
        host.start();
        host.announce(new ArrayList<String>(Collections.singletonList("127.0.0.1")), 1800, 1800);
    }

    void byebye() {
        // The byebye is sent before the host stops, while it can still send.
        host.byebye(new ArrayList<String>(Collections.singletonList("127.0.0.1")));
        host.stop();
    }

    /**
     * Serves the device description and the service's SCPD, and answers 404 to anything else.
     */
    public void onPrepareHttpResponse(IHttpRequest request, IHttpResponse response, INetworkInfo networkInfo) {
        if (request.getRequestURI().equals("/desc.xml")) {
            response.setContent(description.getBytes());
        } else if (service != null && request.getRequestURI().equals(service.GetSVCDocURL())) {
            response.setContent(service.GetSVCDoc().getBytes());
        } else {
            response.setResponseCode(IHttpResponse.HTTP_RESPONSES.HTTP_404_Page_Not_Found);
        }
    }

    public void onActionRequested(ActionReqInfo actionReqInfo, INetworkInfo networkInfo) {
        // The handler runs before the request is queued, so a test that polls it sees the error
        // code already set.
        service.ActionHandler(actionReqInfo);
        actions.add(actionReqInfo);
    }

    public void onStartCompleted(EError errorCode, int errorString) {
    }

    public void onStopCompleted() {
    }

    public void onError(EError errorCode, Object userData) {
    }

    public void onSearchRequested(String searchTarget, INetworkInfo networkInfo, IHttpHeader[] headers, Bool doReply) {
    }

    public void onSubscriptionRequested(EError errorCode, ISubscriberInfo subscriberInfo, INetworkInfo networkInfo,
            ArrayList<IStateVarInfo> stateVars) {
    }

    public void onUnSubscriptionRequested(EError errorCode, ISubscriberInfo subscriberInfo, INetworkInfo networkInfo) {
    }
}
