package com.misalor.nuts.servicecard.repository;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.misalor.nuts.servicecard.data.ServiceCardData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Repository class for service card
 */
public class ServiceCardRepository {
    private final LifecycleOwner lifecycle;
    private final ServerServiceCardRepository serverServiceCardRepository;
    private final LocalServiceCardRepository localServiceCardRepository;
    private final StorageServiceCardRepository storageServiceCardRepository;
    private MediatorLiveData<List<ServiceCardData>> serviceCardData = new MediatorLiveData<>();

    public ServiceCardRepository(Context context) {
        // The context is cast to LifecycleOwner, so it must be an activity or fragment that
        // implements it, or construction throws ClassCastException.
        lifecycle = (LifecycleOwner) context;

        localServiceCardRepository = new LocalServiceCardRepository(context, lifecycle);
        serverServiceCardRepository = new ServerServiceCardRepository(context, lifecycle);
        storageServiceCardRepository = new StorageServiceCardRepository(context);
        // The list is built once before the observers attach, so any cards already loaded by the
        // sub-repositories show up without waiting for an update signal.
        updateServiceCard();
        observeListUpdate();
    }

    /**
     * Update service card by server update
     *
     * @param update
     */
    private void onServerUpdated(Boolean update) {
        updateServiceCard();
    }

    /**
     * Update service card by local card update
     *
     * @param update
     */
    private void onLocalUpdated(Boolean update) {
        updateServiceCard();
    }

    /**
     * Observe new list of cards from server, local and storage cards
     */
    private void observeListUpdate() {
        // All three sources funnel into a full rebuild, and the Boolean payload is ignored, so any
        // signal (even false) triggers a re-merge.
        serverServiceCardRepository.updateListener().observe(lifecycle, this::onServerUpdated);
        localServiceCardRepository.updateListener().observe(lifecycle, this::onLocalUpdated);
        storageServiceCardRepository.updateListener().observe(lifecycle, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean isUpdate) {
                updateServiceCard();
            }
        });
    }

    /**
     * Merge cards from all sources, sort them and post the result
     */
    private void updateServiceCard() {
        // A fresh list is posted each time, so observers never see a list that is still being
        // filled.
        List<ServiceCardData> allCardData = new ArrayList<>();
        ArrayList<ServiceCardData> localService = localServiceCardRepository.getLocalCardList();
        List<ServiceCardData> serverService = serverServiceCardRepository.getServerCardList();
        List<ServiceCardData> storageService = storageServiceCardRepository.getStorageCardList();

        // Each source may return null when it has nothing; null lists are skipped rather than
        // treated as errors.
        if (localService != null) allCardData.addAll(localService);

        if (serverService != null) allCardData.addAll(serverService);

        if (storageService != null) allCardData.addAll(storageService);

        // Cards sort by order ascending, ties broken by id ascending.
        Collections.sort(allCardData, (o1, o2) -> {
            // An order of -1 means unordered and is rewritten to Integer.MAX_VALUE so those cards
            // sort last, e.g. orders 3, -1, 1 sort as 1, 3, -1. The rewrite mutates the shared
            // card objects, so they keep MAX_VALUE afterwards.
            if (o1.getOrder() == -1) o1.setOrder(Integer.MAX_VALUE);
            if (o2.getOrder() == -1) o2.setOrder(Integer.MAX_VALUE);

            return o1.getOrder() == o2.getOrder() ? Integer.compare(o1.getId(), o2.getId()) : Integer.compare(o1.getOrder(), o2.getOrder());
        });

        // postValue makes this safe to call off the main thread; if several updates come before
        // delivery, only the last list is seen.
        serviceCardData.postValue(allCardData);
    }

    /**
     * Exposed as read-only LiveData so callers cannot post into the merged list.
     */
    public LiveData<List<ServiceCardData>> getServiceCardList() {
        return serviceCardData;
    }

}
