package com.misalor.nuts.utils.livedata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import java.util.Objects;

/**
 * Passes on the values of its source that differ from the one before.
 */
public class DistinctLiveData<T> extends MediatorLiveData<T> {
    private boolean hasValue;
    private T last;

    public DistinctLiveData(LiveData<T> source) {
        addSource(source, value -> {
            // hasValue lets the first value through even when it is null. After that, equal
            // values, nulls included, are dropped.
            if (!hasValue || !Objects.equals(last, value)) {
                hasValue = true;
                last = value;
                setValue(value);
            }
        });
    }
}
