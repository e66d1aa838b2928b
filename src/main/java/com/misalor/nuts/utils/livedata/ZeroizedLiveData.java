package com.misalor.nuts.utils.livedata;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;

import java.util.Collection;

/**
 * True whenever its source (a collection) is empty, false while it holds something.
 */
public class ZeroizedLiveData extends MediatorLiveData<Boolean> {
    public ZeroizedLiveData(LiveData<? extends Collection<?>> source) {
        // A null collection counts as empty and gives true.
        addSource(source, value -> setValue(value == null || value.isEmpty()));
    }
}
