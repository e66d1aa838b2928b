package com.lge.upnp2.uda.http;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public interface IHttpResponse {
    enum HTTP_RESPONSES {
        HTTP_200_OK(200, "OK"),
        HTTP_404_Page_Not_Found(404, "Not Found"),
        HTTP_500_Internal_Server_Error(500, "Internal Server Error");

        public final int code;
        public final String reason;

        HTTP_RESPONSES(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }
    }

    HTTP_RESPONSES getResponseCode();

    void setResponseCode(HTTP_RESPONSES responseCode);

    byte[] getContent();

    int getContentLength();

    void setContent(byte[] content);
}
