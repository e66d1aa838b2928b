package com.misalor.nuts.autoorder;

import android.content.Context;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.misalor.nuts.model.css.autoorder.AvailableProduct;
import com.misalor.nuts.model.css.autoorder.Items;
import com.misalor.nuts.model.css.autoorder.ModelInfoItems;
import com.misalor.nuts.model.css.autoorder.Profiles;
import com.misalor.nuts.network.ResultCodeType;

import java.util.ArrayList;
import java.util.List;

/**
 * The auto-order screens' view of AutoOrderListRepository: each result comes paired with the
 * network status of the request that produced it.
 */
public class AutoOrderListViewModel {
    private final AutoOrderListRepository repository;

    public AutoOrderListViewModel(Context context) {
        repository = AutoOrderListRepository.getInstance(context);
    }

    /**
     * Emits (status, data) each time both sources have a new value; the getters of the repository
     * hand out fresh LiveData, so a pair always belongs to one request.
     */
    private static <A, B> LiveData<Pair<A, B>> withStatus(LiveData<A> status, LiveData<B> data) {
        MediatorLiveData<Pair<A, B>> result = new MediatorLiveData<>();
        // The arrays hold the last values and flags so the lambdas can update them; a source that
        // has not emitted yet holds null.
        Object[] latest = new Object[2];
        boolean[] fresh = new boolean[2];
        result.addSource(status, value -> {
            latest[0] = value;
            fresh[0] = true;
            emit(result, latest, fresh);
        });
        result.addSource(data, value -> {
            latest[1] = value;
            fresh[1] = true;
            emit(result, latest, fresh);
        });
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <A, B> void emit(MediatorLiveData<Pair<A, B>> result, Object[] latest, boolean[] fresh) {
        // Emits only when both sides changed since the last pair. Example: status A, status B,
        // then data D gives one pair (B, D); a second D alone gives nothing.
        if (fresh[0] && fresh[1]) {
            fresh[0] = false;
            fresh[1] = false;
            result.setValue(new Pair<>((A) latest[0], (B) latest[1]));
        }
    }

    public int getDevicesPosition(String deviceId) {
        return repository.getDevicesPosition(deviceId);
    }

    public Profiles getProfile(int position) {
        return repository.getProfile(position);
    }

    /** The auto-order devices, loaded by AutoOrderService.getProfiles. */
    public LiveData<Pair<ResultCodeType, ArrayList<Profiles>>> getAutoOrderList() {
        // Copies the list so a screen can change its copy without touching the repository's; a
        // null list becomes empty.
        MediatorLiveData<Pair<ResultCodeType, ArrayList<Profiles>>> result = new MediatorLiveData<>();
        result.addSource(withStatus(repository.getOrderListNetworkStatusData(), repository.getList()),
                pair -> result.setValue(new Pair<>(pair.first,
                        pair.second == null ? new ArrayList<>() : new ArrayList<>(pair.second))));
        return result;
    }

    public LiveData<Pair<ResultCodeType, Items>> getDetailsWithNetworkStatus() {
        return withStatus(repository.getSuppliesDetailsNetworkStatusData(), repository.getSuppliesDetails());
    }

    public LiveData<Pair<ResultCodeType, List<Items>>> getListWithNetworkStatus() {
        return withStatus(repository.getSuppliesListNetworkStatusData(), repository.getSuppliesList());
    }

    public void updateSuppliesDetails(Profiles profiles, int supplyPosition) {
        repository.updateSuppliesDetails(profiles, supplyPosition);
    }

    public void updateSuppliesList(Profiles profiles) {
        repository.updateSuppliesList(profiles);
    }

    public LiveData<ResultCodeType> putChangeDetails(String deviceId, Items items) {
        return repository.putChangeDetails(deviceId, items);
    }

    public LiveData<List<AvailableProduct>> getAvailableProductList() {
        return repository.getAvailableProductList();
    }

    public LiveData<Pair<String, List<String>>> getSalesModelList(String searchModelName, String salesAgencyName) {
        return repository.getSalesModelList(searchModelName, salesAgencyName);
    }

    public LiveData<ResultCodeType> updateModelInfo(ModelInfoItems modelInfoItems) {
        return repository.updateModelInfo(modelInfoItems);
    }
}
