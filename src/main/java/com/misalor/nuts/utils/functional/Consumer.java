package com.misalor.nuts.utils.functional;

/**
 * Takes a value.
 */
public interface Consumer<T> {
    /**
     * Takes one value per call; e.g. PermissionUtils passes it the settings intent.
     */
    void accept(T t);
}
