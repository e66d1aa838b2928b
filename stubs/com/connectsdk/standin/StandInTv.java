package com.connectsdk.standin;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;

/**
 * Part of the Connect SDK stand-in: a TV on the network, the device that the SDK's discovery
 * finds and its WebOSTVService commands. It keeps the state a TV has (power, volume, mute,
 * channels, apps, inputs, the programme it plays, the terms its user accepted, its country, the account
 * registered on it), answers
 * each command by changing that state, tells the subscribers of a state when it changes, and asks for
 * its PIN code when a phone pairs.
 * Every command it gets is written to getReceived(). A TV is on the network between plugIn() and unplug().
 */
public class StandInTv {
    public static final List<StandInTv> NETWORK = new CopyOnWriteArrayList<>();

    /** Answers come on their own thread after a network's delay, as they come from a real TV. */
    private static final long LATENCY_MILLIS = 100;
    private static final ScheduledExecutorService ANSWERS = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StandInTv");
        thread.setDaemon(true);
        return thread;
    });

    public final String id, name, modelName, ipAddress, bluetoothMac, pinCode;
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private final Set<String> mClientKeys = new CopyOnWriteArraySet<>();
    public final List<ChannelInfo> channels = new ArrayList<>();
    public final List<AppInfo> apps = new ArrayList<>();
    public final List<ExternalInputInfo> inputs = new ArrayList<>();
    public boolean power = true, mute;
    public int volume = 10, channelIndex;
    public String runningAppId = "com.webos.app.livetv";
    public final List<ResponseListener<Float>> volumeListeners = new CopyOnWriteArrayList<>();
    public final List<ResponseListener<Boolean>> muteListeners = new CopyOnWriteArrayList<>();
    public final List<ResponseListener<ChannelInfo>> channelListeners = new CopyOnWriteArrayList<>();
    public final List<ResponseListener<AppInfo>> appListeners = new CopyOnWriteArrayList<>();
    public final List<ResponseListener<Object>> ssgListeners = new CopyOnWriteArrayList<>();
    public final List<ResponseListener<Object>> powerStateListeners = new CopyOnWriteArrayList<>();
    /** Whether the TV's user accepted its terms (so the TV is authenticated with its server), its country and whether its Magic Link is on. */
    public volatile boolean termsAccepted;
    public volatile String country = "US";
    public volatile boolean magicLink = true;
    /** The account an account sync registered on it (userId, uid, cntryCode, accountType, ...); null: none. */
    public volatile JSONObject account;
    /** What the TV is playing, which its Magic Link service tells about; null: nothing it knows. */
    public volatile Programme programme;
    /** Its configuration as getConfigs answers it, e.g. "system.supportOnlineEPG": true (a run sets it). */
    public final java.util.Map<String, Object> configs = new java.util.concurrent.ConcurrentHashMap<>();

    /** A programme: its title, and its keywords and cast as {text or name, url, site}. */
    public static class Programme {
        public final String title;
        public final List<String[]> keywords = new ArrayList<>(), cast = new ArrayList<>();

        public Programme(String title) {
            this.title = title;
        }
    }

    public StandInTv(String id, String name, String pinCode) {
        this.id = id;
        this.name = name;
        this.pinCode = pinCode;
        modelName = "OLED55C9";
        ipAddress = "127.0.0.1";
        bluetoothMac = "02:00:00:00:00:01";
        String[][] channelData = {{"1-1", "7", "News"}, {"1-2", "9", "Sports"}, {"1-3", "11", "Movies"}};
        for (String[] data : channelData) {
            ChannelInfo channel = new ChannelInfo();
            channel.setId(data[0]);
            channel.setNumber(data[1]);
            channel.setName(data[2]);
            channel.setRawData(json("channelId", data[0], "channelNumber", data[1], "channelName", data[2],
                    "channelModeId", 0, "channelMode", "Terrestrial", "channelLogoServerUrl", "", "Invisible", false,
                    "skipped", false, "chanCode", data[2].toUpperCase()));
            channels.add(channel);
        }
        String[][] appData = {{"com.webos.app.livetv", "Live TV"}, {"youtube.leanback.v4", "YouTube"},
                {"com.webos.app.browser", "Web Browser"}, {"com.webos.app.hdmi1", "HDMI 1"}};
        for (String[] data : appData) {
            AppInfo app = new AppInfo(data[0]);
            app.setName(data[1]);
            app.setRawData(json("id", data[0], "title", data[1]));
            apps.add(app);
        }
        ExternalInputInfo input = new ExternalInputInfo();
        input.setId("HDMI_1");
        input.setName("HDMI 1");
        input.setAppId("com.webos.app.hdmi1");
        input.setConnected(true);
        input.setRawData(json("id", "HDMI_1", "label", "HDMI 1", "port", 1, "appId", "com.webos.app.hdmi1",
                "connected", true));
        inputs.add(input);
    }

    /** What the TV sends about a channel or an app: name, value, name, value ... */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public void plugIn() {
        if (!NETWORK.contains(this)) NETWORK.add(this);
    }

    public void unplug() {
        NETWORK.remove(this);
    }

    /** The commands this TV got, oldest first, such as "key:UP", "volume:12" or "channel:1-2". */
    public List<String> getReceived() {
        return mReceived;
    }

    public boolean isPowerOn() { return power; }
    public int getVolume() { return volume; }
    public boolean isMute() { return mute; }
    public ChannelInfo getCurrentChannel() { return channels.get(channelIndex); }
    public String getRunningAppId() { return runningAppId; }

    /** Someone changes the channel with the TV's own remote: the subscribers hear of it. */
    public synchronized void tuneWithTvRemote(int index) {
        received("tv-remote-channel:" + index);
        setChannelIndex(index);
    }

    public void received(String command) {
        mReceived.add(command);
    }

    public boolean isPaired(String clientKey) {
        return clientKey != null && mClientKeys.contains(clientKey);
    }

    /** A right PIN gives the phone a client key; a wrong one gives null. */
    public String pair(String pin) {
        received("pair:" + pin);
        if (!pinCode.equals(pin)) return null;
        String clientKey = "key-" + id + "-" + mClientKeys.size();
        mClientKeys.add(clientKey);
        return clientKey;
    }

    public synchronized void setVolume(int newVolume) {
        volume = Math.max(0, Math.min(100, newVolume));
        for (ResponseListener<Float> listener : volumeListeners) answer(listener, volume / 100.0F);
    }

    public synchronized void setMute(boolean newMute) {
        mute = newMute;
        for (ResponseListener<Boolean> listener : muteListeners) answer(listener, mute);
    }

    public synchronized void setChannelIndex(int index) {
        channelIndex = (index + channels.size()) % channels.size();
        for (ResponseListener<ChannelInfo> listener : channelListeners) answer(listener, getCurrentChannel());
    }

    /** The TV goes to standby: the subscribers of its power state hear it, as a webOS TV tells it, before it drops its connections. */
    public synchronized void turnOff() {
        power = false;
        JSONObject state = json("returnValue", true, "state", "Active Standby", "processing", "Request Power Off");
        for (ResponseListener<Object> listener : powerStateListeners) answer(listener, state);
    }

    public synchronized void setRunningApp(String appId) {
        runningAppId = appId;
        AppInfo app = new AppInfo(appId);
        for (ResponseListener<AppInfo> listener : appListeners) answer(listener, app);
    }

    public static <T> void answer(ResponseListener<T> listener, T value) {
        if (listener != null) run(() -> listener.onSuccess(value));
    }

    public static void run(Runnable runnable) {
        ANSWERS.schedule(runnable, LATENCY_MILLIS, TimeUnit.MILLISECONDS);
    }
}
