package com.misalor.nuts.utils.functional;

/**
 * Gives a value.
 */
public interface Supplier<T> {
    /**
     * Places no rule on whether calls return the same value.
     */
    T get();
}
