package com.misalor.nuts.utils;

/**
 * Result of a yes/no check (CIDICheckUtils).
 */
public interface IResultCheck {
    /**
     * Receives the outcome of the check.
     */
    void result(boolean result);
}
