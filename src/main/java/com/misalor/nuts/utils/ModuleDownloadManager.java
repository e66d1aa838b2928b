package com.misalor.nuts.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import android.arch.lifecycle.LifecycleRegistry;

import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.misalor.nuts.R;
import com.misalor.nuts.dashboard.web.utils.ConverterTable;
import com.misalor.nuts.database.entities.ModelTypeInfo;
import com.misalor.nuts.database.entities.Module;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.download.ModuleDownloadService;

/**
 * Checks that a product's web module is on the device before its page opens.
 */
public final class ModuleDownloadManager {
    /** The module is there (or the product needs none): go on. */
    public static final int RESULT_READY = 13;
    /** The module is not there yet: the user was told, a download is under way. */
    public static final int RESULT_DOWNLOADING = 12;

    /**
     * Must equal IntentUtils.EXTRA_DEVICE_TYPE, the key under which getRegisterProductIntent
     * writes the device type.
     */
    static final String EXTRA_DEVICE_TYPE = "com.misalor.nuts.ui.productmanage.EXTRA_DEVICE_TYPE";

    public interface Callback {
        void onResult(int resultCode, boolean enabled, SolnoLiaDialog dialog);
    }

    private ModuleDownloadManager() {
    }

    /** For the product page that the intent opens (its EXTRA_DEVICE_TYPE). */
    public static void checkDownloadAndEnableDialog(Context context, Intent intent, Callback callback) {
        check(context, intent.getStringExtra(EXTRA_DEVICE_TYPE), callback);
    }

    /** For the registration of a model type. */
    public static void checkDownloadAndEnableDialog(Context context, ModelTypeInfo info, Callback callback) {
        check(context, info.deviceType, callback);
    }

    /** Ready when no module of that type is known or its installed version is the server's. */
    static boolean isReady(Module module) {
        // A module with no local version is never ready, even when its remote version is also
        // null.
        return module == null || (module.localVersion != null && module.localVersion.equals(module.remoteVersion));
    }

    /** The product type (e.g. "201") names its module by its type code (ConverterTable, e.g. "GWM"). */
    private static void check(Context context, String type, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        // The repository is read off the main thread. Every callback and the dialog are posted
        // back to the main looper.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Module module = type == null ? null
                    : InjectorUtils.getModuleRepository(context).getModule(ConverterTable.getProductTypeCodeName(type));
            if (isReady(module)) {
                // Ready means enabled is false and there is no dialog.
                main.post(() -> callback.onResult(RESULT_READY, false, null));
                return;
            }
            // The module is not null here, because isReady accepts null. A module already
            // downloading gets no second start.
            if (!module.isDownloading()) {
                main.post(() -> ModuleDownloadService.getInstance(context.getApplicationContext())
                        .start(archOwner((LifecycleOwner) context)));
            }
            // The dialog is shown whether or not this call started the download. The callback
            // receives it together with enabled true.
            main.post(() -> {
                SolnoLiaDialog dialog = new SolnoLiaDialog.Builder(context)
                        .setType("common_notitle")
                        .setMessage(R.string.data_module_downloading)
                        .setPositiveButton(R.string.data_ok, (d, which) -> d.dismiss())
                        .show();
                callback.onResult(RESULT_DOWNLOADING, true, dialog);
            });
        });
    }

    /** The screen's lifecycle as the android.arch owner that the download service observes with. */
    private static android.arch.lifecycle.LifecycleOwner archOwner(LifecycleOwner screen) {
        // The one-element array lets the owner lambda return a registry created after it, since
        // the registry needs the owner in its constructor.
        LifecycleRegistry[] registry = new LifecycleRegistry[1];
        android.arch.lifecycle.LifecycleOwner owner = () -> registry[0];
        registry[0] = new LifecycleRegistry(owner);
        // The observer stays on the screen for its whole life, so the android.arch registry
        // follows the screen through to destroyed.
        screen.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            // No state follows from ON_ANY, so it is never forwarded.
            if (event != androidx.lifecycle.Lifecycle.Event.ON_ANY) {
                // Events are mapped by name, so the two Event enums must keep identical names.
                registry[0].handleLifecycleEvent(android.arch.lifecycle.Lifecycle.Event.valueOf(event.name()));
            }
        });
        return owner;
    }
}
