package com.misalor.nuts.utils.livedata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

/**
 * Passes on the values of its source, leaving out nulls.
 */
public class NonNullLiveData<T> extends MediatorLiveData<T> {
    public NonNullLiveData(LiveData<T> source) {
        addSource(source, value -> {
            // A null from the source leaves the last value in place.
            if (value != null) {
                setValue(value);
            }
        });
    }
}
