package com.misalor.nuts.ui.dashboard.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.misalor.nuts.database.entities.CardStateView;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.ui.dashboard.ActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * What a product card shows: the product's name (its alias, else its name), its icon, and its
 * state, read from the card state (a JSON array whose entries are texts or objects with a "text").
 * A tap asks the host (the dashboard, an ActionListener) for the product's page.
 */
public class SimpleCardViewModel {
    private final Context context;
    private final MutableLiveData<String> alias = new MutableLiveData<>();
    private final MutableLiveData<String> iconUrl = new MutableLiveData<>();
    private final MutableLiveData<String> state = new MutableLiveData<>();
    private int cardSize;
    private DashboardView view;

    public SimpleCardViewModel(Context context) {
        this.context = context;
    }

    public LiveData<String> getAlias() {
        return alias;
    }

    public LiveData<String> getIconUrl() {
        return iconUrl;
    }

    public LiveData<String> getState() {
        return state;
    }

    public int getCardSize() {
        return cardSize;
    }

    /**
     * Must run on the main thread. An empty or null alias falls back to the name.
     */
    public void setIconAndAlias(DashboardView view, int cardSize) {
        this.cardSize = cardSize;
        this.view = view;
        alias.setValue(TextUtils.isEmpty(view.alias) ? view.name : view.alias);
        iconUrl.setValue(view.iconUrl);
    }

    /**
     * The context must be the host ActionListener, or this cast throws. Status is always 0 here.
     */
    public void onClick(View card) {
        ((ActionListener) context).onGoProductPage(view.id, 0);
    }

    /** The card's state; null (no state yet) clears it. Called from any thread. */
    public void setView(DashboardView view, CardStateView csv) {
        // postValue lets this run off the main thread. Only the last value posted before the main
        // thread runs is shown.
        state.postValue(csv == null ? "" : stateText(csv.cardState));
    }

    static String stateText(String cardState) {
        // Null or empty state gives an empty text.
        if (TextUtils.isEmpty(cardState)) {
            return "";
        }
        List<String> texts = new ArrayList<>();
        try {
            JsonElement parsed = JsonParser.parseString(cardState);
            // A single value that is not an array counts as a one-item array, so "Off" gives
            // "Off".
            JsonArray items = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
            if (!parsed.isJsonArray()) {
                items.add(parsed);
            }
            // ["On", {"text":"22"}] gives "On · 22". Objects without "text", nested arrays and
            // nulls are skipped.
            for (JsonElement item : items) {
                if (item.isJsonPrimitive()) {
                    texts.add(item.getAsString());
                } else if (item.isJsonObject() && item.getAsJsonObject().has("text")) {
                    texts.add(item.getAsJsonObject().get("text").getAsString());
                }
            }
        } catch (RuntimeException e) {
            return "";
        }
        return TextUtils.join(" · ", texts);
    }
}
