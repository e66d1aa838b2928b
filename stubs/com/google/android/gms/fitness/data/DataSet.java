/*
 * Stand-in for com.google.android.gms:play-services-fitness (Google Fit, not served by Maven
 * Central): the data points of one type.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSet {
    private final DataType dataType;
    private final List<DataPoint> points = new ArrayList<>();

    public DataSet(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(points);
    }

    public void add(DataPoint point) {
        points.add(point);
    }
}
