/*
 * Stand-in for com.google.android.gms:play-services-fitness (Google Fit, not served by Maven
 * Central): a kind of fitness data and its fields.
 */
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA =
            new DataType("com.google.step_count.delta", "activity", Field.FIELD_STEPS);
    public static final DataType TYPE_STEP_COUNT_CUMULATIVE =
            new DataType("com.google.step_count.cumulative", "activity", Field.FIELD_STEPS);

    private final String name;
    private final String scopeName;
    private final List<Field> fields;

    private DataType(String name, String scopeName, Field field) {
        this.name = name;
        this.scopeName = scopeName;
        this.fields = Collections.singletonList(field);
    }

    public List<Field> getFields() {
        return fields;
    }


    /** The part of the Fit scope that this type needs ("activity"). */
    public String getScopeName() {
        return scopeName;
    }
}
