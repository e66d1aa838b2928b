package com.misalor.nuts.database.entities;

/**
 * A suggestion shown on the dashboard; its rules, facts and records live in the suggestion package.
 */
public class Suggestion {
}
