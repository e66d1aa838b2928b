package com.connectsdk.service;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.ToastControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.command.URLServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.WebAppSession;
import com.connectsdk.standin.StandInTv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class WebOSTVService extends DeviceService implements KeyControl, VolumeControl, TVControl, Launcher,
        MouseControl, TextInputControl, PowerControl, MediaControl, ToastControl, ExternalInputControl {
    public static final String ID = "webOS TV";

    public interface SystemInfoListener extends ResponseListener<JSONObject> { }
    public interface LaunchPointsListener extends ResponseListener<JSONArray> { }

    private final ConnectableDevice mDevice;
    private final StandInTv mTv;

    public WebOSTVService(ConnectableDevice device, StandInTv tv) {
        mDevice = device;
        mTv = tv;
    }

    @Override
    public ServiceConfig getServiceConfig() {
        return new ServiceConfig(mTv.id);
    }

    @Override
    public ServiceDescription getServiceDescription() {
        return new ServiceDescription(mTv.id);
    }

    /** Sends a command to the TV: false (and the listener's onError) when the TV can't take it. */
    private boolean send(String command, ResponseListener<?> listener) {
        if (!mDevice.isConnected() || !mTv.power && !command.equals("power:on")) {
            if (listener != null) {
                StandInTv.run(() -> listener.onError(new ServiceCommandError(0, "not connected: " + command, null)));
            }
            return false;
        }
        mTv.received(command);
        return true;
    }

    private void done(String command, ResponseListener<Object> listener) {
        if (send(command, listener)) StandInTv.answer(listener, okay());
    }

    private static JSONObject okay() {
        JSONObject json = new JSONObject();
        try {
            json.put("returnValue", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override public void up(ResponseListener<Object> listener) { done("key:UP", listener); }
    @Override public void down(ResponseListener<Object> listener) { done("key:DOWN", listener); }
    @Override public void left(ResponseListener<Object> listener) { done("key:LEFT", listener); }
    @Override public void right(ResponseListener<Object> listener) { done("key:RIGHT", listener); }
    @Override public void ok(ResponseListener<Object> listener) { done("key:ENTER", listener); }
    @Override public void back(ResponseListener<Object> listener) { done("key:BACK", listener); }
    @Override public void home(ResponseListener<Object> listener) { done("key:HOME", listener); }
    @Override public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) { done("key:" + keyCode, listener); }
    @Override public void sendKeyCode(String keyName, ResponseListener<Object> listener) { done("key:" + keyName, listener); }

    @Override
    public void volumeUp(ResponseListener<Object> listener) {
        if (send("volume:up", listener)) {
            mTv.setVolume(mTv.getVolume() + 1);
            StandInTv.answer(listener, okay());
        }
    }

    @Override
    public void volumeDown(ResponseListener<Object> listener) {
        if (send("volume:down", listener)) {
            mTv.setVolume(mTv.getVolume() - 1);
            StandInTv.answer(listener, okay());
        }
    }

    @Override
    public void setVolume(float volume, ResponseListener<Object> listener) {
        int level = Math.round(volume * 100);
        if (send("volume:" + level, listener)) {
            mTv.setVolume(level);
            StandInTv.answer(listener, okay());
        }
    }

    @Override
    public void getVolume(VolumeListener listener) {
        if (send("get:volume", listener)) StandInTv.answer(listener, mTv.getVolume() / 100.0F);
    }

    @Override
    public void setMute(boolean isMute, ResponseListener<Object> listener) {
        if (send("mute:" + isMute, listener)) {
            mTv.setMute(isMute);
            StandInTv.answer(listener, okay());
        }
    }

    @Override
    public void getMute(MuteListener listener) {
        if (send("get:mute", listener)) StandInTv.answer(listener, mTv.isMute());
    }

    private <T> ServiceSubscription<T> subscribe(String what, List<ResponseListener<?>> listeners, ResponseListener<?> listener) {
        if (send("subscribe:" + what, listener)) listeners.add(listener);
        return new URLServiceSubscription<>(what, () -> listeners.remove(listener));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<ResponseListener<?>> any(List listeners) {
        return listeners;
    }

    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        ServiceSubscription<VolumeListener> subscription = subscribe("volume", any(mTv.volumeListeners), listener);
        StandInTv.answer(listener, mTv.getVolume() / 100.0F);
        return subscription;
    }

    @Override
    public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
        ServiceSubscription<MuteListener> subscription = subscribe("mute", any(mTv.muteListeners), listener);
        StandInTv.answer(listener, mTv.isMute());
        return subscription;
    }

    @Override
    public void channelUp(ResponseListener<Object> listener) {
        if (send("channel:up", listener)) {
            mTv.setChannelIndex(mTv.channelIndex + 1);
            StandInTv.answer(listener, okay());
        }
    }

    @Override
    public void channelDown(ResponseListener<Object> listener) {
        if (send("channel:down", listener)) {
            mTv.setChannelIndex(mTv.channelIndex - 1);
            StandInTv.answer(listener, okay());
        }
    }

    @Override
    public void setChannel(ChannelInfo channelInfo, ResponseListener<Object> listener) {
        if (!send("channel:" + channelInfo.getId(), listener)) return;
        for (int i = 0; i < mTv.channels.size(); i++) {
            ChannelInfo channel = mTv.channels.get(i);
            if (channel.getId().equals(channelInfo.getId()) || channel.getNumber().equals(channelInfo.getNumber())) {
                mTv.setChannelIndex(i);
                StandInTv.answer(listener, okay());
                return;
            }
        }
        if (listener != null) StandInTv.run(() -> listener.onError(new ServiceCommandError(0, "no such channel", null)));
    }

    @Override
    public void getCurrentChannel(ChannelListener listener) {
        if (send("get:channel", listener)) StandInTv.answer(listener, mTv.getCurrentChannel());
    }

    @Override
    public ServiceSubscription<ChannelListener> subscribeCurrentChannel(ChannelListener listener) {
        ServiceSubscription<ChannelListener> subscription = subscribe("channel", any(mTv.channelListeners), listener);
        StandInTv.answer(listener, mTv.getCurrentChannel());
        return subscription;
    }

    @Override
    public void getChannelList(JSONObject params, ChannelListListener listener) {
        if (send("get:channels", listener)) StandInTv.answer(listener, new ArrayList<>(mTv.channels));
    }

    @Override
    public void getAppList(AppListListener listener) {
        if (send("get:apps", listener)) StandInTv.answer(listener, new ArrayList<>(mTv.apps));
    }

    @Override
    public void getRunningApp(AppInfoListener listener) {
        if (send("get:running-app", listener)) StandInTv.answer(listener, new AppInfo(mTv.getRunningAppId()));
    }

    @Override
    public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
        return subscribe("running-app", any(mTv.appListeners), listener);
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, ResponseListener<Object> listener) {
        launchAppWithInfo(appInfo, null, listener);
    }

    /**
     * Ignores params, where the SDK sends them with the launch request.
     */
    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, ResponseListener<Object> listener) {
        if (send("launch:" + appInfo.getId(), listener)) {
            mTv.setRunningApp(appInfo.getId());
            StandInTv.answer(listener, okay());
        }
    }

    @Override public void connectMouse(ResponseListener<Object> listener) { done("mouse:connect", listener); }
    @Override public void disconnectMouse() { send("mouse:disconnect", null); }
    @Override public void click() { send("mouse:click", null); }
    @Override public void move(double dx, double dy) { send("mouse:move:" + dx + "," + dy, null); }
    @Override public void scroll(double dx, double dy) { send("mouse:scroll:" + dx + "," + dy, null); }

    @Override
    public ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener) {
        ServiceSubscription<TextInputStatusListener> subscription = subscribe("text-input", new ArrayList<>(), listener);
        StandInTv.answer(listener, new TextInputStatusInfo(false, okay()));
        return subscription;
    }

    @Override public void sendText(String text) { send("text:" + text, null); }
    @Override public void sendEnter() { send("text:ENTER", null); }
    @Override public void sendDelete() { send("text:DELETE", null); }

    @Override
    public void powerOff(ResponseListener<Object> listener) {
        if (send("power:off", listener)) {
            mTv.turnOff();
            StandInTv.answer(listener, okay());
            mDevice.disconnect();
        }
    }

    @Override
    public void powerOn(ResponseListener<Object> listener) {
        if (send("power:on", listener)) {
            mTv.power = true;
            StandInTv.answer(listener, okay());
        }
    }

    @Override public void play(ResponseListener<Object> listener) { done("media:play", listener); }
    @Override public void pause(ResponseListener<Object> listener) { done("media:pause", listener); }
    @Override public void rewind(ResponseListener<Object> listener) { done("media:rewind", listener); }
    @Override public void fastForward(ResponseListener<Object> listener) { done("media:fastForward", listener); }

    @Override public void showToast(String message, ResponseListener<Object> listener) { done("toast:" + message, listener); }

    /**
     * Ignores iconData and iconExtension and shows only the message, where the SDK sends the icon
     * with the toast.
     */
    @Override
    public void showToast(String message, String iconData, String iconExtension, ResponseListener<Object> listener) {
        done("toast:" + message, listener);
    }

    @Override
    public void getExternalInputList(ExternalInputListListener listener) {
        if (send("get:inputs", listener)) StandInTv.answer(listener, new ArrayList<ExternalInputInfo>(mTv.inputs));
    }

    /** A request to one of the TV's services (an ssap:// uri): the TV takes it and says so. */
    public void requestSSG(String uri, JSONObject payload, ResponseListener<Object> listener) {
        if (!send("ssg:" + uri, listener)) return;
        if (!mTv.magicLink && uri.endsWith(".nlpmanager/listDynamicCategory")) {
            // with Magic Link off the TV's NLP service is not there to answer
            StandInTv.run(() -> listener.onError(new ServiceCommandError(6007, "no such service", null)));
        } else {
            StandInTv.answer(listener, answerSsg(uri, payload));
        }
    }

    /**
     * What the TV's services answer: the device headers (with the terms its user accepted), whether it
     * is authenticated, its configuration, its id, the account it is handed (which it keeps), else success.
     */
    private JSONObject answerSsg(String uri, JSONObject payload) {
        try {
            if (uri.endsWith("/getHttpHeaderForServiceRequest")) {
                return okay().put("X-Device-Country", mTv.country).put("X-Device-Product", "webOSTV 4.5")
                        .put("X-Device-Platform", "W45H").put("X-Device-Model", mTv.modelName)
                        .put("X-Device-FCK", "1").put("X-Device-Brand", "LGE")
                        .put("X-Device-Eula", mTv.termsAccepted ? "generalTermsAllowed,additionalDataAllowed" : "");
            }
            if (uri.endsWith("/com.webos.service.sdx/getDeviceAuthenticationStatus")) {
                return okay().put("isDeviceAuthenticated", mTv.termsAccepted).put("provisioningCompleted", mTv.termsAccepted);
            }
            if (uri.endsWith("/com.webos.service.sdx/send")) {
                // the TV relays a request to its server: the country it is set to, whether Magic Link is on
                JSONObject server = new JSONObject().put("services", new JSONObject().put("country",
                        new JSONObject().put("ricCode", mTv.country))).put("magicLink", new JSONObject().put("switch", mTv.magicLink));
                return okay().put("serverResponse", new JSONObject().put("response", server.toString()));
            }
            if (uri.endsWith(".iotclient/getDeviceUuid")) {
                return okay().put("deviceUuid", mTv.id);
            }
            if (uri.endsWith(".iotclient/registerToken")) {
                mTv.account = payload;
                return okay();
            }
            if (uri.endsWith("/getConfigs")) {
                return okay().put("configs", new JSONObject(mTv.configs));
            }
            return okay();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public ServiceCommand<ResponseListener<Object>> subscribeSSG(String uri, JSONObject payload, ResponseListener<Object> listener) {
        ServiceSubscription<ResponseListener<Object>> subscription = subscribe("ssg:" + uri,
                any(uri.endsWith("/power/getPowerState") ? mTv.powerStateListeners : mTv.ssgListeners), listener);
        try {
            if (uri.endsWith("nlpmanager/tipsCategory") || uri.endsWith("nlpmanager/tips")) {
                answerMagicLink(uri.endsWith("/tips") ? payload.optString("domain") : null, listener);
            } else {
                StandInTv.answer(listener, answerSsg(uri, payload));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return (URLServiceSubscription<ResponseListener<Object>>) subscription;
    }

    /**
     * The TV's Magic Link service about what it plays: with no domain, which categories it knows of
     * (web: keywords, person: cast); with one, that category's items; each answer ends the session.
     */
    private void answerMagicLink(String domain, ResponseListener<Object> listener) throws JSONException {
        StandInTv.Programme programme = mTv.programme;
        if (programme == null) {
            StandInTv.run(() -> listener.onError(new ServiceCommandError(6300, "no information", null)));
            return;
        }
        JSONObject result = new JSONObject();
        if (domain == null) {
            JSONArray categories = new JSONArray();
            if (!programme.keywords.isEmpty()) categories.put(new JSONObject().put("type", "web"));
            if (!programme.cast.isEmpty()) categories.put(new JSONObject().put("type", "person"));
            result.put("tips_server_on", true).put("display_title", programme.title).put("category", categories);
        } else {
            boolean web = domain.equals("web");
            JSONArray items = new JSONArray();
            for (String[] item : web ? programme.keywords : programme.cast) {
                items.put(new JSONObject().put(web ? "text" : "name", item[0]).put("url", item[1]).put("site", item[2]));
            }
            result.put("UserUtterance", domain).put("ResponseData", new JSONArray().put(new JSONObject()
                    .put("ActionData", new JSONObject().put(web ? "web_list" : "person_list", items))));
        }
        StandInTv.answer(listener, new JSONObject().put("event", domain == null ? "tipsCategoryResult" : "tipsResult")
                .put("result", result));
        StandInTv.answer(listener, new JSONObject().put("event", "sessionEnd"));
    }

    public void unsubscribe(URLServiceSubscription<?> subscription) {
        if (subscription != null) subscription.unsubscribe();
    }

    public void getSystemInfo(SystemInfoListener listener) {
        if (!send("get:system-info", listener)) return;
        try {
            JSONObject info = okay().put("modelName", mTv.modelName).put("X-Device-Country", mTv.country)
                    .put("X-Device-Product", "webOSTV 4.5").put("X-Device-Platform", "W45H")
                    .put("X-Device-Model", mTv.modelName).put("X-Device-FCK", "1")
                    .put("receiverType", "dvb").put("programMode", false);
            StandInTv.answer(listener, info);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void getLaunchPoints(LaunchPointsListener listener) {
        if (!send("get:launch-points", listener)) return;
        JSONArray points = new JSONArray();
        try {
            for (AppInfo app : mTv.apps) points.put(new JSONObject().put("id", app.getId()).put("title", app.getName()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        StandInTv.answer(listener, points);
    }

    public void getBluetoothConfigs(ResponseListener<JSONObject> listener) {
        if (!send("get:bluetooth", listener)) return;
        try {
            StandInTv.answer(listener, okay().put("address", mTv.bluetoothMac));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void getConnectionInfo(ResponseListener<JSONObject> listener) {
        if (!send("get:connection-info", listener)) return;
        try {
            StandInTv.answer(listener, okay().put("ipAddress", mTv.ipAddress).put("macAddress", "02:00:00:00:00:02"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The webOS release the TV runs. */
    public String getDeviceOSReleaseVersion() {
        return "4.5.0";
    }

    public void joinApp(String webAppId, WebAppSession.LaunchListener listener) {
        if (send("join:" + webAppId, listener)) StandInTv.answer(listener, new WebAppSession(webAppId, this));
    }

    /** A web app session sends its message through the service. */
    public boolean sendToApp(String webAppId, Object message, ResponseListener<Object> listener) {
        if (!send("app-message:" + webAppId + ":" + message, listener)) return false;
        StandInTv.answer(listener, okay());
        return true;
    }
}
