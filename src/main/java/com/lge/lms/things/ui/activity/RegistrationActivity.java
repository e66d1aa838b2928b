package com.lge.lms.things.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lge.common.CLog;
import com.lge.lms.serviceapi.ThingsInfo;
import com.lge.lms.things.ThingsManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.model.ThingsModelUtil;
import com.lge.lms.things.ui.activity.seamless.SeamlessFragment;
import com.lge.lms.util.BroadcastMessanger;

/**
 * The screen that RegistrationManager.startRegistration opens for the device of the "deviceId"
 * extra: it shows the registration fragment of the device's service, announces itself to
 * RegistrationManager, and hands the device to the fragment.
 */
public class RegistrationActivity extends AppCompatActivity {
    /**
     * Registration screens of other service types send and receive under the same KEY.
     * mServiceType's value in each message tells them apart.
     */
    private static final String TAG = "RegistrationActivity";

    private ServiceType mServiceType = ServiceType.UNKNOWN;
    private BaseFragment mFragment = null;

    private final BroadcastMessanger.IBroadcastMessage mIBroadcastMessage = new BroadcastMessanger.IBroadcastMessage() {
        @Override
        public void onReceiveMessage(String key, int what, int serviceType, int arg2, Bundle bundle) {
            // Only this screen's init message is taken. Other keys, other steps, another service's
            // screen or a message without a bundle are ignored.
            if (!RegistrationManager.KEY.equals(key) || what != RegistrationManager.WHAT_SEND_INIT
                    || serviceType != mServiceType.getValue() || bundle == null) {
                return;
            }
            // The device parcelable is a ThingsInfo class. Without this loader getParcelable may
            // fail to find its class.
            bundle.setClassLoader(ThingsInfo.class.getClassLoader());
            final ThingsDevice device = ThingsModelUtil.convertDevice(
                    (ThingsInfo.ThingsDevice) bundle.getParcelable(ThingsInfo.ThingsDevice.class.getSimpleName()));
            // This listener is called off the UI thread, so the fragment is only touched from
            // here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message can come after the screen began to close, or with a device that
                    // convertDevice did not make.
                    if (mFragment == null || device == null || isFinishing()) return;
                    // The alias is shown when there is one, otherwise the device name.
                    mFragment.setInit(device, device.getAlias() != null ? device.getAlias() : device.getName());
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceId = getIntent().getStringExtra("deviceId");
        // Without a "deviceId" extra the type is UNKNOWN, and the default branch below closes the
        // screen.
        mServiceType = deviceId != null ? ThingsDevice.getServiceType(deviceId) : ServiceType.UNKNOWN;
        if (CLog.sIsEnabled) CLog.d(TAG, "onCreate deviceId: " + deviceId + ", serviceType: " + mServiceType);

        switch (mServiceType) {
            case U_PLUS_STB: mFragment = new UplusStbFragment(); break;
            // a TV pairs through the seamless steps: ConnectSdkRegisterManager posts its PIN step as step 1
            case SMART_TV:
            case SEAMLESS: mFragment = new SeamlessFragment(); break;
            default:
                CLog.w(TAG, "onCreate no registration screen for " + mServiceType);
                finish();
                return;
        }
        // the fragment knows its device before its view is made, and listens before the registration
        // sends its first step (messages come on another thread); a device that no service lists yet
        // comes with WHAT_SEND_INIT
        ThingsDevice device = ThingsManager.getInstance().getDevice(deviceId);
        mFragment.setInit(device, device == null ? null : device.getAlias() != null ? device.getAlias() : device.getName());
        getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();

        BroadcastMessanger.getInstance().registerListener(mIBroadcastMessage);
        BroadcastMessanger.getInstance().sendMessage(RegistrationManager.KEY, RegistrationManager.WHAT_RECV_CREATE,
                mServiceType.getValue(), -1, null);
    }

    @Override
    protected void onDestroy() {
        // mFragment is null only when onCreate left through the default branch. Then no listener
        // was registered and no create was announced, so no destroy is sent either.
        if (mFragment != null) {
            BroadcastMessanger.getInstance().unregisterListener(mIBroadcastMessage);
            BroadcastMessanger.getInstance().sendMessage(RegistrationManager.KEY, RegistrationManager.WHAT_RECV_DESTROY,
                    mServiceType.getValue(), -1, null);
        }
        super.onDestroy();
    }
}
