package com.misalor.nuts.servicecard.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.misalor.nuts.servicecard.data.ServiceCardData;
import com.misalor.nuts.servicecard.utils.UStorageFileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Storage service card repository
 */
public class StorageServiceCardRepository {
    private List<ServiceCardData> storageCardList = new ArrayList<>();
    private MediatorLiveData<Boolean> updateList = new MediatorLiveData<>();
    private Context context;
    private boolean isUsed;

    public StorageServiceCardRepository(Context context) {
        this.context = context;
        // Loading starts in the constructor; the cards arrive later through the callback, and
        // until then getStorageCardList returns null.
        getStorageCard();
    }

    /**
     * When storage card is loaded, update list and card
     *
     * @param list contains data from storage
     */
    private void onStorageCardsLoaded(ArrayList list) {
        // An empty or null result leaves the previous cards in place and sends no update.
        if (list != null && list.size() > 0) {
            storageCardList.clear();
            storageCardList.addAll(list);
            updateServiceCard();
        }
    }

    /**
     * Load cards from UStorageFileManager if the storage file exists
     */
    private void getStorageCard() {
        // isUsed is fixed at construction; if the file is missing, this repository never loads and
        // always returns null.
        isUsed = UStorageFileManager.with(context).isCheckFile();

        if (isUsed) {
            UStorageFileManager.with(context).forGetData(this::onStorageCardsLoaded);
        }
    }

    /**
     * Update live data
     */
    private void updateServiceCard() {
        // The value is always true; listeners only care that a change happened.
        updateList.postValue(true);
    }

    public List<ServiceCardData> getStorageCardList() {
        //if storage is not used or there are no cards, return null
        if (!isUsed || storageCardList == null || storageCardList.size() == 0) return null;
        // Sorting by id mutates the backing list in place on every call; callers get a read-only
        // view of that same list, not a copy.
        Collections.sort(storageCardList, (o1, o2) -> Integer.compare(o1.getId(), o2.getId()));
        return Collections.unmodifiableList(storageCardList);
    }

    public LiveData<Boolean> updateListener() {
        return updateList;
    }

}
