package com.lge.lms.things.service.smarttv.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.connectsdk.device.ConnectableDevice;
import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager.IControl;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.Connection;
import com.lge.lms.things.model.ThingsFeature.ConnectionValue;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsFeature.PowerValue;
import com.lge.lms.things.model.ThingsFeature.RemoteSound;
import com.lge.lms.things.model.ThingsFeature.SubCategoryValue;
import com.lge.lms.things.model.ThingsFeature.TagValue;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.mobileconnection.MediaShareManager;
import com.lge.lms.things.service.smarttv.connectsdk.ConnectSdkHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a TagValue to an IControl. Each returned control looks the device up again when request
 * runs, not when the control is created.
 */
public class TagControlFactory {
    private static final String TAG = TagControlFactory.class.getSimpleName();

    /**
     * Returns null for a null handler, an empty deviceId, a null tagValue, or a tag with no case
     * below. object is used only by the RECOMMENDED, WWW_INFO and MIRACAST_SINK cases, and only
     * when it is an android Context.
     */
    public static IControl create(final ConnectSdkHandler connectSdkHandler,
                                  final String deviceId,
                                  final TagValue tagValue,
                                  @Nullable Object object) {
        if (connectSdkHandler == null || TextUtils.isEmpty(deviceId) || tagValue == null) {
            CLog.w(TAG, "create null param connHandler: " + connectSdkHandler + ", deviceId: " + deviceId + ", tagValue: " + tagValue);
            return null;
        }

        switch (tagValue) {
            case MIRACAST:
                return createIControlMiracast(connectSdkHandler, deviceId);
            case SOUND_SHARE:
                return createIControlSoundShare(connectSdkHandler, deviceId);
            case PLAY_IMG_VIDEO:
                // The three content tags share one control and differ only in the action string
                // passed to MediaShareManager.
                return createIControlPlayContent(connectSdkHandler, deviceId, "requestPhotoVideo");
            case PLAY_MUSIC:
                return createIControlPlayContent(connectSdkHandler, deviceId, "requestMusic");
            case MEDIA_DISCOVERY:
                return createIControlPlayContent(connectSdkHandler, deviceId, "requestMediaData");
            case RECOMMENDED:
                return createIControlRecommendation(connectSdkHandler, deviceId, object);
            case WWW_INFO:
                return createIControlWwwInfo(connectSdkHandler, deviceId, object);
            case MIRACAST_SINK:
                return createIControlMiracastSink(connectSdkHandler, deviceId, object);
            default:
                return null;
        }
    }

    private static IControl createIControlMiracast(@NonNull final ConnectSdkHandler connectSdkHandler,
                                                   @NonNull final String deviceId
    ){
        return new IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                ThingsDevice thingsDevice = connectSdkHandler.getDevice(deviceId);
                if (thingsDevice == null) {
                    CLog.w(TAG, "createIControlMiracast thingsDevice is null");
                    return;
                }
                Connection connection = null;
                // The feature values are copied into a list before iterating, so the loop does not
                // walk the device's live collection.
                List<Feature> featureList = new ArrayList<>(thingsDevice.getFeatures().values());
                for (Feature feature : featureList) {
                    if (feature instanceof Connection) {
                        // The search only requires that the device exposes a Connection feature
                        // with service type 0. The request below is built new and does not reuse
                        // the found instance.
                        if (((Connection) feature).getServiceType() == 0) {
                            connection = (Connection) feature;
                            break;
                        }
                    }
                }

                if (connection == null) {
                    CLog.w(TAG, "createIControlMiracast connection is null");
                    return;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "createIControlMiracast deviceId: " + deviceId);
                }
                // Requests service type 0 with the arguments (1, 0, 0). It replaces the found
                // feature rather than modifying it.
                connection = new Connection(0, true, new ConnectionValue(1, 0, 0));

