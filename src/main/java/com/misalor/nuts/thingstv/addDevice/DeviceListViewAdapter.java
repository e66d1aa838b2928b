package com.misalor.nuts.thingstv.addDevice;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps two lists. When a type 6 device (logged as BLE) and a type 3 device (logged as Wi-Fi)
 * share a service id, compared case-insensitively, only the type 3 one is shown in mDevices. The
 * type 6 one waits in mHiddenBleDevices.
 */
public class DeviceListViewAdapter extends RecyclerView.Adapter<DeviceListViewHolder> {
    public static final String TAG = "DeviceListViewAdapter";
    private final AddDeviceInteractionListener mListener;
    private final ArrayList<Device> mDevices;
    private final int mNoPosition = RecyclerView.NO_POSITION;

    // Hidden BLE device list for connecting to Wi-Fi device.
    private ArrayList<Device> mHiddenBleDevices = new ArrayList<>();

    /**
     * The sort runs before mListener is set, and it fills mHiddenBleDevices, which is created at
     * field initialisation. The context must implement AddDeviceInteractionListener or
     * construction throws.
     */
    public DeviceListViewAdapter(Context context, List<Device> devices) {
        mDevices = new ArrayList<>(sortConnectableDeviceList(devices));

        if (context instanceof AddDeviceInteractionListener) {
            mListener = (AddDeviceInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement AddDeviceInteractionListener");
        }
    }

    @Override
    public DeviceListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_device_list_item, parent, false);
        return new DeviceListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DeviceListViewHolder holder, int position) {
        holder.mDevice = mDevices.get(position);
        holder.mTitle.setText(mDevices.get(position).getNickNameOrName());

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    mListener.onConnectDevice(holder.mDevice);
                }
            }
        });
    }

    // Filter BLE device from device list in order to connect to Wi-Fi device.
    // If user selects Wi-Fi device, connect to Wi-Fi device
    public ArrayList<Device> sortConnectableDeviceList(List<Device> devices) {
        ArrayList<Device> sortedDevices = new ArrayList<>(devices);
        Device device;
        // Walks backwards so that remove(i) never shifts an entry not yet visited. For example,
        // [A: type 6, "ab"; B: type 3, "AB"] hides A and returns [B].
        for (int i = sortedDevices.size() - 1; i >= 0; i--) {
            device = sortedDevices.get(i);
            Log.d(TAG, "Sort connectable list! device = " + device);
            if (device.getServiceType() == 6) {
                // Stops at the first type 3 match, so each type 6 device is hidden and removed at
                // most once.
                for (int k = 0; k < sortedDevices.size(); k++) {
                    if (sortedDevices.get(k).getServiceType() == 3
                            && device.getServiceId().toUpperCase().equals(sortedDevices.get(k).getServiceId().toUpperCase())) {
                        Log.d(TAG, "Remove BLE device from device list! device = " + device);
                        mHiddenBleDevices.add(device);
                        sortedDevices.remove(i);
                        break;
                    }
                }
            }
        }

        return sortedDevices;
    }

    // Duplidated device means BLE/Wi-Fi device combination with the same service id.
    // fromAll : whether searching from device list which user can see or the hidden BLE device list.
    private boolean isDuplicated(Device device, boolean fromAll) {
        // Matches on service id only, ignoring case and service type.
        ArrayList<Device> fromList = fromAll ? mDevices : mHiddenBleDevices;
        for (Device t : fromList) {
            if (device.getServiceId().toUpperCase().equals(t.getServiceId().toUpperCase())) {
                Log.d(TAG, "fromAll = " + fromAll + ", duplicated device = " + device);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when there is no match. Callers here call it only after isDuplicated has returned
     * true for the same list.
     */
    private int indexOfDuplicate(Device device, boolean fromAll) {
        ArrayList<Device> fromList = fromAll ? mDevices : mHiddenBleDevices;
        for (int index = 0; index < fromList.size(); index++) {
            if (device.getServiceId().toUpperCase().equals(fromList.get(index).getServiceId().toUpperCase())) {
                Log.d(TAG, "fromAll = " + fromAll + ", index = " + index + ", duplicated device = " + device);
                return index;
            }
        }
        return -1;
    }

    public void addItem(Device device) {
        // A device whose id is already listed is replaced in place. Only a service id not yet
        // shown is appended at the end.
        if (!updateItem(device)) {
            if (!isDuplicated(device, true)) {
                mDevices.add(device);
                notifyItemInserted(mDevices.size() - 1);
            } else {
                // A duplicate type 6 device is dropped, not hidden. A duplicate of any other type
                // than 3 or 6 is ignored as well.
                if (device.getServiceType() == 6) {
                    Log.d(TAG, "Do not add duplicated BLE device to device list! device = " + device);
                } else if (device.getServiceType() == 3) {
                    //Replace duplicated BLE to Wi-Fi device into device list!
                    int index = indexOfDuplicate(device, true);
                    // The displaced entry is kept so that removeItem can restore it when the type
                    // 3 device goes away.
                    mHiddenBleDevices.add(mDevices.get(index));
                    mDevices.set(index, device);
                    notifyItemChanged(index);
                }
            }
            Log.d(TAG, "addItem SUCCESS! device = " + device);
        }
    }


    /**
     * Acts on the first row with this device id only. A type 3 row with a hidden partner is
     * swapped for that partner rather than removed, so the row count stays the same.
     */
    public void removeItem(String nodeId) {
        Device device;
        for (int i = 0; i < mDevices.size(); i++) {
            device = mDevices.get(i);
            if (device.getDeviceId().equals(nodeId)) {
                if (device.getServiceType() == 3 && isDuplicated(device, false)) {
                    int index = indexOfDuplicate(device, false);
                    mDevices.set(i, mHiddenBleDevices.get(index));
                    Log.d(TAG, "Replace Wi-Fi device to hidden BLE device, device = " + mHiddenBleDevices.get(index));
                    mHiddenBleDevices.remove(index);
                    notifyItemChanged(i);
                } else {
                    mDevices.remove(i);
                    notifyItemRemoved(i);
                }
                Log.d(TAG, "remove Item SUCCESS! device = " + device);
                break;
            }
        }
    }

    public void removeItemAll() {
        mDevices.clear();
        // The hidden list is cleared too, so no stale partner can be restored later.
        mHiddenBleDevices.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends as given, with no duplicate check and no hiding, unlike addItem.
     */
    public void addSortedConnectableDevicesAll(List<Device> devices) {
        mDevices.addAll(devices);
        notifyDataSetChanged();
    }

    /**
     * Returns true once the first row with the same device id is replaced. The hidden list is not
     * consulted.
     */
    public boolean updateItem(Device device) {
        Device list;
        for (int i = 0; i < mDevices.size(); i++) {
            list = mDevices.get(i);
            if (list.getDeviceId().equals(device.getDeviceId())) {
                Log.d(TAG, "addItem device is exist > list update.");
                mDevices.set(i, device);
                notifyItemChanged(i);
                return true;
            }
        }
        return false;
    }

    public void changeItem(String nodeId, Device device) {
        Device list;
        // Unlike updateItem, this replaces every row whose id matches.
        for (int i = 0; i < mDevices.size(); i++) {
            list = mDevices.get(i);
            if (list.getDeviceId().equals(nodeId)) {
                Log.d(TAG, "changeItem device before [" + nodeId + "], after [" + device + "]");
                mDevices.set(i, device);
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount : " + mDevices.size());
        return mDevices.size();
    }
}
