package com.lge.upnp2.uda.http;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public class HttpResponse implements IHttpResponse {
    private HTTP_RESPONSES responseCode = HTTP_RESPONSES.HTTP_200_OK;
    private byte[] content = new byte[0];

    public HTTP_RESPONSES getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(HTTP_RESPONSES responseCode) {
        this.responseCode = responseCode;
    }

    public byte[] getContent() {
        return content;
    }

    public int getContentLength() {
        return content.length;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
