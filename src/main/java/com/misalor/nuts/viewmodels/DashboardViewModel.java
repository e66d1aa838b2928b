package com.misalor.nuts.viewmodels;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.repository.DashboardViewRepository;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.List;

/**
 * The cards of a room page: those of the current home (the "all" page) or of one room.
 */
public class DashboardViewModel extends ViewModel {
    private final DashboardViewRepository dashboardViewRepository;
    private final HomeInfoRepository homeInfoRepository;

    DashboardViewModel(Activity activity) {
        // Both repositories get the application context, so they hold no activity.
        dashboardViewRepository = InjectorUtils.getDashboardViewRepository(activity.getApplicationContext());
        homeInfoRepository = InjectorUtils.getHomeInfoRepository(activity.getApplicationContext());
    }

    /** The cards of the current home, following home changes. */
    public LiveData<List<DashboardView>> getProductListByCurrentHome() {
        // switchMap drops the old home's query when the home id changes, so only cards of the
        // current home come through. Each call builds a new LiveData.
        return Transformations.switchMap(homeInfoRepository.getCurrentHomeIdLiveData(),
                dashboardViewRepository::getDashboardViewDataByHomeId);
    }

    public LiveData<List<DashboardView>> getProductListByRoomId(String roomId) {
        return dashboardViewRepository.getDashboardViewDataByRoomId(roomId);
    }

    /** Whether the list read last is final: the cards come from the local database. */
    public boolean isRefreshProductsFinished() {
        return true;
    }

    public static class Factory implements ViewModelProvider.Factory {
        private final Activity activity;

        public Factory(Activity activity) {
            this.activity = activity;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // modelClass is ignored and a DashboardViewModel is always built. Use this factory
            // only for that class.
            return (T) new DashboardViewModel(activity);
        }
    }
}
