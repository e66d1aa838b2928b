package com.lge.lms.things.service.smarttv.connectsdk;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.ToastControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsFeature.MouseControlValue;
import com.lge.lms.things.model.ThingsFeature.Mute;
import com.lge.lms.things.model.ThingsFeature.Power;
import com.lge.lms.things.model.ThingsFeature.PowerValue;
import com.lge.lms.things.model.ThingsFeature.TextSearch;
import com.lge.lms.things.model.ThingsFeature.Volume;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.service.smarttv.util.ConnectMouseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides control methods for TV Model objects.
 * <p/>
 * This class controls a TV specified by a {@link ConnectableDevice}
 * through its Connect SDK capabilities.
 */
class ConnectSdkModelControl {
    private static final String TAG = "ConnectSdkModelControl";
    /**
     * One flag shared by every device and caller. It starts false, so the first play/pause toggle
     * after class load sends play, whichever TV it goes to.
     */
    private static boolean sBinaryChoose = false;

    /**
     * Every command in this class passes a null listener, so SUCCESS only means the command was
     * handed to Connect SDK. A null channel is reported as UNKNOWN rather than DEVICE_NOT_FOUND.
     */
    static ControlReason controlChannel(final ConnectableDevice connectableDevice, final ChannelInfo channelInfo) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlChannel connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        if (channelInfo == null) {
            CLog.w(TAG, "controlChannel channelInfo is null");
            return ControlReason.UNKNOWN;
        }

        TVControl tvControl = connectableDevice.getCapability(TVControl.class);
        if (tvControl == null) {
            CLog.w(TAG, "controlChannel tvControl is null");
            return ControlReason.UNKNOWN;
        }

