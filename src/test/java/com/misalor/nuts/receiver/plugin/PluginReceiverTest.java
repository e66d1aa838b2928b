package com.misalor.nuts.receiver.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A plug-in's receiver hears the app's broadcasts in the app's main process only. */
@RunWith(RobolectricTestRunner.class)
public class PluginReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reports a single running process with the given name and this pid, so the receiver decides
     * by name which process it is in.
     */
    private void runAs(String processName) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                processName, android.os.Process.myPid(), null);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void broadcastsReachThePluginInTheMainProcessOnly() {
        List<String> heard = new ArrayList<>();
        context.registerReceiver(new PluginReceiver() {
            @Override
            public void onReceiveIntent(Context context, Intent intent) {
                heard.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("com.misalor.nuts.PLUGIN_STATE"), Context.RECEIVER_NOT_EXPORTED);

        runAs(context.getPackageName());
        context.sendBroadcast(new Intent("com.misalor.nuts.PLUGIN_STATE").putExtra("state", "on"));
        // Idling delivers the broadcast while the main-process name is still in effect.
        shadowOf(Looper.getMainLooper()).idle();
        // A ":remote" suffix names a process other than the main one, so "off" must not be heard.
        runAs(context.getPackageName() + ":remote");
        context.sendBroadcast(new Intent("com.misalor.nuts.PLUGIN_STATE").putExtra("state", "off"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("on"), heard);
    }
}
