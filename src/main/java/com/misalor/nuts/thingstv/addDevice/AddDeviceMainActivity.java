package com.misalor.nuts.thingstv.addDevice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.Device;
import com.misalor.nuts.thingstv.smarttv.ServiceListenerCallback;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.thingstv.smarttv.ThingsResultCallback;

/**
 * Adds a TV: searches the network (SearchFragment shows the search, or the Wi-Fi hint) and lists
 * the unregistered TVs found (DeviceListFragment); a tapped TV is registered.
 */
public class AddDeviceMainActivity extends AppCompatActivity implements AddDeviceInteractionListener {
    View mSubtitleLayout;

    private SmartTvServiceDelegate delegate;
    private SearchFragment searchFragment;
    private DeviceListFragment listFragment;
    /**
     * Discovery and registration callbacks are posted here before they touch fragments, views or
     * toasts.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final ServiceListenerCallback discoveryListener = new ServiceListenerCallback() {
        @Override
        public void onDeviceAdded(int serviceType, Device device) {
            uiHandler.post(() -> onDeviceFound(device));
        }

        @Override
        public void onDeviceRemoved(int serviceType, String deviceId) {
            uiHandler.post(() -> {
                // The adapter exists only once the list's view is made; a removal before that is
                // dropped.
                if (listFragment != null && listFragment.getAdapter() != null) {
                    listFragment.getAdapter().removeItem(deviceId);
                }
            });
        }

        @Override
        public void onLocalDiscoveryStatusChanged(int status) {
            // searchFragment is set in onCreate before the listener is registered, so it is not
            // null here.
            uiHandler.post(() -> searchFragment.setSearchMainDesc(delegate.isLocalDiscovery()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView subtitle = new TextView(this);
        subtitle.setText(R.string.tv_add_device_searching);
        mSubtitleLayout = subtitle;
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.add_device_container);
        root.addView(subtitle);
        root.addView(container);
        setContentView(root);

        delegate = SmartTvServiceDelegate.getInstance(this);
        searchFragment = new SearchFragment();
        // commitNow adds the fragment before the next line calls it.
        getSupportFragmentManager().beginTransaction().replace(R.id.add_device_container, searchFragment).commitNow();
        searchFragment.setSearchMainDesc(true);

        // The listener is registered before discovery starts, so no early find is missed. TVs
        // already known are shown at once below.
        delegate.registerServiceListenerCallback(discoveryListener);
        delegate.startLocalDiscovery();
        if (!delegate.getNotRegisteredDevices().isEmpty()) {
            showList();
        }
    }

    private void onDeviceFound(Device device) {
        // Registered TVs are never listed.
        if (device.isRegistered()) {
            return;
        }
        if (listFragment == null) {
            // The first unregistered TV swaps the search screen for the list. The list takes its
            // items from getNotRegisteredDevices, not from this call.
            showList();
        } else if (listFragment.getAdapter() != null) {
            listFragment.getAdapter().addItem(device);
        }
    }

    private void showList() {
        listFragment = new DeviceListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.add_device_container, listFragment).commitNow();
    }

    @Override
    public void onConnectDevice(Device device) {
        // No component of its own: this screen hosts no registration steps, so the device layer opens
        // its registration screen (RegistrationActivity), which asks for the TV's PIN.
        delegate.registerDevice(null, device.getDeviceId(), new ThingsResultCallback() {
            @Override
            public void onThingsResult(boolean success, int reason) {
                uiHandler.post(() -> {
                    Toast.makeText(AddDeviceMainActivity.this,
                            success ? R.string.tv_add_device_done : R.string.tv_add_device_fail, Toast.LENGTH_SHORT).show();
                    if (success) {
                        // Only success closes the screen. After a failure the list stays for
                        // another try.
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Discovery stops and the listener is removed, the reverse of onCreate, before the
        // activity goes.
        delegate.stopLocalDiscovery();
        delegate.removeServiceListenerCallback(discoveryListener);
        super.onDestroy();
    }
}
