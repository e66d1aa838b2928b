package com.misalor.nuts.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.Module;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A module whose server version is not installed is downloaded by an UnzipWorker on WorkManager
 * and unpacked into files/www.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleDownloadServiceTest {
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The device is online.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // The app's manifest starts WorkManager through androidx.startup, which Robolectric does not
        // run; each test gets its own, with its records in memory.
        // Robolectric leaves the application's process name unset: the app's process is named.
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(context.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("AC/index.html"));
            out.write("<html>aircon</html>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        byte[] body = zip.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/modules/AC.zip", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs a database call off the main thread, as Room requires. */
    private static <T> T io(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private static LifecycleOwner startedOwner() {
        LifecycleOwner owner = new LifecycleOwner() {
            final LifecycleRegistry registry = new LifecycleRegistry(this);

            @Override
            public Lifecycle getLifecycle() {
                return registry;
            }
        };
        ((LifecycleRegistry) owner.getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        return owner;
    }

    @Test
    public void newModuleVersionIsDownloadedAndUnpacked() throws Exception {
        Module module = new Module();
        module.type = "AC";
        module.remoteVersion = "2";
        module.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/modules/AC.zip";
        io(() -> AppDatabase.getInstance(context).moduleDao().insertOrReplace(module));

        ModuleDownloadService.getInstance(context).start(startedOwner());

        File page = new File(context.getFilesDir(), "www/AC/index.html");
        Module stored = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            stored = io(() -> AppDatabase.getInstance(context).moduleDao().getModule("AC"));
            if ("2".equals(stored.localVersion)) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals("2", stored.localVersion);
        assertNull(stored.workId);
        assertEquals("<html>aircon</html>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
    }
}