        tvControl.setChannel(channelInfo, null);
        return ControlReason.SUCCESS;
    }

    static ControlReason controlChannelDown(final ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlChannelDown connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        TVControl tvControl = connectableDevice.getCapability(TVControl.class);
        if (tvControl == null) {
            CLog.w(TAG, "controlChannelDown tvControl is null");
            return ControlReason.UNKNOWN;
        }

        tvControl.channelDown(null);
        return ControlReason.SUCCESS;
    }

    static ControlReason controlChannelUp(final ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlChannelUp connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        TVControl tvControl = connectableDevice.getCapability(TVControl.class);
        if (tvControl == null) {
            CLog.w(TAG, "controlChannelUp tvControl is null");
            return ControlReason.UNKNOWN;
        }

        tvControl.channelUp(null);
        return ControlReason.SUCCESS;
    }

    /**
     * Switches input by launching the input's app entry. This is the same call controlLaunchApp
     * makes.
     */
    static ControlReason controlExternalInput(final ConnectableDevice connectableDevice, final AppInfo appInfo) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlExternalInput connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        if (appInfo == null) {
            CLog.w(TAG, "controlExternalInput appInfo is null");
            return ControlReason.UNKNOWN;
        }

        Launcher launcher = connectableDevice.getCapability(Launcher.class);
        if (launcher == null) {
            CLog.w(TAG, "controlExternalInput launcher is null");
            return ControlReason.UNKNOWN;
        }

        launcher.launchAppWithInfo(appInfo, null);
        return ControlReason.SUCCESS;
    }

    /**
     * Sends digit keys with the model name as a prefix. For example, a supportModel of "JP" with
     * code 145 sends "JP_NUM_1". A null supportModel is concatenated as the text "null". Codes
     * outside the digit set return NOT_SUPPORTED_CONTROL without sending anything.
     */
    static ControlReason controlJpNumberKey(final ConnectableDevice connectableDevice, final ThingsFeature.KeyControl keyControlFeature, final String supportModel) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlJpNumberKey connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        if (keyControlFeature == null || keyControlFeature.getValue() == null) {
            CLog.w(TAG, "controlJpNumberKey invaild feature: " + keyControlFeature);
            return ControlReason.UNKNOWN;
        }

        com.connectsdk.service.capability.KeyControl keyControl = (com.connectsdk.service.capability.KeyControl) connectableDevice.getCapability(com.connectsdk.service
                .capability.KeyControl.class);
        if (keyControl == null) {
            CLog.w(TAG, "controlJpNumberKey keyControl is null");
            return ControlReason.UNKNOWN;
        }

        switch (keyControlFeature.getValue()) {
            case 144:
                keyControl.sendKeyCode(supportModel + "_NUM_0", null);
                break;
            case 145:
                keyControl.sendKeyCode(supportModel + "_NUM_1", null);
                break;
            case 146:
                keyControl.sendKeyCode(supportModel + "_NUM_2", null);
                break;
            case 147:
                keyControl.sendKeyCode(supportModel + "_NUM_3", null);
                break;
            case 148:
                keyControl.sendKeyCode(supportModel + "_NUM_4", null);
                break;
            case 149:
                keyControl.sendKeyCode(supportModel + "_NUM_5", null);
                break;
            case 150:
                keyControl.sendKeyCode(supportModel + "_NUM_6", null);
                break;
            case 151:
                keyControl.sendKeyCode(supportModel + "_NUM_7", null);
                break;
            case 152:
                keyControl.sendKeyCode(supportModel + "_NUM_8", null);
                break;
            case 153:
                keyControl.sendKeyCode(supportModel + "_NUM_9", null);
                break;
            case 2100154:
                keyControl.sendKeyCode(supportModel + "_NUM_10", null);
                break;
            case 2100155:
                keyControl.sendKeyCode(supportModel + "_NUM_11", null);
                break;
            case 2100156:
                keyControl.sendKeyCode(supportModel + "_NUM_12", null);
                break;
            default:
                CLog.w(TAG, "controlKey not supported key: " + keyControlFeature.getValue());
                return ControlReason.NOT_SUPPORTED_CONTROL;
        }

        return ControlReason.SUCCESS;
    }

    /**
     * Routes a key code to the first handler whose set contains it, in this order: key events,
     * media, app launch, text input. A code added to two sets is therefore handled only by the
     * earlier one. keyControlFeature and its value must be non-null, since the value is logged and
     * unboxed to int before any check.
     */
    static ControlReason controlKey(final ConnectableDevice connectableDevice, final ThingsFeature.KeyControl keyControlFeature) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "controlKey key: " + keyControlFeature.getValue());
        }

        if (isKeyControlEvent(keyControlFeature.getValue())) {
            return controlKeyEvent(connectableDevice, keyControlFeature);
        } else if (isMediaControlEvent(keyControlFeature.getValue())) {
            return controlMedia(connectableDevice, keyControlFeature);
        } else if (isLaunchAppEvent(keyControlFeature.getValue())) {
            return controlLaunchAppEvent(connectableDevice, keyControlFeature);
        } else if (isTextInputControlEvent(keyControlFeature.getValue())) {
            return controlTextInputEvent(connectableDevice, keyControlFeature);
        }

        CLog.w(TAG, "controlKey not supported key: " + keyControlFeature.getValue());
        return ControlReason.NOT_SUPPORTED_CONTROL;
    }

    /**
     * Maps one key code to a Connect SDK key call. Some codes share a target, such as the two
     * QMENU codes and the two DASH codes. Called only from controlKey after isKeyControlEvent has
     * accepted the code.
     */
    private static ControlReason controlKeyEvent(final ConnectableDevice connectableDevice, final ThingsFeature.KeyControl keyControlFeature) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlKeyEvent connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        com.connectsdk.service.capability.KeyControl keyControl = (com.connectsdk.service.capability.KeyControl) connectableDevice.getCapability(com.connectsdk.service
                .capability.KeyControl.class);
        if (keyControl == null) {
            CLog.w(TAG, "controlKeyEvent keyControl is null");
            return ControlReason.UNKNOWN;
        }

        switch (keyControlFeature.getValue()) {
            // Android UX KeyPad Control
            case 176:
                keyControl.sendKeyCode("QMENU", null);
                break;

            case 82:
                keyControl.sendKeyCode("QMENU", null);
                break;

            case 3:
                keyControl.home(null);
                break;

            case 87:
                keyControl.sendKeyCode("GOTONEXT", null);
                break;

            case 88:
                keyControl.sendKeyCode("GOTOPREV", null);
                break;

            case 165:
                keyControl.sendKeyCode("INFO", null);
                break;

            case 19:
                keyControl.up(null);
                break;

            case 20:
                keyControl.down(null);
                break;

            case 21:
                keyControl.left(null);
                break;

            case 22:
                keyControl.right(null);
                break;

            case 23:
                keyControl.ok(null);
                break;

            case 4:
                keyControl.back(null);
                break;

            // LG webOS KeyPad Control
            case 2100001:
                keyControl.sendKeyCode("3DIGIT_INPUT", null);
                break;

            case 2100002:
                keyControl.sendKeyCode("TER", null);
                break;

            case 2100003:
                keyControl.sendKeyCode("BS", null);
                break;

            case 2100004:
                keyControl.sendKeyCode("CS1", null);
                break;

            case 2100005:
                keyControl.sendKeyCode("CS2", null);
                break;

            case 2100006:
                keyControl.sendKeyCode("4K_BS", null);
                break;

            case 2100007:
                keyControl.sendKeyCode("4K_CS", null);
                break;

            case 2100008:
                keyControl.sendKeyCode("BML_DATA", null);
                break;

            case 1100010:
                keyControl.sendKeyCode("POWER", null);
                break;

            case 156:
                keyControl.sendKeyCode(KeyControl.KeyCode.DASH, null);
                break;

            case 160:
                keyControl.sendKeyCode(KeyControl.KeyCode.ENTER, null);
                break;

            case 183:
                keyControl.sendKeyCode("RED", null);
                break;

            case 184:
                keyControl.sendKeyCode("GREEN", null);
                break;

            case 185:
                keyControl.sendKeyCode("YELLOW", null);
                break;

            case 186:
                keyControl.sendKeyCode("BLUE", null);
                break;

            case 1100008:
                keyControl.sendKeyCode("SCREEN_REMOTE", null);
                break;

            case 1100009:
                keyControl.sendKeyCode("UPDOWN", null);
                break;

            case 1100007:
                keyControl.sendKeyCode(KeyControl.KeyCode.DASH, null);
                break;

            case 178:
                keyControl.sendKeyCode("TV_VIDEO", null);
                break;

            case 170:
                keyControl.sendKeyCode("EXIT", null);
                break;

            case 144:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_0, null);
                break;

            case 145:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_1, null);
                break;

            case 146:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_2, null);
                break;

            case 147:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_3, null);
                break;

            case 148:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_4, null);
                break;

            case 149:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_5, null);
                break;

            case 150:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_6, null);
                break;

            case 151:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_7, null);
                break;

            case 152:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_8, null);
                break;

            case 153:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_9, null);
                break;

            // Unlike the other digit cases, these key names carry no model prefix.
            // controlJpNumberKey sends the prefixed form of the same codes.
            case 2100154:
                keyControl.sendKeyCode("_NUM_10", null);
                break;

            case 2100155:
                keyControl.sendKeyCode("_NUM_11", null);
                break;

            case 2100156:
                keyControl.sendKeyCode("_NUM_12", null);
                break;

            default:
                CLog.w(TAG, "controlKey not supported key: " + keyControlFeature.getValue());
                return ControlReason.NOT_SUPPORTED_CONTROL;
        }

        return ControlReason.SUCCESS;
    }

    static ControlReason controlLaunchApp(final ConnectableDevice connectableDevice, final AppInfo appInfo) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlLaunchApp connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        if (appInfo == null) {
            CLog.w(TAG, "controlLaunchApp appInfo is null");
            return ControlReason.UNKNOWN;
        }

        Launcher launcher = connectableDevice.getCapability(Launcher.class);
        if (launcher == null) {
            CLog.w(TAG, "controlLaunchApp launcher is null");
            return ControlReason.UNKNOWN;
        }

        launcher.launchAppWithInfo(appInfo, null);
        return ControlReason.SUCCESS;
    }

    private static ControlReason controlLaunchAppEvent(final ConnectableDevice connectableDevice, final ThingsFeature.KeyControl keyControlFeature) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlLaunchAppEvent connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "controlLaunchAppEvent keyControlFeature: " + keyControlFeature.getValue());
        }

        switch (keyControlFeature.getValue()) {
            // Android UX KeyPad Control (search)
            case 84:
                // The search key is turned into an empty TextSearch. controlTextInput then only
                // wakes the screen and returns before launching anything. Its result is ignored,
                // so this key always reports SUCCESS once the device is non-null.
                final TextSearch textSearchFeature = new TextSearch(true, "", 0);
                controlTextInput(connectableDevice, textSearchFeature);
                break;

            default:
                CLog.w(TAG, "controlKey not supported key: " + keyControlFeature.getValue());
                return ControlReason.NOT_SUPPORTED_CONTROL;
        }

        return ControlReason.SUCCESS;
    }

    /**
     * Only the toggle, fast-forward and rewind codes are dispatched here by controlKey.
     */
    private static ControlReason controlMedia(final ConnectableDevice connectableDevice, final ThingsFeature.KeyControl keyControlFeature) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlMedia connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        MediaControl mediaControl = (MediaControl) connectableDevice.getCapability(MediaControl.class);
        if (mediaControl == null) {
            CLog.w(TAG, "controlMedia mediaControl is null");
            return ControlReason.UNKNOWN;
        }

        switch (keyControlFeature.getValue()) {
            // Android UX KeyPad Control
            case 126:
                mediaControl.play(null);
                break;

            case 127:
                mediaControl.pause(null);
                break;

            case 85:
                // alternates between pause and play on each press
                if (sBinaryChoose) {
                    mediaControl.pause(null);
                    sBinaryChoose = false;
                } else {
                    mediaControl.play(null);
                    sBinaryChoose = true;
                }
                break;

            case 90:
                mediaControl.fastForward(null);
                break;

            case 89:
                mediaControl.rewind(null);
                break;

            default:
                CLog.w(TAG, "controlKey not supported key: " + keyControlFeature.getValue());
                return ControlReason.NOT_SUPPORTED_CONTROL;
        }

        return ControlReason.SUCCESS;
    }

    /**
     * Sends both move and scroll from one value. Each part is sent only when at least one of its
     * axes is non-zero. mouseControl must be non-null.
     */
    static ControlReason controlMouse(final ConnectableDevice connectableDevice, final ThingsFeature.MouseControl mouseControl, final ThingsFeature.MouseControl prevMouseControlFeature) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlMouse connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        // The mouse channel is set up before the capability is looked up. If setup fails, the call
        // returns UNKNOWN and nothing is sent.
        if (!ConnectMouseManager.getInstance().establishMouseConnection(connectableDevice)) {
            CLog.w(TAG, "controlMouse mouse connect fail");
            return ControlReason.UNKNOWN;
        }

        MouseControlValue mouseControlValue = mouseControl.getValue();
        if (mouseControlValue == null) {
            CLog.w(TAG, "controlMouse mouseControlValue is null");
            return ControlReason.UNKNOWN;
        }

        com.connectsdk.service.capability.MouseControl connectSdkMouseControl = (com.connectsdk.service.capability.MouseControl) connectableDevice.getCapability
                (com.connectsdk.service.capability.MouseControl.class);
        if (connectSdkMouseControl == null) {
            CLog.w(TAG, "controlMouse mouseControl is null");
            return ControlReason.UNKNOWN;
        }

        double moveX = mouseControlValue.getMoveX();
        double moveY = mouseControlValue.getMoveY();

        double scrollX = mouseControlValue.getScrollX();
        double scrollY = mouseControlValue.getScrollY();

        // Double.compare treats -0.0 and NaN as different from 0, so those values still send a
        // move. Only an exact 0.0 pair is skipped.
        if (Double.compare(moveX, 0) != 0 || Double.compare(moveY, 0) != 0) {
            connectSdkMouseControl.move(moveX, moveY);
        }

        if (Double.compare(scrollX, 0) != 0 || Double.compare(scrollY, 0) != 0) {
            connectSdkMouseControl.scroll(scrollX, scrollY);
        }

        return ControlReason.SUCCESS;
    }

    /**
     * Sends a single click once the mouse channel is up.
     */
    static ControlReason controlMouseClick(final ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlMouseClick connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        if (!ConnectMouseManager.getInstance().establishMouseConnection(connectableDevice)) {
            CLog.w(TAG, "controlMouseClick mouse connect fail");
            return ControlReason.UNKNOWN;
        }

        com.connectsdk.service.capability.MouseControl mouseControl = (com.connectsdk.service.capability.MouseControl) connectableDevice.getCapability
                (com.connectsdk.service.capability.MouseControl.class);
        if (mouseControl == null) {
            CLog.w(TAG, "controlMouseClick mouseControl is null");
            return ControlReason.UNKNOWN;
        }

        mouseControl.click();
        return ControlReason.SUCCESS;
    }

    /**
     * Sends only the move part of the value. mouseControl must be non-null, because its value is
     * read without a check.
     */
    static ControlReason controlMouseMove(final ConnectableDevice connectableDevice, final ThingsFeature.MouseControl mouseControl) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlMouseMove connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        if (!ConnectMouseManager.getInstance().establishMouseConnection(connectableDevice)) {
            CLog.w(TAG, "controlMouseMove mouse connect fail");
            return ControlReason.UNKNOWN;
        }

        MouseControlValue mouseControlValue = mouseControl.getValue();
        if (mouseControlValue == null) {
            CLog.w(TAG, "controlMouseMove mouseControlValue is null");
            return ControlReason.UNKNOWN;
        }

        com.connectsdk.service.capability.MouseControl connectSdkMouseControl = (com.connectsdk.service.capability.MouseControl) connectableDevice.getCapability
                (com.connectsdk.service.capability.MouseControl.class);
        if (connectSdkMouseControl == null) {
            CLog.w(TAG, "controlMouseMove mouseControl is null");
            return ControlReason.UNKNOWN;
        }

        double moveX = mouseControlValue.getMoveX();
        double moveY = mouseControlValue.getMoveY();

        if (Double.compare(moveX, 0) != 0 || Double.compare(moveY, 0) != 0) {
            connectSdkMouseControl.move(moveX, moveY);
        }

        return ControlReason.SUCCESS;
    }

    /**
     * Sends only the scroll part of the value. mouseControl must be non-null.
     */
    static ControlReason controlMouseScroll(final ConnectableDevice connectableDevice, final ThingsFeature.MouseControl mouseControl) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlMouseScroll connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        if (!ConnectMouseManager.getInstance().establishMouseConnection(connectableDevice)) {
            CLog.w(TAG, "controlMouseScroll mouse connect fail");
            return ControlReason.UNKNOWN;
        }

        MouseControlValue mouseControlValue = mouseControl.getValue();
        if (mouseControlValue == null) {
            CLog.w(TAG, "controlMouseScroll mouseControlValue is null");
            return ControlReason.UNKNOWN;
        }

        com.connectsdk.service.capability.MouseControl connectSdkMouseControl = (com.connectsdk.service.capability.MouseControl) connectableDevice.getCapability
                (com.connectsdk.service.capability.MouseControl.class);

        if (connectSdkMouseControl == null) {
            CLog.w(TAG, "controlMouseScroll mouseControl is null");
            return ControlReason.UNKNOWN;
        }

        double scrollX = mouseControlValue.getScrollX();
        double scrollY = mouseControlValue.getScrollY();

        if (Double.compare(scrollX, 0) != 0 || Double.compare(scrollY, 0) != 0) {
            connectSdkMouseControl.scroll(scrollX, scrollY);
        }

        return ControlReason.SUCCESS;
    }

    static ControlReason controlMute(final ConnectableDevice connectableDevice, final Mute muteFeature) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlMute connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        VolumeControl volumeControl = connectableDevice.getCapability(VolumeControl.class);
        if (volumeControl == null) {
            CLog.w(TAG, "controlMute volumeControl is null");
            return ControlReason.UNKNOWN;
        }

        // Mute is enabled only when the value equals PowerValue.ON. Any other value, including
        // null, unmutes. muteFeature itself must be non-null.
        volumeControl.setMute(PowerValue.ON.equals(muteFeature.getValue()), null);
        return ControlReason.SUCCESS;
    }

    /**
     * Same as controlLaunchApp, but forwards params to the launched app unchanged.
     */
    static ControlReason controlOpenLaunch(final ConnectableDevice connectableDevice, final AppInfo appInfo, final Object params) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlOpenLaunch connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        if (appInfo == null) {
            CLog.w(TAG, "controlOpenLaunch appInfo is null");
            return ControlReason.UNKNOWN;
        }

        Launcher launcher = connectableDevice.getCapability(Launcher.class);
        if (launcher == null) {
            CLog.w(TAG, "controlOpenLaunch launcher is null");
            return ControlReason.UNKNOWN;
        }

        launcher.launchAppWithInfo(appInfo, params, null);
        return ControlReason.SUCCESS;
    }

    static ControlReason controlPower(final ConnectableDevice connectableDevice, final Power power) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlPower connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        PowerControl powerControl = (PowerControl) connectableDevice.getCapability(PowerControl.class);
        if (powerControl == null) {
            CLog.w(TAG, "controlPower powerControl is null");
            return ControlReason.UNKNOWN;
        }

        // Any value other than ON or OFF, including null, sends no command but still returns
        // SUCCESS.
        if (PowerValue.ON.equals(power.getValue())) {
            powerControl.powerOn(null);
        } else if (PowerValue.OFF.equals(power.getValue())) {
            powerControl.powerOff(null);
        }
        return ControlReason.SUCCESS;
    }

    /**
     * Opens the TV's voice/search app with the given text after waking the screen.
     * textSearchFeature must be non-null, because its value is read before any null check on it.
     */
    static ControlReason controlTextInput(final ConnectableDevice connectableDevice, final TextSearch textSearchFeature) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlTextInput connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        if (textSearchFeature.getValue() == null) {
            CLog.w(TAG, "controlTextInput value is null");
            return ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "controlTextInput searchFeature: " + textSearchFeature.getValue());
        }

        WebOSTVService webOsTvService = null;
        // Only the service registered under the name "webOS TV" can carry the raw SSAP request.
        // Devices reached through any other service get UNKNOWN here.
        final DeviceService service = connectableDevice.getServiceByName("webOS TV");
        if (service != null && service instanceof WebOSTVService) {
            webOsTvService = (WebOSTVService) service;
        }

        if (webOsTvService == null) {
            CLog.w(TAG, "controlTextInput webOsTvService is null");
            return ControlReason.UNKNOWN;
        }

        // The screen is woken before the search app is launched. The result of that call is
        // ignored, so a failed wake does not stop the launch.
        controlTurnOnScreen(connectableDevice);

        // An empty search text only wakes the screen and reports SUCCESS. No voice app launch
        // request is ever built for empty text, which is how the search key in
        // controlLaunchAppEvent gets a screen wake only.
        if ("".equals(textSearchFeature.getValue())) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "controlTextInput not lunch TV universal search");
            }
            return ControlReason.SUCCESS;

        }

        // The launch payload nests three levels: the app id, the launch parameters (activate type
        // and launch mode), and the entities holding the search text.
        JSONObject params = new JSONObject();
        try {
            params.put("id", "com.webos.app.voice");
            JSONObject paramsParams = new JSONObject();
            paramsParams.put("activateType", "tms");

            if ("".equals(textSearchFeature.getValue())) {
                paramsParams.put("launchMode", "none");
            } else {
                paramsParams.put("launchMode", "runtext");
            }

            JSONObject entitiesParams = new JSONObject();
            entitiesParams.put("text", textSearchFeature.getValue());

            paramsParams.put("params", entitiesParams);

            params.put("params", paramsParams);
            params.put("checkUpdateOnLaunch", true);

        } catch (JSONException e) {
            CLog.e(TAG, e.getMessage());
        }

        // Both callbacks only log, so the caller gets SUCCESS as soon as the request is queued,
        // not once the TV accepts it.
        webOsTvService.requestSSG("ssap://com.webos.applicationManager/launch", params, new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                if (CLog.sIsEnabled) {
                    CLog.full(TAG, "launch onError: " + error);
                }
            }

            @Override
            public void onSuccess(Object response) {
                if (CLog.sIsEnabled) {
                    CLog.full(TAG, "launch onSuccess: " + response);
                }
            }
        });
        return ControlReason.SUCCESS;
    }

    /**
     * Enter and delete are sent to the TV's current text input field.
     */
    private static ControlReason controlTextInputEvent(final ConnectableDevice connectableDevice, final ThingsFeature.KeyControl keyControlFeature) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlTextInputEvent connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        TextInputControl textInputControl = connectableDevice.getCapability(TextInputControl.class);
        if (textInputControl == null) {
            CLog.w(TAG, "controlTextInputEvent textInputControl is null");
            return ControlReason.UNKNOWN;
        }

        switch (keyControlFeature.getValue()) {
            case 66:
                textInputControl.sendEnter();
                break;

            case 67:
                textInputControl.sendDelete();
                break;

            default:
                CLog.w(TAG, "controlTextInputEvent not supported key: " + keyControlFeature.getValue());
                return ControlReason.NOT_SUPPORTED_CONTROL;
        }

        return ControlReason.SUCCESS;
    }

    /**
     * Fire-and-forget screen wake over the webOS service, with no payload and no listener. SUCCESS
     * means the request was issued, not that the screen turned on.
     */
    static ControlReason controlTurnOnScreen(final ConnectableDevice connectableDevice) {

        if (connectableDevice == null) {
            CLog.w(TAG, "controlTurnOnScreen connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        WebOSTVService webOsTvService = null;
        final DeviceService service = connectableDevice.getServiceByName("webOS TV");
        if (service != null && service instanceof WebOSTVService) {
            webOsTvService = (WebOSTVService) service;
        }

        if (webOsTvService == null) {
            CLog.w(TAG, "controlTurnOnScreen webOSTVService is null");
            return ControlReason.UNKNOWN;
        }

        webOsTvService.requestSSG("ssap://com.webos.service.tvpower/power/turnOnScreen", null, null);
        return ControlReason.SUCCESS;
    }

    static ControlReason controlVolume(final ConnectableDevice connectableDevice, final Volume volumeFeature) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlVolume connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        VolumeControl volumeControl = connectableDevice.getCapability(VolumeControl.class);

        if (volumeControl == null) {
            CLog.w(TAG, "controlVolume volumeControl is null");
            return ControlReason.UNKNOWN;
        }

        // The feature's value is a 0 to 100 percentage and Connect SDK takes a 0.0 to 1.0
        // fraction. For example, 35 becomes 0.35f. Nothing clamps it, so anything outside 0 to 100
        // is passed through as it is.
        volumeControl.setVolume(volumeFeature.getValue().getValue() / 100.0F, null);
        return ControlReason.SUCCESS;
    }

    static ControlReason controlVolumeDown(final ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlVolumeDown connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        // The screen is woken before the volume step. The result is ignored and the step is sent
        // even if the wake fails.
        controlTurnOnScreen(connectableDevice);

        VolumeControl volumeControl = connectableDevice.getCapability(VolumeControl.class);

        if (volumeControl == null) {
            CLog.w(TAG, "controlVolumeDown volumeControl is null");
            return ControlReason.UNKNOWN;
        }

        volumeControl.volumeDown(null);
        return ControlReason.SUCCESS;
    }

    static ControlReason controlVolumeUp(final ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlVolumeUp connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        // Same order as controlVolumeDown: wake the screen first, then step the volume.
        controlTurnOnScreen(connectableDevice);

        VolumeControl volumeControl = connectableDevice.getCapability(VolumeControl.class);

        if (volumeControl == null) {
            CLog.w(TAG, "controlVolumeUp volumeControl is null");
            return ControlReason.UNKNOWN;
        }

        volumeControl.volumeUp(null);
        return ControlReason.SUCCESS;
    }

    /**
     * True only for the mode key codes, which are a subset of the key event codes. A null feature
     * or value is logged and treated as not a mode key.
     */
    static boolean isModeKey(final ThingsFeature.KeyControl keyControlFeature) {
        if (keyControlFeature == null || keyControlFeature.getValue() == null) {
            CLog.w(TAG, "isModeKey invaild keyControlFeature: " + keyControlFeature);
            return false;
        }

        switch (keyControlFeature.getValue()) {
            case 2100002:
            case 2100003:
            case 2100004:
            case 2100005:
            case 2100006:
            case 2100007:
                return true;

            default:
                return false;
        }
    }

    /**
     * True for the ten digit codes plus the three extra number codes, which are the same set
     * controlJpNumberKey accepts.
     */
    static boolean isNumberKey(final ThingsFeature.KeyControl keyControlFeature) {
        if (keyControlFeature == null || keyControlFeature.getValue() == null) {
            CLog.w(TAG, "isNumberKey invaild keyControlFeature: " + keyControlFeature);
            return false;
        }

        switch (keyControlFeature.getValue()) {
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 151:
            case 152:
            case 153:
            case 2100154:
            case 2100155:
            case 2100156:
                return true;

            default:
                return false;
        }
    }

    static ControlReason showToast(final ConnectableDevice connectableDevice, final String message, final String iconData, final String iconExtension) {
        if (connectableDevice == null) {
            CLog.w(TAG, "showToast connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        ToastControl toastControl = connectableDevice.getCapability(ToastControl.class);
        if (toastControl == null) {
            CLog.w(TAG, "showToast toastControl is null");
            return ControlReason.UNKNOWN;
        }

        // The icon is attached only when both the data and the extension are present. If either is
        // null, a text-only toast is shown.
        if (iconData == null || iconExtension == null) {
            toastControl.showToast(message, null);
        } else {
            toastControl.showToast(message, iconData, iconExtension, null);
        }
        return ControlReason.SUCCESS;
    }

    /**
     * Sends raw text to the focused input field. The text is passed on unchanged, and a null text
     * is not checked here.
     */
    static ControlReason controlTextInput(final ConnectableDevice connectableDevice, final String text) {
        if (connectableDevice == null) {
            CLog.w(TAG, "controlTextInput connectableDevice is null");
            return ControlReason.DEVICE_NOT_FOUND;
        }

        TextInputControl textInputControl = connectableDevice.getCapability(TextInputControl.class);
        if (textInputControl == null) {
            CLog.w(TAG, "controlTextInput textInputControl is null");
            return ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "controlTextInput text: " + text);
        }

        textInputControl.sendText(text);
        return ControlReason.SUCCESS;
    }

    /**
     * This set must match the cases in controlKeyEvent exactly. A code listed here but missing
     * there returns NOT_SUPPORTED_CONTROL from controlKeyEvent, and a case there that is missing
     * here is never reached.
     */
    private static boolean isKeyControlEvent(final int key) {

        switch (key) {
            // Android UX KeyPad Control
            case 176:
            case 82:
            case 3:
            case 87:
            case 88:
            case 165:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 4:

                // LG webOS KeyPad Control
            case 2100001:
            case 2100002:
            case 2100003:
            case 2100004:
            case 2100005:
            case 2100006:
            case 2100007:
            case 2100008:
            case 1100010:
            case 156:
            case 160:
            case 183:
            case 184:
            case 185:
            case 186:
            case 1100008:
            case 1100009:
            case 1100007:
            case 178:
            case 170:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 151:
            case 152:
            case 153:
            case 2100154:
            case 2100155:
            case 2100156:
                return true;

            default:
                return false;
        }
    }

    /**
     * Must match the cases in controlLaunchAppEvent.
     */
    private static boolean isLaunchAppEvent(final int key) {
        switch (key) {
            // Android UX KeyPad Control (search)
            case 84:
                return true;

            default:
                return false;
        }
    }

    /**
     * Decides which codes reach controlMedia. Only codes listed here are dispatched there from
     * controlKey.
     */
    private static boolean isMediaControlEvent(final int key) {
        switch (key) {
            case 85:
            case 90:
            case 89:
                return true;

            default:
                return false;
        }
    }

    /**
     * Must match the cases in controlTextInputEvent, or the code will be reported as not
     * supported.
     */
    private static boolean isTextInputControlEvent(final int key) {
        switch (key) {
            // Android UX KeyPad Control
            case 66:
            case 67:
                return true;

            default:
                return false;
        }
    }
}
