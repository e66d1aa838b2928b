package com.lge.upnp2.uda.http;

import java.util.List;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public interface IHttpRequest {
    enum HTTP_REQUEST_METHODS { HTTP_REQUEST_GET, HTTP_REQUEST_POST }

    HTTP_REQUEST_METHODS getRequestMethod();

    String getRequestURI();

    List<IHttpHeader> getHeaders();
}