                connectSdkHandler.control(controlHandler, deviceId, connection);

            }

            @Override
            public void onResponse(String capabilityId, ThingsModel.ControlReason controlReason, Object object) {
            }
        };
    }

    private static IControl createIControlSoundShare(@NonNull final ConnectSdkHandler connectSdkHandler,
                                                     @NonNull final String deviceId) {
        return new IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                ThingsDevice thingsDevice = connectSdkHandler.getDevice(deviceId);
                if (thingsDevice == null) {
                    CLog.w(TAG, "createIControlSoundShare thingsDevice is null");
                    return;
                }
                RemoteSound remoteSound = null;
                List<Feature> featureList = new ArrayList<>(thingsDevice.getFeatures().values());
                for (Feature feature : featureList) {
                    // The cast to RemoteSound relies on every feature whose id starts with this
                    // prefix being a RemoteSound. Any other type would throw ClassCastException.
                    if (feature.getId().startsWith("feature.remote.sound")) {
                        if (SubCategoryValue.SOUND_RECEIVER.equals(((RemoteSound) feature).getSubCategoryValue())) {
                            remoteSound = (RemoteSound) feature;
                            break;
                        }
                    }
                }
                if (remoteSound == null || remoteSound.getValue() == null) {
                    CLog.w(TAG, "createIControlSoundShare null remoteSound: " + remoteSound);
                    return;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "createIControlSoundShare deviceId: " + deviceId);
                }
                PowerValue status = remoteSound.getValue();
                // No control is sent when sound share is already ON. In that case the
                // controlHandler receives no call from this request.
                if (PowerValue.ON.equals(status)) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "createIControlSoundShare already soundshare");
                    }
                } else {
                    // Builds a new ON request for the SOUND_RECEIVER sub-category. The device's
                    // own feature object is left unchanged.
                    remoteSound = new RemoteSound(SubCategoryValue.SOUND_RECEIVER, true, PowerValue.ON);
                    connectSdkHandler.control(controlHandler, deviceId, remoteSound);
                }
            }

            @Override
            public void onResponse(String featureId, ThingsModel.ControlReason controlReason, Object object) {
            }
        };
    }

    private static IControl createIControlPlayContent(@NonNull final ConnectSdkHandler connectSdkHandler,
                                                      @NonNull final String deviceId,
                                                      @NonNull final String actionType) {
        return new IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                ThingsDevice thingsDevice = connectSdkHandler.getDevice(deviceId);
                if (thingsDevice == null) {
                    CLog.w(TAG, "createIControlPlayContent thingsDevice is null");
                    return;
                }
                // Both the ThingsDevice and the ConnectableDevice must resolve; if either is
                // missing, the request is dropped with only a log line.
                ConnectableDevice connectableDevice = connectSdkHandler.getConnectableDevice(deviceId);
                if (connectableDevice == null) {
                    CLog.w(TAG, "createIControlPlayContent connectableDevice is null");
                    return;
                }

                // The final argument is passed as false. What it selects is defined by
                // MediaShareManager.
                MediaShareManager.getInstance().startMediaShare(actionType, thingsDevice, connectableDevice, false);

            }

            @Override
            public void onResponse(String featureId, ThingsModel.ControlReason controlReason, Object object) {
            }
        };
    }

    private static IControl createIControlRecommendation(@NonNull final ConnectSdkHandler connectSdkHandler
            , @NonNull final String deviceId
            , Object context
    ) {
        return new IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                ThingsDevice thingsDevice = connectSdkHandler.getDevice(deviceId);
                if (thingsDevice == null) {
                    CLog.w(TAG, "createIControlRecommendation thingsDevice is null");
                    return;
                }
                // The object passed to create must be an android Context for an activity to be
                // started. Otherwise the request is only logged, and the controlHandler is never
                // called.
                if (context instanceof Context) {
                    UiUtils.startNfcMagicLinkActivity((Context) context, deviceId);
                } else {
                    CLog.w(TAG, "createIControlRecommendation invalid context: " + context);
                }
            }

            @Override
            public void onResponse(String featureId, ThingsModel.ControlReason controlReason, Object object) {
            }
        };
    }

    private static IControl createIControlWwwInfo(@NonNull final ConnectSdkHandler connectSdkHandler
            , @NonNull final String deviceId
            , Object context
    ) {
        return new IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                ThingsDevice thingsDevice = connectSdkHandler.getDevice(deviceId);
                if (thingsDevice == null) {
                    CLog.w(TAG, "createIControlWwwInfo thingsDevice is null");
                    return;
                }
                if (context instanceof Context) {
                    UiUtils.startNfcWwwActivity((Context) context, deviceId);
                } else {
                    CLog.w(TAG, "createIControlWwwInfo invalid context: " + context);
                }
            }

            @Override
            public void onResponse(String featureId, ThingsModel.ControlReason controlReason, Object object) {
            }
        };
    }

    private static IControl createIControlMiracastSink(@NonNull final ConnectSdkHandler connectSdkHandler
                                                     , @NonNull final String deviceId
                                                     , Object context
    ) {
        return new IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                ThingsDevice thingsDevice = connectSdkHandler.getDevice(deviceId);
                if (thingsDevice == null) {
                    CLog.w(TAG, "createIControlMiracastSink thingsDevice is null");
                    return;
                }
                if (context instanceof Context) {
                    UiUtils.startMiracastSinkActivity((Context) context, deviceId);
                } else {
                    CLog.w(TAG, "createIControlMiracastSink invalid context: " + context);
                }
            }

            @Override
            public void onResponse(String featureId, ThingsModel.ControlReason controlReason, Object object) {
            }
        };
    }
}
