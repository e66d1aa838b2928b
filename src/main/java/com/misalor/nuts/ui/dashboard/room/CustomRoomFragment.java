package com.misalor.nuts.ui.dashboard.room;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.misalor.nuts.database.entities.DashboardView;

import java.util.List;

/**
 * Room screen whose product list comes from the room id passed in the fragment arguments under
 * "id".
 */
public class CustomRoomFragment extends RoomFragment {
    @Override
    public LiveData<List<DashboardView>> getProductData() {
        // Without arguments there is no room to query, so null is returned and the caller must not
        // observe the result.
        if (getArguments() != null) {
            final String id = getArguments().getString("id");
            return mDashboardViewModel.getProductListByRoomId(id);
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflator, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflator, container, savedInstanceState);
    }

    @Override
    public LiveData<List<DashboardView>> getProductData(String Id) {
        return mDashboardViewModel.getProductListByRoomId(Id);
    }
}
