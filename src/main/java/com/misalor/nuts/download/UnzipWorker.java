/*
 * Runs as a WorkManager job that downloads one module archive over HTTP and unpacks it straight
 * from the response stream into the app's files directory. The Data built by newInputData carries
 * the module type, remote version and source url. doWork validates these, returns retry while the
 * device is offline, then streams and unzips the archive. It records success with the version, or
 * failure, in the module repository, and on success also posts an IOTModuleDownLoadEvent on the
 * default EventBus. Every worker shares one Retrofit instance, and its calls always use the full
 * url passed to the api.
 */
package com.misalor.nuts.download;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.misalor.nuts.database.entities.Module;
import com.misalor.nuts.event.IOTModuleDownLoadEvent;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import timber.log.Timber;

public class UnzipWorker extends Worker {
    private static final String TAG = UnzipWorker.class.getSimpleName();
    private final Retrofit retrofit;

    public UnzipWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        retrofit = createRetrofit();
    }

    private static class RetrofitHolder {
        private static final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://dummy-url.dum")
                .client(new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build()
                )
                .build();
    }

    interface DownloadApi {
        @Streaming
        @GET
        Call<ResponseBody> downloadFile(@Url String fileUrl);
    }

    private static Retrofit createRetrofit() {
        return RetrofitHolder.retrofit;
    }

    /**
     * These keys are shared by newInputData and doWork, and requests already queued store their
     * data under these exact strings.
     */
    private static final String UNZIP_WORKER_KEY_TYPE = "UNZIP_WORKER_KEY_TYPE";
    private static final String UNZIP_WORKER_KEY_VERSION = "UNZIP_WORKER_KEY_VERSION";
    private static final String UNZIP_WORKER_KEY_SOURCE = "UNZIP_WORKER_KEY_SOURCE";

    @NonNull
    @Override
    public Result doWork() {
        DownloadApi api = retrofit.create(DownloadApi.class);

        Data inputData = getInputData();
        String moduleType = inputData.getString(UNZIP_WORKER_KEY_TYPE);
        String moduleUrl = inputData.getString(UNZIP_WORKER_KEY_SOURCE);
        // The default target is files/www; the TVM type unpacks into files/www/plugins_temp
        // instead.
        String outputPath = new File(getApplicationContext().getFilesDir(), "www").getAbsolutePath();

        if("TVM".equals(moduleType)) {
            outputPath = new File(getApplicationContext().getFilesDir(), "www/plugins_temp").getAbsolutePath();
        }

        // An empty type or url can never succeed, so the job fails at once instead of retrying,
        // and it returns the input Data so observers can tell which module failed.
        if(!validateArgs(moduleType, moduleUrl, outputPath)) {
            Timber.e("UnzipWorker: validate fails - %s, %s, %s", moduleType, moduleUrl, outputPath);
            markDownloadFailed(inputData);
            return Result.failure(inputData);
        }
        // Being offline is treated as temporary: retry lets WorkManager run the job again after
        // the linear backoff set when the request was built.
        if(!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            Timber.e("UnzipWorker: network not connected, retry after 10 secs.");
            return Result.retry();
        }

        if(TextUtils.isEmpty(outputPath)) {
            outputPath = getApplicationContext().getFilesDir().getAbsolutePath();
        }

        Timber.d("UnzipWorker: unzip %s to %s", moduleType, outputPath);
        ElapsedTimeLogger timeLogger = new ElapsedTimeLogger(TAG, moduleType);
        // try-with-resources closes the response stream whether unzip returns or throws. openBody
        // throws IOException for a non-2xx reply or a missing body, and that case ends in the
        // failure branch below.
        try (InputStream responseInputStream = openBody(api.downloadFile(moduleUrl))) {
            Unzipper.unzip(responseInputStream, outputPath, null);
            timeLogger.addSplit("unzip");

            // Success is recorded in the repository before the event is posted.
            markDownloadSuccess(inputData);
            EventBus.getDefault().post(new IOTModuleDownLoadEvent(moduleType));
            timeLogger.addSplit("update");

            return Result.success(inputData);
        } catch (IOException | CancelException e) {
            e.printStackTrace();
            markDownloadFailed(inputData);
            return Result.failure(inputData);
        } finally {
            Timber.d("UnzipWorker %s done", moduleType);
            // The timing splits are logged on every exit path, failures included.
            timeLogger.dumpToLog();
        }
    }

    /**
     * Public so that code holding a worker can check whether WorkManager has stopped it.
     */
    public boolean isCancelledOrStopped() {
        return isStopped();
    }

    /**
     * Runs the call synchronously on the worker thread. On failure the error body is closed and
     * the HTTP code goes into the message, so a 404 reply gives "Module download failed: HTTP
     * 404". On success the caller owns the returned stream and must close it.
     */
    private static InputStream openBody(Call<ResponseBody> call) throws IOException {
        Response<ResponseBody> response = call.execute();
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            if (response.errorBody() != null) {
                response.errorBody().close();
            }
            throw new IOException("Module download failed: HTTP " + response.code());
        }
        return body.byteStream();
    }

    private void markDownloadFailed(Data inputData) {
        String moduleType = inputData.getString(UNZIP_WORKER_KEY_TYPE);
        InjectorUtils.getModuleRepository(getApplicationContext()).updateDownloadFail(moduleType);
    }

    /**
     * Returns false at the first argument that is null or empty, since TextUtils.isEmpty covers
     * both; with no arguments it returns true.
     */
    private boolean validateArgs(String... args) {
        for(String arg : args) {
            if(TextUtils.isEmpty(arg)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Passes the remoteVersion taken from the input, so the repository records the version that
     * was just unpacked.
     */
    private void markDownloadSuccess(Data inputData) {
        String moduleType = inputData.getString(UNZIP_WORKER_KEY_TYPE);
        String remoteVersion = inputData.getString(UNZIP_WORKER_KEY_VERSION);
        InjectorUtils.getModuleRepository(getApplicationContext()).updateDownloadSuccess(moduleType, remoteVersion);
    }

    public static Data newInputData(String moduleType, String moduleVersion, String moduleUrl) {
        return new Data.Builder()
                .putString(UNZIP_WORKER_KEY_TYPE, moduleType)
                .putString(UNZIP_WORKER_KEY_VERSION, moduleVersion)
                .putString(UNZIP_WORKER_KEY_SOURCE, moduleUrl)
                .build();
    }

    /**
     * Maps the module's type, remoteVersion and uri, in that order, onto the type, version and
     * source keys.
     */
    public static Data newInputData(Module module) {
        return newInputData(module.type, module.remoteVersion, module.uri);
    }
}
