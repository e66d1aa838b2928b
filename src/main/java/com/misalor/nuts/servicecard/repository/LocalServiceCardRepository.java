package com.misalor.nuts.servicecard.repository;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.misalor.nuts.servicecard.data.ServiceCardData;

import java.util.ArrayList;

/**
 * The service cards that the app itself makes: the weather card, first in the carousel.
 */
public class LocalServiceCardRepository {
    /** The id of the weather card. */
    public static final int WEATHER_CARD_ID = 0;

    private final MutableLiveData<Boolean> updateList = new MutableLiveData<>();

    public LocalServiceCardRepository(Context context, LifecycleOwner lifecycleOwner) {
    }

    public ArrayList<ServiceCardData> getLocalCardList() {
        ArrayList<ServiceCardData> cards = new ArrayList<>();
        ServiceCardData weather = new ServiceCardData(WEATHER_CARD_ID);
        // Order 0 puts it first.
        weather.setOrder(0);
        cards.add(weather);
        return cards;
    }

    public LiveData<Boolean> updateListener() {
        return updateList;
    }
}
