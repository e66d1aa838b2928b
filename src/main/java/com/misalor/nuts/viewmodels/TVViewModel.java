package com.misalor.nuts.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.support.annotation.NonNull;

import com.misalor.nuts.database.entities.TVDevice;
import com.misalor.nuts.repository.TVRepository;

public class TVViewModel extends ViewModel {

    private final TVRepository repository;

    public TVViewModel(TVRepository repository) {
        this.repository = repository;
    }

    /**
     * Returns the repository's LiveData for deviceId directly, without transforming it.
     */
    public LiveData<TVDevice> getProduct(Context context, String deviceId){
        return repository.getObservableStatus(context, deviceId);
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        public Factory(Context context) {
        }

        @Override
        public @NonNull
        <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Always returns a TVViewModel backed by a new TVRepository, whatever modelClass is
            // requested. The context passed to the constructor is not used.
            return (T) new TVViewModel(new TVRepository());
        }
    }
}
