package com.misalor.nuts.repository;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ModuleDao;
import com.misalor.nuts.database.entities.Module;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.utils.InjectorUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The product modules: which the server offers, which are installed and which are being
 * downloaded. Calls that return no LiveData must run off the main thread.
 */
public class ModuleRepository {
    private final Context context;
    private final AppDatabase database;
    private final ModuleDao moduleDao;

    public ModuleRepository(Context context) {
        this.context = context;
        database = InjectorUtils.getDatabase(context);
        moduleDao = database.moduleDao();
    }

    /** Asks the backend for its modules in the background and keeps their versions and addresses. */
    public void refresh() {
        // Runs on the shared pool so a UI caller never blocks on the network; the result is not
        // reported back.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(this::refreshNow);
    }

    /** refresh, in the calling thread; false when the backend gave no list. */
    public boolean refreshNow() {
        try {
            Response<ResponseBody> response = NetworkModule.getInstance(context).communicateSolnolia2()
                    .getModuleList().execute();
            // A null result covers a missing body, a resultCode other than "0000" and text that is
            // not JSON.
            JsonObject result = response.body() == null ? null : ResponseParser.result(response.body().string());
            if (result == null || !result.has("modules")) {
                return false;
            }
            // One transaction per list, so an item missing "type", "version" or "uri" throws,
            // rolls back the whole list and lands in the catch below.
            database.runInTransaction(() -> {
                for (JsonElement element : result.getAsJsonArray("modules")) {
                    JsonObject item = element.getAsJsonObject();
                    String type = item.get("type").getAsString();
                    // An existing row is reused so its local version and download state survive;
                    // only the server's fields are overwritten.
                    Module module = moduleDao.getModule(type);
                    if (module == null) {
                        module = new Module();
                        module.type = type;
                    }
                    module.remoteVersion = item.get("version").getAsString();
                    module.uri = item.get("uri").getAsString();
                    // Modules the backend stops listing are not removed here.
                    moduleDao.insertOrReplace(module);
                }
            });
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public Module getModule(String type) {
        return moduleDao.getModule(type);
    }

    public LiveData<List<Module>> getModulesLiveData(List<String> types) {
        return moduleDao.getModulesLiveData(types);
    }

    public LiveData<List<Module>> getDownloadables() {
        return moduleDao.getDownloadables();
    }

    public List<Module> getModulesInDownloading() {
        return moduleDao.getModulesInDownloading();
    }

    public LiveData<List<Module>> getModulesInDownloadingLiveData() {
        return moduleDao.getModulesInDownloadingLiveData();
    }

    public void updateWorkId(String type, String workId) {
        moduleDao.updateWorkId(type, workId);
    }

    public void updateLocalVersion(String type, String version) {
        moduleDao.updateLocalVersion(type, version);
    }

    public void updateDownloadSuccess(String type, String version) {
        moduleDao.updateDownloadSuccess(type, version);
    }

    public void updateDownloadFail(String type) {
        moduleDao.updateDownloadFail(type);
    }

    public void deleteAllAsync() {
        // Deletes on the shared pool without waiting; callers cannot tell when it has finished.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(moduleDao::deleteAll);
    }
}
