package com.misalor.nuts.thingstv.addDevice;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;

/**
 * The TVs found on the network that are not registered yet; the host activity is told which one
 * the user taps (AddDeviceInteractionListener).
 */
public class DeviceListFragment extends Fragment {
    RecyclerView mDeviceList;
    private DeviceListViewAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setId(R.id.list);
        mDeviceList = list;
        ButterKnife.bind(this, list);
        mDeviceList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mAdapter = new DeviceListViewAdapter(getActivity(),
                SmartTvServiceDelegate.getInstance(inflater.getContext()).getNotRegisteredDevices());
        mDeviceList.setAdapter(mAdapter);
        return list;
    }

    public DeviceListViewAdapter getAdapter() {
        return mAdapter;
    }
}
