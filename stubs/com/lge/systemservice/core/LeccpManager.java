/*
 * Stand-in for the phone maker's LECCP system service (com.lge.systemservice.core, part of the maker's
 * firmware, not served by any registry). Only its shape: LGContext hands out none here.
 */
package com.lge.systemservice.core;

import java.util.List;

public abstract class LeccpManager {

    public interface LeccpListener {
        void onCardAdded(LeccpInfo.Card card);

        void onCardRemoved(String cardId);

        void onCardUpdated(LeccpInfo.Card card);
    }

    public abstract void register(LeccpListener listener);

    public abstract void unregister(LeccpListener listener);

    public abstract void startDiscovery(List<Integer> serviceTypes);

    public abstract void stopDiscovery();

    public abstract List<LeccpInfo.Card> getCards();

    public abstract List<LeccpInfo.Card> getCards(int[] serviceTypes);

    public abstract void requestAction(String cardId, LeccpInfo.ActionRequest request);
}
