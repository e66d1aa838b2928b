package com.misalor.nuts.inappbrowser.smartworld;

import androidx.lifecycle.MutableLiveData;

public class SmartWordRepository {
    private static SmartWordRepository instance;
    public MutableLiveData<Integer> sessionCheckLiveData;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SmartWordRepository getInstance() {
        if (instance == null) {
            instance = new SmartWordRepository();
        }

        return instance;
    }

    /**
     * Passing true replaces the LiveData, so observers of the old object stop getting updates; the
     * new one is seeded with -1 before any result arrives.
     */
    public MutableLiveData<Integer> getsessionCheckLiveData(boolean isNeedUpdate) {
        if (sessionCheckLiveData == null || isNeedUpdate) {
            sessionCheckLiveData = new MutableLiveData<>();
            sessionCheckLiveData.postValue(-1);
        }

        return sessionCheckLiveData;
    }
}
