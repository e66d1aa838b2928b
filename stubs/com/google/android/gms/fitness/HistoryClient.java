/*
 * Stand-in for com.google.android.gms:play-services-fitness (Google Fit, not served by Maven
 * Central): the fitness history. No device records anything here, so every read finds no data.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HistoryClient {
    HistoryClient() {
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        DataReadResponse response = new DataReadResponse();
        // Every read gives empty sets here; Google Fit returns the recorded points.
        for (com.google.android.gms.fitness.data.DataType type : request.getDataTypes()) {
            response.add(new DataSet(type));
        }
        return Tasks.forResult(response);
    }
}
