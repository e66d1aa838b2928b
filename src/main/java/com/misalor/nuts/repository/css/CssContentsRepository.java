package com.misalor.nuts.repository.css;

import com.misalor.nuts.network.NetworkError;

import java.util.List;

/**
 * The customer-service contents (notices) of the CSS server.
 */
public class CssContentsRepository {
    /** A contents list with how the call for it went. */
    public static class CssResult {
        public final NetworkError status;
        public final List<?> responseList;

        public CssResult(NetworkError status, List<?> responseList) {
            this.status = status;
            this.responseList = responseList;
        }
    }
}
