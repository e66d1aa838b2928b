package com.lge.lms.things.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lge.common.CLog;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.serviceapi.ThingsInfo;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.model.ThingsModelUtil;
import com.lge.lms.things.ui.activity.seamless.SeamlessFragment;
import com.lge.lms.util.BroadcastMessanger;

/**
 * The screen that RegistrationManager.startRegistration opens for the device of the "deviceId"
 * extra: it shows the registration fragment of the device's service, announces itself to
 * RegistrationManager, and hands the device it gets back to the fragment.
 */
public class RegistrationActivity extends AppCompatActivity {
    private static final String TAG = "RegistrationActivity";

    private ServiceType mServiceType = ServiceType.UNKNOWN;
    private BaseFragment mFragment = null;

    private final BroadcastMessanger.IBroadcastMessage mIBroadcastMessage = new BroadcastMessanger.IBroadcastMessage() {
        @Override
        public void onReceiveMessage(String key, int what, int serviceType, int arg2, Bundle bundle) {
            if (!RegistrationManager.KEY.equals(key) || what != RegistrationManager.WHAT_SEND_INIT
                    || serviceType != mServiceType.getValue() || bundle == null) {
                return;
            }
            bundle.setClassLoader(ThingsInfo.class.getClassLoader());
            final ThingsDevice device = ThingsModelUtil.convertDevice(
                    (ThingsInfo.ThingsDevice) bundle.getParcelable(ThingsInfo.ThingsDevice.class.getSimpleName()));
            final LmsUiModel.RegistrationInfo info =
                    bundle.getParcelable(LmsUiModel.RegistrationInfo.class.getSimpleName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mFragment == null || device == null || isFinishing()) return;
                    mFragment.setInit(device, device.getAlias() != null ? device.getAlias() : device.getName());
                    mFragment.initRegistrationInfo(info);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceId = getIntent().getStringExtra("deviceId");
        mServiceType = deviceId != null ? ThingsDevice.getServiceType(deviceId) : ServiceType.UNKNOWN;
        if (CLog.sIsEnabled) CLog.d(TAG, "onCreate deviceId: " + deviceId + ", serviceType: " + mServiceType);

        switch (mServiceType) {
            case SMART_TV: mFragment = new SmartTvFragment(); break;
            case U_PLUS_STB: mFragment = new UplusStbFragment(); break;
            case SEAMLESS: mFragment = new SeamlessFragment(); break;
            default:
                CLog.w(TAG, "onCreate no registration screen for " + mServiceType);
                finish();
                return;
        }
        getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();

        BroadcastMessanger.getInstance().registerListener(mIBroadcastMessage);
        BroadcastMessanger.getInstance().sendMessage(RegistrationManager.KEY, RegistrationManager.WHAT_RECV_CREATE,
                mServiceType.getValue(), -1, null);
    }

    @Override
    protected void onDestroy() {
        if (mFragment != null) {
            BroadcastMessanger.getInstance().unregisterListener(mIBroadcastMessage);
            BroadcastMessanger.getInstance().sendMessage(RegistrationManager.KEY, RegistrationManager.WHAT_RECV_DESTROY,
                    mServiceType.getValue(), -1, null);
        }
        super.onDestroy();
    }
}
