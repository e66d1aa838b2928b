package com.misalor.nuts.plugin;

import com.didi.virtualapk.internal.LoadedPlugin;

/**
 * Hook called with a LoadedPlugin; the base implementation does nothing, so subclasses override
 * only what they need.
 */
public class LoadedPluginListenerCallback {
    public void onAddedLoadedPlugin(LoadedPlugin loadedPlugin) {

    }
}
