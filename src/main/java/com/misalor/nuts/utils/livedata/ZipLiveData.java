package com.misalor.nuts.utils.livedata;

import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

/**
 * Pairs the values of two sources once both have one; each later pair needs a new value from both.
 */
public class ZipLiveData<A, B> extends MediatorLiveData<Pair<A, B>> {
    private A first;
    private B second;
    private boolean hasFirst;
    private boolean hasSecond;

    public ZipLiveData(LiveData<A> firstSource, LiveData<B> secondSource) {
        addSource(firstSource, value -> {
            first = value;
            hasFirst = true;
            emit();
        });
        addSource(secondSource, value -> {
            second = value;
            hasSecond = true;
            emit();
        });
    }

    private void emit() {
        if (hasFirst && hasSecond) {
            // Both flags are reset, so the next pair waits for a new value from each. E.g. first,
            // first, second gives one pair holding the later first.
            hasFirst = false;
            hasSecond = false;
            setValue(Pair.create(first, second));
        }
    }
}
