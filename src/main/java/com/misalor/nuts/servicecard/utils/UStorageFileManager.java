package com.misalor.nuts.servicecard.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.misalor.nuts.servicecard.data.ServiceCardData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * The service cards kept in the app's storage file (files/servicecard/storage.json, a JSON array
 * of cards), read off the main thread.
 */
public class UStorageFileManager {
    static final String STORAGE_FILE = "servicecard/storage.json";

    /** Gets the cards that were read; null when the file could not be read. */
    public interface OnDataListener {
        void onData(ArrayList<ServiceCardData> list);
    }

    private final File file;

    private UStorageFileManager(Context context) {
        file = new File(context.getFilesDir(), STORAGE_FILE);
    }

    public static UStorageFileManager with(Context context) {
        // Application context, so the manager holds no activity.
        return new UStorageFileManager(context.getApplicationContext());
    }

    /** Whether the storage file exists. */
    public boolean isCheckFile() {
        return file.isFile();
    }

    public void forGetData(OnDataListener listener) {
        // The listener is called on a pool thread, not the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> listener.onData(read()));
    }

    private ArrayList<ServiceCardData> read() {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // Gson gives null for an empty file.
            return new Gson().fromJson(reader, new TypeToken<ArrayList<ServiceCardData>>() { }.getType());
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "service card storage not read");
            return null;
        }
    }
}
