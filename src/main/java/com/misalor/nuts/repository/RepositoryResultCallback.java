package com.misalor.nuts.repository;

/**
 * Result of a repository job that runs in the background.
 */
public interface RepositoryResultCallback<T> {
    /**
     * Each job documents which thread it calls this on.
     */
    void onResult(T result);
}
