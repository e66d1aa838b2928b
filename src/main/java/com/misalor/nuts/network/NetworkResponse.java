package com.misalor.nuts.network;

/**
 * Data of a backend call together with how the call went.
 */
public class NetworkResponse<T> {
    private final T data;
    private final NetworkError networkError;

    public NetworkResponse(T data, NetworkError networkError) {
        // Nothing here rejects null data, so read networkError before using it.
        this.data = data;
        this.networkError = networkError;
    }

    public T getData() {
        return data;
    }

    public NetworkError getNetworkError() {
        return networkError;
    }
}
