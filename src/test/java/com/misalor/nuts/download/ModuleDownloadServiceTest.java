package com.misalor.nuts.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Module;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.event.IOTModuleDownLoadEvent;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.ui.webview.SolnoliaWebFragmentTest;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.backend.BackendServer;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A product's module whose server version is not installed is downloaded by an UnzipWorker on
 * WorkManager, unpacked into files/www, and the cards hear of it.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleDownloadServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> downloaded = new CopyOnWriteArrayList<>();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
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
        server = new BackendServer().start();
        String mode = InjectorUtils.getServerModeRepository(context).getServerMode().backendMode;
        InjectorUtils.getServerModeRepository(context).setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    /** Stands for the dashboard's card that waits for its module. */
    @Subscribe
    public void onModuleDownloaded(IOTModuleDownLoadEvent event) {
        downloaded.add(event.getUpdateModule());
    }

    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip.toByteArray();
    }

    @Test
    public void theWashersNewModuleIsDownloadedWhenItsPushSettingRowIsTapped() throws Exception {
        server.putModuleFile("/modules/GWM.zip", zip("GWM/index.html", "<html>washer</html>"));
        JsonObject listed = new JsonObject();
        listed.addProperty("type", "GWM");
        listed.addProperty("version", "2");
        listed.addProperty("uri", server.url() + "modules/GWM.zip");
        JsonArray modules = new JsonArray();
        modules.add(listed);
        server.setModules(modules);
        Module installed = new Module();
        installed.type = "GWM";
        installed.localVersion = "1";
        installed.remoteVersion = "2";
        installed.uri = server.url() + "modules/GWM.zip";
        background(() -> {
            Product product = new Product("washer-1", "MODEL", DeviceType.PRODUCT_TYPE_WASHER.getType(), "", "", "Washer");
            product.serverType = ServerType.SOLNOLIA_SERVER.getValue();
            InjectorUtils.getProductsRepository(context).insert(product);
            AppDatabase.getInstance(context).moduleDao().insertOrReplace(installed);
            return null;
        });
        JsonObject setting = new JsonObject();
        setting.addProperty("productId", "washer-1");
        setting.addProperty("pushYn", true);
        server.putProductPush(setting);

        AppCompatActivity settings = Robolectric.buildActivity(DashboardActivity.class,
                FragmentIntentUtils.getDashboardFragmentIntent(context, "PushSettingActivity")).setup().visible().get();
        RecyclerView list = settings.findViewById(R.id.settinglist);
        waitFor(() -> SolnoliaWebFragmentTest.rowOf(list, "Washer") != null);
        SolnoliaWebFragmentTest.rowOf(list, "Washer").findViewById(R.id.title_layout).performClick();
        waitFor(() -> downloaded.contains("GWM"));

        Module stored = background(() -> AppDatabase.getInstance(context).moduleDao().getModule("GWM"));
        assertEquals("2", stored.localVersion);
        assertNull(stored.workId);
        File page = new File(context.getFilesDir(), "www/GWM/index.html");
        assertEquals("<html>washer</html>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        // The page opens once its module is there, not while it downloads.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
