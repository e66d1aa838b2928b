package com.misalor.nuts.servicecard.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.repository.ResponseParser;
import com.misalor.nuts.servicecard.data.ServiceCardData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The service cards of the dashboard's card list: the fitness card and the cards that the server
 * handed out (fetched from the backend as the repository is made, kept as JSON), with what the user chose for
 * each: shown or hidden, and its place.
 */
public class ServerServiceCardRepository {
    /** The id of the fitness card. */
    public static final int FITNESS_CARD_ID = -1;
    /** Usage values of updateServiceCardUsage. */
    public static final int USAGE_USED = 1;
    public static final int USAGE_UNUSED = 2;

    static final String PREF_NAME = "service_card_local";
    static final String KEY_SERVER_CARDS = "server_cards";
    private static final String KEY_USAGE = "usage_";
    private static final String KEY_ORDER = "order_";
    /**
     * Static, so every instance shares it and observers hear changes made through any instance.
     */
    private static final MutableLiveData<Boolean> updateList = new MutableLiveData<>();

    private final SharedPreferences pref;

    public ServerServiceCardRepository(Context context, LifecycleOwner lifecycleOwner) {
        pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The stored cards can be read at once; the server's follow.
        updateList.postValue(true);
        // Every new instance asks the server again.
        NetworkModule.getInstance(context).communicateSolnolia2().getServiceCards().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JsonObject result = response.body() == null ? null : ResponseParser.result(response.body().string());
                    // An answer without "cards" keeps the stored list.
                    if (result != null && result.has("cards")) {
                        // Replaces the stored list with the raw JSON array text that
                        // getServerCardList reads.
                        pref.edit().putString(KEY_SERVER_CARDS, result.get("cards").toString()).apply();
                        updateList.postValue(true);
                    }
                } catch (IOException e) {
                    // keeps the cards it has
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // keeps the cards it has
            }
        });
    }

    /** All cards, in their chosen order. */
    public List<ServiceCardData> getServerCardList() {
        List<ServiceCardData> cards = new ArrayList<>();
        // The fitness card is always present, with only its id set.
        cards.add(new ServiceCardData(FITNESS_CARD_ID));
        // "[]" when nothing is stored yet gives just the fitness card.
        List<ServiceCardData> served = new Gson().fromJson(pref.getString(KEY_SERVER_CARDS, "[]"),
                new TypeToken<List<ServiceCardData>>() { }.getType());
        if (served != null) {
            cards.addAll(served);
        }
        for (ServiceCardData card : cards) {
            // The stored place by id overrides any order in the JSON; no stored place gives -1.
            card.setOrder(pref.getInt(KEY_ORDER + card.getId(), -1));
        }
        // Cards with no place (-1) sort after placed ones; equal places sort by id. Fitness (id
        // -1, no place), card 5 (no place) and card 3 (place 0) give 3, -1, 5.
        Collections.sort(cards, (a, b) -> a.getOrder() == b.getOrder() ? Integer.compare(a.getId(), b.getId())
                : Integer.compare(a.getOrder() == -1 ? Integer.MAX_VALUE : a.getOrder(),
                b.getOrder() == -1 ? Integer.MAX_VALUE : b.getOrder()));
        return cards;
    }

    /** The cards that are shown. */
    public List<ServiceCardData> getUsableServerCardList() {
        return filter(false);
    }

    /** The cards that the user hid. */
    public List<ServiceCardData> getUnusableServerCardList() {
        return filter(true);
    }

    private List<ServiceCardData> filter(boolean hidden) {
        List<ServiceCardData> cards = new ArrayList<>();
        for (ServiceCardData card : getServerCardList()) {
            // No stored usage counts as USAGE_USED, so new cards are shown. Any value but
            // USAGE_UNUSED counts as shown.
            if ((pref.getInt(KEY_USAGE + card.getId(), USAGE_USED) == USAGE_UNUSED) == hidden) {
                cards.add(card);
            }
        }
        return cards;
    }

    /** Shows (USAGE_USED) or hides (USAGE_UNUSED) a card. */
    public void updateServiceCardUsage(int usage, int id) {
        // apply() updates the in-memory preferences at once, so a read right after sees the
        // change.
        pref.edit().putInt(KEY_USAGE + id, usage).apply();
        // postValue, so callers may be on any thread.
        updateList.postValue(true);
    }

    /** Gives a card its place (-1: none). */
    public void updateServiceCardLocalOrder(int order, int id) {
        pref.edit().putInt(KEY_ORDER + id, order).apply();
        updateList.postValue(true);
    }

    /** Tells of each change of the cards. */
    public LiveData<Boolean> updateListener() {
        return updateList;
    }
}
