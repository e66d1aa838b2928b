package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK (not served by any registry): an answer of the LINE API.
 */
public class LineApiResponse<R> {
    private final R responseData;

    public LineApiResponse(R responseData) {
        this.responseData = responseData;
    }

    /**
     * Unlike the LINE SDK, which checks the response code, success here means only that data is
     * present.
     */
    public boolean isSuccess() {
        return responseData != null;
    }

    public R getResponseData() {
        return responseData;
    }
}
