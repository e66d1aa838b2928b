package com.misalor.nuts.utils.livedata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

/**
 * Passes on only the first value of its source, then lets go of it.
 */
public class SingleLiveData<T> extends MediatorLiveData<T> {
    public SingleLiveData(LiveData<T> source) {
        addSource(source, value -> {
            // Removed before setValue, so no later value from the source reaches this one.
            removeSource(source);
            setValue(value);
        });
    }
}
