/*
 * Stand-in for com.google.android.gms:play-services-fitness (Google Fit, not served by Maven
 * Central): one measurement, its type and its field values.
 */
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;

public class DataPoint {
    private final DataType dataType;
    private final Map<Field, Value> values = new HashMap<>();

    public DataPoint(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Value getValue(Field field) {
        Value value = values.get(field);
        return value != null ? value : new Value(0);
    }

}
