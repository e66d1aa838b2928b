package com.lge.lms.things.service.smarttv;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import com.lge.common.CLog;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsListenerEx;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.seamless.mobileconnection.MobileConnectionManager;
import com.lge.lms.things.service.smarttv.aplus.APlusTvManager;
import com.lge.lms.things.service.smarttv.connectsdk.ConnectSdkHandler;
import com.lge.lms.things.service.smarttv.connectsdk.ConnectSdkUtils;
import com.lge.lms.things.service.smarttv.epg.EpgManager;
import com.lge.lms.things.service.smarttv.nfc.NfcTagManager;
import com.lge.lms.things.service.smarttv.remoteSound.RemoteSoundManager;
import com.lge.lms.things.service.smarttv.remoteSound.SoundReceiver;
import com.lge.lms.things.service.smarttv.wfdsink.WfdSinkManager;
import com.lge.lms.util.LmsUtil;

import java.util.List;

/**
 * Smart TV back end of the things service. Device state and control go through ConnectSdkHandler;
 * EPG, remote sound, NFC tag and WFD sink managers are wired to it in initialize and report
 * feature changes back through mListener tagged as SMART_TV.
 */
public class SmartTvService implements IThingsService {
    public static final String TAG = "SmartTvService";

    private IThingsListener mListener = null;
    private Context mContext = null;
    private Handler mMainHandler = null;
    private ConnectSdkHandler mConnectSdkHandler = null;
    private EpgManager mEpgManager = new EpgManager();

    ThingsModel.AccountType mSolnoliaAccountType = ThingsModel.AccountType.SOLNOLIA;

    /**
     * Call after initialize. hasNfc reads mContext, so before initialize the NFC manager never
     * receives the handler.
     */
    public void setMainHandler(Handler mainHandler) {
        if (LmsUtil.hasNfc(mContext)) {
            mMainHandler = mainHandler;
            NfcTagManager.getInstance().setMainHandler(mMainHandler);
        }
        mMainHandler = mainHandler;
        RemoteSoundManager.getInstance().setMainHandler(mMainHandler);
    }

    @Override
    public void initialize(Context context, IThingsListener listener) {
        if(null != mContext) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }

