/*
 * Stand-in for VirtualAPK's com.didi.virtualapk.PluginManager (not served by Maven Central).
 * Keeps the plugin APKs that were loaded, keyed by their package name, and tells the callbacks;
 * it does not run plugin code (that needs VirtualAPK's host hooks).
 */
package com.didi.virtualapk;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.didi.virtualapk.internal.LoadedPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginManager {
    public interface Callback {
        void onAddedLoadedPlugin(LoadedPlugin plugin);
    }

    private static PluginManager sInstance;

    private final Context mContext;
    private final Map<String, LoadedPlugin> mPlugins = new HashMap<>();
    private final List<Callback> mCallbacks = new ArrayList<>();

    /**
     * Unlike VirtualAPK's, whose construction hooks the host's instrumentation and system
     * services, this one only keeps the context.
     */
    private PluginManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PluginManager getInstance(Context base) {
        if (sInstance == null) {
            sInstance = new PluginManager(base);
        }
        return sInstance;
    }

    public void addCallback(Callback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void loadPlugin(File apk) throws Exception {
        if (apk == null || !apk.exists()) {
            throw new IllegalArgumentException("plugin apk not found: " + apk);
        }
        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) {
            throw new IllegalArgumentException("not a plugin apk: " + apk);
        }
        LoadedPlugin plugin = new LoadedPlugin(apk.getAbsolutePath());
        mPlugins.put(info.packageName, plugin);
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onAddedLoadedPlugin(plugin);
        }
    }

    public LoadedPlugin getLoadedPlugin(String packageName) {
        return mPlugins.get(packageName);
    }
}
