/*
 * Schedules one background download-and-unzip job for each module the repository reports as
 * downloadable, and records each job's id back in the repository. start first clears modules still
 * marked as downloading from earlier runs by cancelling their work and marking them failed. It
 * then refreshes the repository and observes its downloadable list, and every emission becomes one
 * unique one-time work request built on an io thread. The repository is the shared state: the
 * enqueued worker reports success or failure there, and monitorComplete observes its downloading
 * list.
 */
package com.misalor.nuts.download;

import android.annotation.SuppressLint;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.util.Pair;

import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.misalor.nuts.database.entities.Module;
import com.misalor.nuts.repository.ModuleRepository;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.UFirebaseUtils;
import com.misalor.nuts.utils.livedata.ZeroizedLiveData;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ModuleDownloadService {
    private final ModuleRepository repository;
    private final Context context;
    /**
     * Created lazily on the first call, and the Context from that call is kept; a Context passed
     * on any later call is ignored.
     */
    private static ModuleDownloadService instance;
    private LiveData<List<Module>> downloadables;

    public static ModuleDownloadService getInstance(Context context) {
        if(instance == null) {
            instance = new ModuleDownloadService(context);
        }

        return instance;
    }

    private ModuleDownloadService(Context context) {
        repository = InjectorUtils.getModuleRepository(context);
        this.context = context;
    }

    /**
     * Runs once on an io thread. Each module still recorded as downloading has its stored work id
     * looked up; if WorkManager knows that work it is cancelled, and the module is marked failed
     * in either case. A null or empty list is filtered out before any work starts. The
     * subscription result is discarded, which is why the lint check is suppressed.
     */
    @SuppressLint("CheckResult")
    private void cleanupPastWorkers() {
        Timber.d("cleanup past workers...");
        Flowable.fromCallable(() -> repository.getModulesInDownloading())
                .filter(modules -> modules != null && modules.size() > 0)
                .doOnNext(modules -> Timber.d("clean up %d workers", modules.size()))
                .flatMapIterable(modules -> modules)
                .subscribeOn(Schedulers.io())
                .subscribe(module -> {
                    // get() blocks on the future, which is acceptable here only because this runs
                    // on the io scheduler; workId must hold the UUID string saved by saveWorkId.
                    WorkInfo workInfo = WorkManager.getInstance().getWorkInfoById(UUID.fromString(module.workId)).get();
                    Timber.d("clearWorkManager: %s", workInfo);

                    if(workInfo != null) {
                        WorkManager.getInstance().cancelWorkById(UUID.fromString(module.workId));
                    }

                    Timber.d("downloading module %s", module);
                    repository.updateDownloadFail(module.type);
                });
    }


    public void start(LifecycleOwner owner) {
        cleanupPastWorkers();

        repository.refresh();
        // downloadables is reassigned on every call, so each call to start observes a new
        // LiveData.
        downloadables = repository.getDownloadables();

        // While the owner is active, every change to the downloadable list enqueues a fresh work
        // request for each module in it.
        downloadables.observe(owner, moduleList -> {
            Flowable.fromIterable(moduleList)
                    .doOnNext(module -> Timber.d("moduleToDownload: %s", module))
                    .map(module -> Pair.create(module, buildWorkRequest(module)))
                    .subscribeOn(Schedulers.io())
                    .subscribe(p -> {
                            Timber.e("start download : %s", p.first.type);
                                WorkRequest workRequest = p.second;
                            Module module = p.first;

                            // The tag joins type and remoteVersion, so type A at version 3 gives
                            // work-tag-A-3. Under REPLACE, enqueuing the same type and version
                            // again cancels the pending job and runs this one, while a new version
                            // gets a separate unique name.
                            String tag = buildWorkTag(module);
                            Timber.e("module tag %s", tag);
                                WorkManager.getInstance()
                                    .beginUniqueWork(tag, ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) workRequest)
                                    .enqueue();

                            // The id is stored after enqueueing so that cleanupPastWorkers can
                            // later find and cancel this job.
                            saveWorkId(module, workRequest.getId().toString());
                        },
                        error -> {
                            // Errors are printed and then sent as a module_download_error
                            // analytics event carrying the exception message.
                            error.printStackTrace();
                            UFirebaseUtils.with(context).forLogEvent("module_download", "module_download_error", error.getMessage());
                        }
                    );
        });

    }

    private void saveWorkId(Module module, String workId) {
        Timber.d("set %s to %s", module.type, workId);
        repository.updateWorkId(module.type, workId);
    }

    /**
     * The request carries the module's type, version and url as input. Linear backoff starting at
     * 10 seconds applies whenever the worker returns retry, so the waits grow to 10 s, then 20 s,
     * then 30 s. The second tag, the class's simple name, groups every request made by this
     * service.
     */
    private WorkRequest buildWorkRequest(Module module) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UnzipWorker.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .setInputData(buildInputData(module))
                .addTag(buildWorkTag(module))
                .addTag(ModuleDownloadService.class.getSimpleName())
                .build();
        return request;
    }

    private String buildWorkTag(Module module) {
        return "work-tag-" + module.type + "-" + module.remoteVersion;
    }

    private Data buildInputData(Module module) {
        return UnzipWorker.newInputData(module);
    }


    /**
     * Wraps the repository's live list of downloading modules in ZeroizedLiveData, and callers
     * observe the resulting Boolean.
     */
    public LiveData<Boolean> monitorComplete() {
        return new ZeroizedLiveData(repository.getModulesInDownloadingLiveData());
    }
}
