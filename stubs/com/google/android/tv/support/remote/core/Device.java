/*
 * Stand-in for the Google TV remote API (com.google.android.tv.support.remote, not served by any
 * registry). A TV is a device and its remote protocol is not rebuilt: this plain stand-in opens a TCP
 * connection to the TV's address and writes each key event as a line "key <keycode> <action>"; the
 * pairing secret is sent as a line "secret <code>". Connection changes go to the listener on the handler.
 */
package com.google.android.tv.support.remote.core;

import android.content.Context;
import android.os.Handler;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Device {

    /**
     * This stub fires only onConnecting, onConnected, onConnectFailed, onDisconnected and
     * onException; the TV remote API also reports IME, voice and other events.
     */
    public abstract static class Listener {
        public abstract void onConnected(Device device);

        public abstract void onConnecting(Device device);

        public abstract void onDisconnected(Device device);

        public abstract void onPairingRequired(Device device);

        public abstract void onConnectFailed(Device device);

        public abstract void onHideIme(Device device);

        public abstract void onShowIme(Device device, EditorInfo editorInfo, boolean show, ExtractedText text);

        public abstract void onAsset(Device device, String type, Map<String, String> data, byte[] bytes);

        public abstract void onBugReportStatus(Device device, int status);

        public abstract void onCompletionInfo(Device device, CompletionInfo[] infos);

        public abstract void onConfigureFailure(Device device, int errorCode);

        public abstract void onConfigureSuccess(Device device);

        public abstract void onDeveloperStatus(Device device, boolean enabled);

        public abstract void onException(Device device, Exception e);

        public abstract void onStartVoice(Device device);

        public abstract void onStopVoice(Device device);

        public abstract void onVoiceSoundLevel(Device device, int level);
    }

    private final Listener listener;
    private final Handler handler;
    private volatile Socket socket;

    private Device(Listener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    /** Starts connecting to the TV at once; the result comes to the listener. */
    public static Device from(Context context, final DeviceInfo info, Listener listener, Handler handler) {
        final Device device = new Device(listener, handler);
        handler.post(() -> listener.onConnecting(device));
        new Thread(() -> {
            try {
                Socket s = new Socket();
                // The connect times out after 5000 ms, and any failure reports onConnectFailed.
                // Unlike the TV remote, this stub never asks for pairing.
                s.connect(new InetSocketAddress(info.getUri().getHost(), info.getUri().getPort()), 5000);
                device.socket = s;
                handler.post(() -> listener.onConnected(device));
            } catch (Exception e) {
                handler.post(() -> listener.onConnectFailed(device));
            }
        }, "AndroidTvDevice").start();
        return device;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public void sendKeyEvent(int keyCode, int action) {
        send("key " + keyCode + " " + action);
    }

    public void setPairingSecret(String secret) {
        send("secret " + secret);
    }

    public void disconnect() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
            handler.post(() -> listener.onDisconnected(this));
        }
    }

    private void send(String line) {
        Socket s = socket;
        if (s == null) {
            return;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            handler.post(() -> listener.onException(this, e));
        }
    }
}
