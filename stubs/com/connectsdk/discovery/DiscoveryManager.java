package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.standin.StandInTv;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project
 * calls. Discovery finds the stand-in TVs that are plugged in (StandInTv.plugIn()); a start with
 * a tag runs until stop(tag), and discovery runs while any start is open.
 */
public class DiscoveryManager {
    public enum PairingLevel { ON }

    private static DiscoveryManager sInstance;

    private final List<DiscoveryManagerListener> mListeners = new CopyOnWriteArrayList<>();
    private final Map<String, ConnectableDevice> mDevices = new Hashtable<>();
    private final ConnectableDeviceStore mStore = new ConnectableDeviceStore();
    private final Set<String> mSearches = new HashSet<>();

    public static synchronized void init(Context context) {
        if (sInstance == null) sInstance = new DiscoveryManager();
    }

    public static synchronized DiscoveryManager getInstance() {
        if (sInstance == null) throw new IllegalStateException("DiscoveryManager.init was not called");
        return sInstance;
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    public void registerDeviceService(Class<?> deviceService, Class<?> discoveryProvider) {
    }

    public void setPairingLevel(PairingLevel pairingLevel) {
    }

    public void addListener(DiscoveryManagerListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
        for (ConnectableDevice device : mDevices.values()) listener.onDeviceAdded(this, device);
    }

    public void removeListener(DiscoveryManagerListener listener) {
        mListeners.remove(listener);
    }

    public boolean contains(DiscoveryManagerListener listener) {
        return mListeners.contains(listener);
    }

    public boolean isEmptyListner() {
        return mListeners.isEmpty();
    }

    public ConnectableDeviceStore getConnectableDeviceStore() {
        return mStore;
    }

    public Map<String, ConnectableDevice> getCompatibleDevices() {
        return new Hashtable<>(mDevices);
    }

    public void start() {
        start("", 0);
    }

    /** Searches until stop(tag); timeoutMillis is left to the caller, which stops it. */
    public synchronized void start(String tag, long timeoutMillis) {
        mSearches.add(tag);
        search();
    }

    public synchronized void stop() {
        mSearches.clear();
    }

    public synchronized void stop(String tag) {
        mSearches.remove(tag);
    }

    /** Listening answers the TVs that announce themselves: one more search. */
    public void startListen() {
        search();
    }

    public void stopListen() {
    }

    /** Forgets a device, so the next search reports it as added again. */
    public void removeDeviceForced(String id) {
        ConnectableDevice device = mDevices.remove(id);
        if (device != null) {
            for (DiscoveryManagerListener listener : mListeners) listener.onDeviceRemoved(this, device);
        }
    }

    private void search() {
        StandInTv.run(() -> {
            for (StandInTv tv : StandInTv.NETWORK) {
                ConnectableDevice device = mDevices.get(tv.id);
                boolean added = device == null;
                if (added) {
                    device = mStore.getDevice(tv.id);
                    if (device == null) device = new ConnectableDevice(tv, mStore);
                    mDevices.put(tv.id, device);
                    mStore.addDevice(device);
                }
                for (DiscoveryManagerListener listener : mListeners) {
                    if (added) listener.onDeviceAdded(this, device);
                    else listener.onDeviceUpdated(this, device);
                }
            }
            for (ConnectableDevice device : mDevices.values()) {
                boolean gone = true;
                for (StandInTv tv : StandInTv.NETWORK) gone &= !tv.id.equals(device.getId());
                if (gone) removeDeviceForced(device.getId());
            }
        });
    }
}
