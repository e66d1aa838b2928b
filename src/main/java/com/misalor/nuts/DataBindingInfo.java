package com.misalor.nuts;

/**
 * Empty marker class with no members or behaviour.
 */
public class DataBindingInfo {
}
