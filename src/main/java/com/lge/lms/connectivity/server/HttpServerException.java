package com.lge.lms.connectivity.server;

/**
 * Checked exception for request parsing and response header building; code and description are
 * only set by the three-argument constructor and stay null otherwise.
 */
public class HttpServerException extends Exception {
    public static final String TAG = HttpServerException.class.getSimpleName();
    private static final long serialVersionUID = -3976577702577946565L;

    public String code = null;
    public String description = null;

    public HttpServerException(String detailMessage, String code, String description) {
        super(detailMessage);
        this.code = code;
        this.description = description;
    }

    public HttpServerException(String detailMessage) {
        super(detailMessage);
    }

    public HttpServerException(Throwable throwable) {
        super(throwable);
    }
}
