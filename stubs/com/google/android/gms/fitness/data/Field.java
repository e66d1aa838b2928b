/*
 * Stand-in for com.google.android.gms:play-services-fitness (Google Fit, not served by Maven
 * Central): a field of fitness data.
 */
package com.google.android.gms.fitness.data;

public class Field {
    public static final Field FIELD_STEPS = new Field("steps");

    private final String name;

    private Field(String name) {
        this.name = name;
    }
}
