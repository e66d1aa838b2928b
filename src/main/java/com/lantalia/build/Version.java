package com.lantalia.build;

/**
 * Empty class with no members; it declares nothing else.
 */
public class Version
{
}
