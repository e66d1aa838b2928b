package com.misalor.nuts.utils.livedata;

import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

/**
 * The latest values of two sources as a pair, emitted whenever either changes.
 */
public class CombinedLiveData<A, B> extends MediatorLiveData<Pair<A, B>> {
    private A first;
    private B second;

    public CombinedLiveData(LiveData<A> firstSource, LiveData<B> secondSource) {
        addSource(firstSource, value -> {
            first = value;
            // Emits at the first value of either source. Until the other source has a value, its
            // side of the pair is null.
            setValue(Pair.create(first, second));
        });
        addSource(secondSource, value -> {
            second = value;
            setValue(Pair.create(first, second));
        });
    }
}
