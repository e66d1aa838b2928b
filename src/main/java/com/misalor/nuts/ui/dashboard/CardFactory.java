package com.misalor.nuts.ui.dashboard;

import android.content.Context;
import android.util.Pair;

import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.ui.dashboard.card.AddProductCard;
import com.misalor.nuts.ui.dashboard.card.SimpleCard;
import com.misalor.nuts.ui.dummy.DummyCard;
import com.misalor.nuts.ui.tv.TVCard;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Maps device ids to RecyclerView view types and card classes.
 */
class CardFactory {
    private static final Map<Type, Class> typeMap;

    static {
        Map<Type, Class> temp = new HashMap<>();
        temp.put(Type.SMARTTV, TVCard.class);
        temp.put(Type.DUMMY, DummyCard.class);
        temp.put(Type.ADD, AddProductCard.class);
        temp.put(Type.SOLNOLIA, SimpleCard.class);

        typeMap = Collections.unmodifiableMap(temp);
    }

    /**
     * View types are assigned in first-seen order and never removed, so an id keeps its view type
     * for the process.
     */
    private static Map<String, Pair<Integer, Type>> cardTypeMap = new HashMap<>();

    static Type getCardClassType(String id) {
        // Any id other than the add or TV type falls back to the SOLNOLIA card.
        if (DeviceType.PRODUCT_TYPE_ADD.getType().equals(id)) {
            return CardFactory.Type.ADD;
        } else if (DeviceType.PRODUCT_TYPE_TV.getType().equals(id)) {
            return CardFactory.Type.SMARTTV;
        } else {
            return CardFactory.Type.SOLNOLIA;
        }
    }

    static Type getCardTypeFromViewType(int viewType) {
        // Linear scan; unknown view types fall back to SOLNOLIA.
        for (String key : cardTypeMap.keySet()) {
            if (cardTypeMap.containsKey(key)
                    && Objects.requireNonNull(cardTypeMap.get(key)).first == viewType) {
                return Objects.requireNonNull(cardTypeMap.get(key)).second;
            }
        }
        // If it is not found
        return CardFactory.Type.SOLNOLIA;
    }

    static int getViewType(String id, Type cardType) {
        int viewType;
        if (cardTypeMap.keySet().contains(id)) {
            viewType = Objects.requireNonNull(cardTypeMap.get(id)).first;
        } else {
            // The new type equals the current size, e.g. the third new id gets 2, so types stay
            // dense from 0.
            viewType = cardTypeMap.size();
            cardTypeMap.put(id, new Pair<>(viewType, cardType));
        }
        return viewType;
    }

    public enum Type {SMARTTV, DUMMY, ADD, SOLNOLIA}

    /**
     * Each card class needs a public (Context) constructor; reflection failures fall back to
     * DummyCard.
     */
    public static Card newInstance(Context context, Type type) {
        Card card;
        try {
            card = (Card) typeMap.get(type).getConstructor(Context.class).newInstance(context);
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException
                | InvocationTargetException e) {
            e.printStackTrace();
            card = new DummyCard(context);
        }
        return card;
    }


}
