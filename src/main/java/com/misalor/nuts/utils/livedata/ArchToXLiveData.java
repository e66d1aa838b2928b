package com.misalor.nuts.utils.livedata;

import androidx.lifecycle.LiveData;

/**
 * Shows an android.arch LiveData (what the Room 1.x DAOs hand out) as an androidx one: the source is
 * observed while this one is active.
 */
public class ArchToXLiveData<T> extends LiveData<T> {
    private final android.arch.lifecycle.LiveData<T> source;
    /**
     * A single observer instance, so removeObserver in onInactive finds the one added in onActive.
     */
    private final android.arch.lifecycle.Observer<T> observer = this::setValue;

    public ArchToXLiveData(android.arch.lifecycle.LiveData<T> source) {
        this.source = source;
    }

    @Override
    protected void onActive() {
        // observeForever, because this wrapper has no lifecycle of its own to observe with;
        // onInactive must remove it again.
        source.observeForever(observer);
    }

    @Override
    protected void onInactive() {
        source.removeObserver(observer);
    }
}
