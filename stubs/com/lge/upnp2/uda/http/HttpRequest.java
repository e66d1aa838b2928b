package com.lge.upnp2.uda.http;

import java.util.ArrayList;
import java.util.List;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public class HttpRequest implements IHttpRequest {
    private HTTP_REQUEST_METHODS requestMethod = HTTP_REQUEST_METHODS.HTTP_REQUEST_GET;
    private String requestURI;
    private final ArrayList<IHttpHeader> headers = new ArrayList<IHttpHeader>();

    public HTTP_REQUEST_METHODS getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(HTTP_REQUEST_METHODS requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public List<IHttpHeader> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.add(new HttpHeader(name, value));
    }
}
