package com.misalor.nuts.viewmodels;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.support.annotation.NonNull;

import com.misalor.nuts.database.entities.TVDevice;
import com.misalor.nuts.repository.TVRepository;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Bridges the repository's LiveData for one TV into an Rx stream.
 */
public class TVRemoteViewModel extends ViewModel {
    /**
     * A BehaviorSubject replays the latest device to each new subscriber.
     */
    private BehaviorSubject<TVDevice> productSubject = BehaviorSubject.create();
    private final TVRepository repository;

    public TVRemoteViewModel(TVRepository repository) {
        this.repository = repository;
    }

    /**
     * The context must be a LifecycleOwner, or the cast fails. Each call adds another observer, so
     * calling it twice pushes each update twice.
     */
    public void getProductLiveData(Context context, String productId) {
        LiveData<TVDevice> tvDeviceLiveData = repository.getObservableStatus(context, productId);
        tvDeviceLiveData.observe((LifecycleOwner) context, tvDevice -> pushDevice(tvDevice));
    }

    private void pushDevice(TVDevice tvDevice) {
        productSubject.onNext(tvDevice);
    }

    public Flowable<TVDevice> getProduct() {
        // DROP discards items a slow subscriber cannot take. share() lets all subscribers use one
        // upstream subscription.
        return productSubject.toFlowable(BackpressureStrategy.DROP).share();
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        /**
         * The context is not used; a fresh TVRepository is made for each model.
         */
        public Factory(Context context) {
        }

        @Override
        public @NonNull
        <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Always returns a TVRemoteViewModel, whatever modelClass is requested.
            return (T) new TVRemoteViewModel(new TVRepository());
        }
    }
}
