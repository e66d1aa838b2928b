package com.misalor.nuts.receiver.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.didi.virtualapk.utils.RunUtil;

public abstract class PluginReceiver extends BroadcastReceiver {

    /**
     * Declared final so every subclass gets the same main-process check; broadcasts that arrive in
     * other processes are dropped.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {

        if (RunUtil.isMainProcess(context)) {
            onReceiveIntent(context, intent);
        }
    }

    public abstract void onReceiveIntent(Context context, Intent intent);
}
