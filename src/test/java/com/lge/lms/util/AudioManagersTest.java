package com.lge.lms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.speech.SpeechRecognizer;

import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.server.HttpServerManager;
import com.lge.lms.external.util.AudioRecordManagerEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioManagersTest {

    /** a microphone that hears the same 160 bytes over and over */
    private static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            int n = Math.min(160, sizeInBytes);
            Arrays.fill(audioData, offsetInBytes, offsetInBytes + n, (byte) 7);
            return n;
        }
    };

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void voiceRecordStartsReadsAndStops() throws Exception {
        ShadowAudioRecord.setSource(MICROPHONE);
        VoiceRecordManager manager = VoiceRecordManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        Thread.sleep(200); // its threads start

        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch read = new CountDownLatch(3);
        final CountDownLatch stopped = new CountDownLatch(1);
        final byte[][] last = new byte[1][];
        assertTrue(manager.start(new VoiceRecordManager.IAudioRecordManager() {
            @Override public void onRead(byte[] data) { last[0] = data; read.countDown(); }
            @Override public void onExpired() { }
            @Override public void onStarted() { started.countDown(); }
            @Override public void onStopped() { stopped.countDown(); }
        }));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(read.await(5, TimeUnit.SECONDS));
        assertEquals(160, last[0].length);
        assertEquals(7, last[0][0]);

        manager.stop();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        assertFalse(manager.isStarted());
        manager.terminate();
    }

    @Test
    public void sttStartsGivesTheRecognisedTextAndStops() throws Exception {
        SttManager manager = SttManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        Thread.sleep(200);

        final CountDownLatch done = new CountDownLatch(1);
        final ArrayList<String> words = new ArrayList<String>();
        assertTrue(manager.start(new SttManager.ISttManager() {
            @Override
            public void onResult(boolean isResult, ArrayList<String> result) {
                if (isResult) words.addAll(result);
                done.countDown();
            }
        }));
        assertFalse(manager.start(new SttManager.ISttManager() {
            @Override public void onResult(boolean isResult, ArrayList<String> result) { }
        }));
        ShadowLooper.idleMainLooper();

        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("volume up")));
        shadowOf(recognizer).triggerOnResults(results);
        ShadowLooper.idleMainLooper();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("volume up"), words);
        assertFalse(manager.isStarted());
        assertTrue(shadowOf(recognizer).isDestroyed());
        manager.terminate();
    }

    @Test
    public void sttRestartedFromTheErrorCallbackKeepsListening() throws Exception {
        final CountDownLatch restarted = new CountDownLatch(1);
        final boolean[] inError = new boolean[1];
        // Posts made on the main thread during onError wait for the listener's thread to restart
        // first, as happens when that thread runs before onError returns.
        Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                if (inError[0] && Looper.myLooper() == Looper.getMainLooper()) {
                    try {
                        restarted.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
        final SttManager manager = SttManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication(), mainHandler);
        Thread.sleep(200);

        assertTrue(manager.start(new SttManager.ISttManager() {
            @Override
            public void onResult(boolean isResult, ArrayList<String> result) {
                if (restarted.getCount() > 0 && manager.start(this)) restarted.countDown();
            }
        }));
        ShadowLooper.idleMainLooper();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

        inError[0] = true;
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        inError[0] = false;
        assertTrue(restarted.await(5, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();

        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(first, second);
        assertTrue(shadowOf(first).isDestroyed());
        assertFalse(shadowOf(second).isDestroyed());
        assertTrue(manager.isStarted());
        manager.stop();
        ShadowLooper.idleMainLooper();
        manager.terminate();
    }

    @Test
    public void remoteSoundStreamsStartAndStopForTheSystemApp() throws Exception {
        ShadowAudioRecord.setSource(MICROPHONE);
        Application context = RuntimeEnvironment.getApplication();
        RemoteSoundManager manager = RemoteSoundManager.getInstance();

        // only the preloaded system app may capture the phone's sound
        manager.initialize(context);
        assertFalse(manager.isSupported());

        context.getApplicationInfo().uid = Process.SYSTEM_UID;
        manager.initialize(context);
        Thread.sleep(200);
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        RemoteSoundManager.IRemoteSoundManager listener = new RemoteSoundManager.IRemoteSoundManager() {
            @Override public void onStart(String id, String url) { started.countDown(); }
            @Override public void onStop(String id, int reason) { stopped.countDown(); }
        };
        manager.startStream("tv1", listener);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        assertTrue(manager.isStreaming());

        manager.stopStream("tv1");
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        assertFalse(manager.isStreaming());
        manager.terminate();
        AudioRecordManagerEx.getInstance().terminate();
    }

    @Test
    public void remoteSoundSecondListenerJoinsTheRunningStream() throws Exception {
        ShadowAudioRecord.setSource(MICROPHONE);
        Application context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().uid = Process.SYSTEM_UID;
        RemoteSoundManager manager = RemoteSoundManager.getInstance();
        manager.initialize(context);
        Thread.sleep(200);
        // the recorder's thread is held so both requests reach it before recording starts
        Looper recorder = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(AudioRecordManagerEx.TAG + "Thread") && looper.getThread().isAlive()) {
                recorder = looper;
            }
        }
        ShadowLooper.pauseLooper(recorder);

        final CountDownLatch started = new CountDownLatch(2);
        final CountDownLatch stopped = new CountDownLatch(1);
        RemoteSoundManager.IRemoteSoundManager listener = new RemoteSoundManager.IRemoteSoundManager() {
            @Override public void onStart(String id, String url) { started.countDown(); }
            @Override public void onStop(String id, int reason) { stopped.countDown(); }
        };
        manager.startStream("tv1", listener);
        manager.startStream("tv2", listener);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        ShadowLooper.unPauseLooper(recorder);

        assertFalse(stopped.await(1, TimeUnit.SECONDS));
        assertTrue(manager.isStreaming());
        assertTrue(AudioRecordManagerEx.getInstance().isStarted());
        manager.terminate();
        AudioRecordManagerEx.getInstance().terminate();
    }

    @Test
    public void remoteSoundKeepsChunksForALaggingClient() throws Exception {
        final int chunks = 2000; // about half of the client's queue
        final CountDownLatch go = new CountDownLatch(1);
        final CountDownLatch end = new CountDownLatch(1);
        final AtomicInteger served = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    go.await();
                    if (served.incrementAndGet() > chunks) end.await();
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
        Application context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().uid = Process.SYSTEM_UID;
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        NetworkManager.getInstance().initialize(context);
        RemoteSoundManager manager = RemoteSoundManager.getInstance();
        manager.initialize(context);
        Thread.sleep(200);
        final String[] url = new String[1];
        final CountDownLatch started = new CountDownLatch(1);
        manager.startStream("tv1", new RemoteSoundManager.IRemoteSoundManager() {
            @Override public void onStart(String id, String u) { url[0] = u; started.countDown(); }
            @Override public void onStop(String id, int reason) { }
        });
        assertTrue(started.await(10, TimeUnit.SECONDS));

        // the client takes the answer's header, then reads nothing while the chunks are recorded
        URL address = new URL(url[0]);
        Socket client = new Socket();
        client.setReceiveBufferSize(8192);
        client.connect(new InetSocketAddress(address.getHost(), address.getPort()));
        client.setSoTimeout(2000);
        client.getOutputStream().write(("GET " + address.getPath() + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes());
        InputStream in = client.getInputStream();
        for (int state = 0; state < 4; ) {
            state = (in.read() == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : 0;
        }
        go.countDown();
        while (served.get() <= chunks) Thread.sleep(10);

        long total = 0;
        byte[] buffer = new byte[65536];
        try {
            for (int n; total < chunks * 4096L && (n = in.read(buffer)) > 0; ) total += n;
        } catch (SocketTimeoutException e) {
            // what was dropped never comes
        }
        client.close();
        manager.terminate();
        end.countDown();
        AudioRecordManagerEx.getInstance().terminate();
        HttpServerManager.getInstance().terminate();
        assertEquals(chunks * 4096L, total);
    }
}