        if(null == context || null == listener) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }

        if(CLog.sIsEnabled) CLog.d(TAG, "initialize listener: " +  listener.hashCode());
        mContext = context;
        mListener = listener;
        // The ConnectSdkHandler must exist before the managers below, since each of them takes it
        // or calls into it from its callbacks.
        mConnectSdkHandler = new ConnectSdkHandler();
        mConnectSdkHandler.initialize(mContext, mConnectSdkListener);

        mEpgManager.initialize(mContext, new EpgManager.IEpgManager() {
            @Override
            public boolean isSupportedEpg(String deviceId) {
                ThingsDevice device = mConnectSdkHandler.getDevice(deviceId);
                if (null != device) {
                    return ConnectSdkUtils.isSupportEPG(device);
                }
                return false;
            }

            @Override
            public EpgManager.EpgInfo onGetDeviceInfo(String deviceId) {
                ThingsDevice device = mConnectSdkHandler.getDevice(deviceId);
                if (null != device) {
                    EpgManager.EpgInfo epgInfo = new EpgManager.EpgInfo();
                    epgInfo.deviceId = "RYKRhwj2xV8L0xXMS4+C5m3T2KFhJM3UJQmSO9fZr8UDCdxNj85z1CqdqJ2VltJIcrDtdwzJtqrpst80Hu2JzAY+93KYE31U7422jwZn8G0W87r8+T1zEM5D8FgB0c8V";
                    epgInfo.devicePlatform = "W18H";
                    epgInfo.deviceModel = "HE_DTV_GP3_002";
                    epgInfo.deviceCountry = mConnectSdkHandler.getDeviceCountry(device);
                    return epgInfo;
                }

            return null;
            }

            @Override
            public void onUpdateChannelFeature(String deviceId, boolean isCompleted) {
                if (CLog.sIsEnabled) CLog.d(TAG, "onUpdateChannelFeature deviceId: " + deviceId + ", isCompleted:" + isCompleted);
                ThingsDevice thingsDevice = mConnectSdkHandler.getDevice(deviceId);
                if (null != thingsDevice) {
                    ThingsFeature.Channel channelFeature = (ThingsFeature.Channel) thingsDevice.getFeatures().get("feature.channel");
                    if (null != channelFeature) {
                        if (isCompleted) {
                            channelFeature.setValue(ThingsFeature.Channel.Status.COMPLETED);
                        } else {
                            channelFeature.setValue(ThingsFeature.Channel.Status.UPDATING);
                        }
                        if (null != mListener) mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SMART_TV, deviceId, channelFeature);
                    }
                }
            }

            @Override
            public void onCheckChannelUpdate(String deviceId) {
                if (null != mConnectSdkHandler.getDevice(deviceId)) {
                    mConnectSdkHandler.checkUpdateChannel(deviceId);
                }
            }
        });

        APlusTvManager.getInstance().initialize(mContext);

        RemoteSoundManager.getInstance().initialize(mContext, mConnectSdkHandler, new RemoteSoundManager.IRemoteSoundManagerListener() {
            @Override
            public void onUpdateFeature(String deviceId, ThingsFeature.SubCategoryValue subCategoryValue, ThingsFeature.PowerValue powerValue) {
                if(CLog.sIsEnabled) CLog.d(TAG, "RemoteSoundManager onControlResult deviceId: " + deviceId + ", subCategoryValue: " + subCategoryValue + ", powerValue: " + powerValue);
                ThingsDevice thingsDevice = mConnectSdkHandler.getDevice(deviceId);
                if(null != thingsDevice) {
                    ThingsFeature.RemoteSound thingsFeature = (ThingsFeature.RemoteSound) thingsDevice.getFeatures().get(ThingsFeature.RemoteSound.getId(subCategoryValue));
                    if(null != thingsFeature && thingsFeature.getValue() != powerValue) {
                        thingsFeature.setValue(powerValue);
                        if (null != mListener) mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SMART_TV, deviceId, thingsFeature);
                    }
                }
            }
        });

        if (LmsUtil.hasNfc(mContext)) {
            NfcTagManager.getInstance().initialize(mContext, mConnectSdkHandler);
        }

        WfdSinkManager.getInstance().initialize(mContext, mConnectSdkHandler, new WfdSinkManager.IWfdSinkManager() {
            @Override
            public void onUpdateFeature(String deviceId, int state, int detailed) {
                if(CLog.sIsEnabled) CLog.d(TAG, "WfdSinkManager onUpdateFeature deviceId: " + deviceId + ", state:" + state + ", detailState: " + detailed);
                ThingsDevice device = mConnectSdkHandler.getDevice(deviceId);
                if(null != device) {
                    ThingsFeature.Connection connection = (ThingsFeature.Connection) device.getFeatures().get(ThingsFeature.Connection.getId(1));
                    if(null != connection) {
                        ThingsFeature.ConnectionValue connectionValue = new ThingsFeature.ConnectionValue(0, state, detailed);
                        connection.setValue(connectionValue);
                        if (null != mListener) mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SMART_TV, deviceId, connection);
                    }
                }
            }
        });
    }

    @Override
    public void terminate() {
        if(CLog.sIsEnabled) CLog.d(TAG, "terminate");
        WfdSinkManager.getInstance().terminate();
        if (LmsUtil.hasNfc(mContext)) {
            NfcTagManager.getInstance().terminate();
        }
        SoundReceiver.getInstance().terminate();
        APlusTvManager.getInstance().terminate();
        if(null != mConnectSdkHandler) {
            mConnectSdkHandler.terminate();
            mConnectSdkHandler = null;
        }
        mEpgManager.terminate();
        mContext = null;
        mListener = null;
    }

    @Override
    public void login(ControlHandler controlHandler) {
        if(CLog.sIsEnabled) CLog.d(TAG, "login");
        ThingsAccount account = AccountManager.getInstance().getAccount(mSolnoliaAccountType);
        if(null != account && account.getAccountStatus() != ThingsModel.AccountStatus.LOGIN) {
            AccountManager.getInstance().login(controlHandler, mSolnoliaAccountType);
        } else {
            if(null != controlHandler) controlHandler.finish(ThingsModel.ControlReason.UNKNOWN);
        }
    }

    @Override
    public void logout(ControlHandler controlHandler) {
        if(CLog.sIsEnabled) CLog.d(TAG, "logout");
        if(AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            AccountManager.getInstance().logout(controlHandler, mSolnoliaAccountType);
        } else {
            if(null != controlHandler) controlHandler.finish(ThingsModel.ControlReason.UNKNOWN);
        }
    }

    @Override
    public boolean isLogin() {
        if(CLog.sIsEnabled) CLog.d(TAG, "isLogin");
        return AccountManager.getInstance().isLogin(mSolnoliaAccountType);
    }

    @Override
    public List<ThingsDevice> getDevices() {
        if(CLog.sIsEnabled) CLog.d(TAG, "getDevices");
        if(null == mConnectSdkHandler) {
            CLog.w(TAG, "getDevices mConnectSdkHandler is null");
            return null;
        }
        return mConnectSdkHandler.getDevices();
    }

    @Override
    public ThingsAccount getAccount() {
        if(CLog.sIsEnabled) CLog.d(TAG, "getAccount");
        return AccountManager.getInstance().getAccount(mSolnoliaAccountType);
    }

    @Override
    public ThingsDevice getDevice(String deviceId) {
        if(null == deviceId) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        } else {
            if(CLog.sIsEnabled) CLog.d(TAG, "getDevice deviceId: " + deviceId);
            if(null == mConnectSdkHandler) {
                CLog.w(TAG, "getDevice mConnectSdkHandler is null");
                return null;
            }
            return mConnectSdkHandler.getDevice(deviceId);
        }
    }

    /**
     * Every control-style method follows the same rule: a null ControlHandler is dropped with a
     * warning, otherwise finish is called exactly once from finally. The reason stays UNKNOWN when
     * the handler is missing or the call throws, so callers are always answered.
     */
    @Override
    public void control(ControlHandler controlHandler, String featureId, ThingsFeature.Feature thingsFeature) {
        if(null == controlHandler) {
            CLog.w(TAG, "control controlHandler is null");
            return;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "control");
            ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
            try {
                if(null != mConnectSdkHandler) {
                    reason = mConnectSdkHandler.control(controlHandler, featureId, thingsFeature);
                } else {
                    CLog.w(TAG, "control mConnectSdkHandler is null");
                }

            } catch (Exception e) { CLog.exception(TAG, e);
            } finally { controlHandler.finish(reason); }
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void active(ControlHandler controlHandler) {
        if(null == controlHandler) {
            CLog.w(TAG, "active controlHandler is null");
            return;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "active");
            ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
            try {
                if(null != mConnectSdkHandler) {
                    reason = mConnectSdkHandler.active();
                } else {
                    CLog.w(TAG, "active mConnectSdkHandler is null");
                }
            } catch (Exception e) { CLog.exception(TAG, e);
            } finally { controlHandler.finish(reason); }
        }
    }

    @Override
    public void inactive(ControlHandler controlHandler) {
        if(null == controlHandler) {
            CLog.w(TAG, "inactive controlHandler is null");
            return;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "inactive");
            ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
            try {
                if(null != mConnectSdkHandler) {
                    reason = mConnectSdkHandler.inactive();
                } else {
                    CLog.w(TAG, "inactive mConnectSdkHandler is null");
                }
            } catch (Exception e) { CLog.exception(TAG, e);
            } finally { controlHandler.finish(reason); }
        }
    }

    @Override
    public boolean isActive() {
        if(CLog.sIsEnabled) CLog.d(TAG, "isActive");
        if(null == mConnectSdkHandler) {
            CLog.w(TAG, "isActive mConnectSdkHandler is null");
            return false;
        }
        return mConnectSdkHandler.isActive();
    }

    @Override
    public void registerDevice(ControlHandler controlHandler, String uuid, ComponentName componentName) {
        if(null == controlHandler) {
            CLog.w(TAG, "registerDevice controlHandler is null");
            return;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "registerDevice deviceId: " + uuid + ", componentName: " + componentName);
            ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
            try {
                if(null != mConnectSdkHandler) {
                    reason = mConnectSdkHandler.registerDevice(controlHandler, uuid, componentName);
                } else {
                    CLog.w(TAG, "registerDevice mConnectSdkHandler is null");
                }
            } catch (Exception e) { CLog.exception(TAG, e);
            } finally { controlHandler.finish(reason); }
        }
    }

    @Override
    public void unregisterDevice(ControlHandler controlHandler, String uuid) {
        if(null == controlHandler) {
            CLog.w(TAG, "unregisterDevice controlHandler is null");
            return;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "unregisterDevice");
            ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
            try {
                if(null != mConnectSdkHandler) {
                    reason = mConnectSdkHandler.unregisterDevice(controlHandler, uuid);
                    // EPG work for the device is stopped even when unregistration returns a
                    // failure reason, as long as the handler exists.
                    if (mEpgManager != null) {
                        mEpgManager.stop(uuid);
                    }
                } else {
                    CLog.w(TAG, "unregisterDevice mConnectSdkHandler is null");
                }
            } catch (Exception e) { CLog.exception(TAG, e);
            } finally { controlHandler.finish(reason); }
        }
    }

    @Override
    public void renameDevice(ControlHandler controlHandler, String uuid, String name) {
        if(null == controlHandler) {
            CLog.w(TAG, "renameDevice controlHandler is null");
            return;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "renameDevice");
            ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
            try {
                if(null != mConnectSdkHandler) {
                    reason = mConnectSdkHandler.renameDevice(controlHandler, uuid, name);
                } else {
                    CLog.w(TAG, "renameDevice mConnectSdkHandler is null");
                }
            } catch (Exception e) { CLog.exception(TAG, e);
            } finally { controlHandler.finish(reason); }
        }
    }

    @Override
    public void startLocalDiscovery(ControlHandler controlHandler) {
        if(null == controlHandler) {
            CLog.w(TAG, "startLocalDiscovery controlHandler is null");
            return;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "startLocalDiscovery");
            ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
            try {
                if(null != mConnectSdkHandler) {
                    // Local discovery runs with a 30000 ms (30 second) limit passed to the
                    // handler.
                    reason = mConnectSdkHandler.startLocalDiscovery(30000L);
                } else {
                    CLog.w(TAG, "startLocalDiscovery mConnectSdkHandler is null");
                }
            } catch (Exception e) { CLog.exception(TAG, e);
            } finally { controlHandler.finish(reason); }
        }
    }

    @Override
    public void stopLocalDiscovery(ControlHandler controlHandler) {
        if(null == controlHandler) {
            CLog.w(TAG, "stopLocalDiscovery controlHandler is null");
            return;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "stopLocalDiscovery");
            ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
            try {
                if(null != mConnectSdkHandler) {
                    reason = mConnectSdkHandler.stopLocalDiscovery();
                } else {
                    CLog.w(TAG, "stopLocalDiscovery mConnectSdkHandler is null");
                }
            } catch (Exception e) { CLog.exception(TAG, e);
            } finally { controlHandler.finish(reason); }
        }
    }

    @Override
    public boolean isLocalDiscovery() {
        if(CLog.sIsEnabled) CLog.d(TAG, "isLocalDiscovery");
        if(null == mConnectSdkHandler) {
            CLog.w(TAG, "isLocalDiscovery mConnectSdkHandler is null");
            return false;
        }
        return mConnectSdkHandler.isLocalDiscovered();
    }

    /**
     * Ignored before initialize or after terminate, and for a null device id or feature.
     */
    public void requestUpdateFeature(String deviceId, ThingsFeature.Feature feature) {
        if(null == mConnectSdkHandler) {
            CLog.w(TAG, "requestUpdateFeature mConnectSdkHandler not initialized");
            return;
        } else if(null == deviceId || null == feature) {
            CLog.w(TAG, "requestUpdateFeature null param deviceId: " +  deviceId + ", thingsFeature: " + feature);
            return;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "requestUpdateFeature deviceId: " + deviceId);
            mConnectSdkHandler.requestUpdateFeature(deviceId, feature);
        }
    }

    /**
     * Ignored before initialize or after terminate; the arguments are passed on without checks.
     */
    public void showToast(String deviceId, String title, String content) {
        if(null == mConnectSdkHandler) {
            CLog.w(TAG, "showToast mConnectSdkHandler not initialized");
            return;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "showToast");
            mConnectSdkHandler.showToast(deviceId, title, content);
        }
    }

    /**
     * Only forwarded on devices with NFC, and like setMainHandler it depends on mContext being set
     * by initialize.
     */
    public void setListenerEx(IThingsListenerEx thingsListenerEx) {
        if (LmsUtil.hasNfc(mContext)) {
            NfcTagManager.getInstance().setListenerEx(thingsListenerEx);
        }
    }

    /**
     * Bridges ConnectSdkHandler events to mListener. Every callback checks mListener for null
     * because terminate clears it while the handler may still deliver late events.
     */
    private ConnectSdkHandler.Listener mConnectSdkListener = new ConnectSdkHandler.Listener() {
        @Override
        public void onLocalDiscoveryStatusChanged() {
            if(null != mListener) mListener.onLocalDiscoveryStatusChanged(ThingsModel.ServiceType.SMART_TV);
        }

        @Override
        public void onActiveStatusChanged() {
            if(null != mListener) mListener.onActiveStatusChanged(ThingsModel.ServiceType.SMART_TV);
        }

        @Override
        public void onDeviceAdded(ThingsDevice thingsDevice) {
            if(null != mListener) mListener.onDeviceAdded(ThingsModel.ServiceType.SMART_TV, thingsDevice);
            checkMiracastConnection();
        }

        @Override
        public void onDeviceUpdated(ThingsDevice thingsDevice) {
            if(null != mListener) mListener.onDeviceUpdated(ThingsModel.ServiceType.SMART_TV, thingsDevice);
            checkMiracastConnection();
        }

        @Override
        public void onDeviceRemoved(String deviceId) {
            if(null != mListener) mListener.onDeviceRemoved(ThingsModel.ServiceType.SMART_TV, deviceId);
            checkMiracastConnection();
        }

        @Override
        public void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature) {
            if(null != mListener) mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SMART_TV, deviceId, feature);
        }

        // A device id change ends EPG work under the old id; EPG for the new id starts only when a
        // later channel update triggers it.
        @Override
        public void onDeviceChanged(String deviceId, String newDeviceId) {
            if(null != mListener) mListener.onDeviceChanged(ThingsModel.ServiceType.SMART_TV, deviceId, newDeviceId);
            if (null != mEpgManager) {
                mEpgManager.stop(deviceId);
            }
        }

        // Channel changes reach the EPG manager as a trigger with -1L and false; the EPG manager
        // then reports progress back through onUpdateChannelFeature.
        @Override
        public void onChannelUpdated(final String deviceId, final boolean isCompleted) {
            if (null != mEpgManager) {
                mEpgManager.trigger(deviceId, -1L, false, isCompleted);
            }
        }
    };

    /**
     * Pushes the current device list to MobileConnectionManager after any add, update or remove.
     * When the handler is gone it passes null rather than skipping the call, so the manager still
     * hears about the change.
     */
    private void checkMiracastConnection() {
        List<ThingsDevice> devices = null;
        if (null != mConnectSdkHandler) {
            devices = mConnectSdkHandler.getDevices();
        }
        MobileConnectionManager.getInstance().syncConnectedThingsDeviceList(devices);
    }

}
