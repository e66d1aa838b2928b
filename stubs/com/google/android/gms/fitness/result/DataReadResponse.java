/*
 * Stand-in for com.google.android.gms:play-services-fitness (Google Fit, not served by Maven
 * Central): the data sets that a read found.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public class DataReadResponse {
    private final List<DataSet> dataSets = new ArrayList<>();

    public void add(DataSet dataSet) {
        dataSets.add(dataSet);
    }

    /** The data set of a type; an empty one when the read found none. */
    public DataSet getDataSet(DataType type) {
        for (DataSet set : dataSets) {
            if (set.getDataType() == type) {
                return set;
            }
        }
        return new DataSet(type);
    }
}
