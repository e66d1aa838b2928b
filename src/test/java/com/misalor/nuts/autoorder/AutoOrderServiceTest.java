package com.misalor.nuts.autoorder;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Auto order from the drawer: a home without auto-order devices is shown the products that
 * support auto order, as the CSS server lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoOrderServiceTest {
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        byte[] products = ("{\"resultCode\":\"0000\",\"result\":{\"items\":[{\"type\":\"Water purifier\","
                + "\"nameList\":[\"WD503\",\"WD505\"]}]}}").getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/autoorder/products", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, products.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(products);
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        ServerModeRepository serverMode = InjectorUtils.getServerModeRepository(context);
        serverMode.setServerUrl(ServerType.CSS_SERVER, serverMode.getServerMode().backendMode,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        InjectorUtils.getHomeInfoRepository(context).setCurrentHomeId("home-without-devices");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void homeWithoutAutoOrderDevicesIsShownTheProductsThatSupportIt() throws InterruptedException {
        AppCompatActivity drawerHost = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        AutoOrderService.startNextAutoOrderActivity(drawerHost);

        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(drawerHost).getNextStartedActivity()) != null);
        assertEquals(AvailableProductListActivity.class.getName(), next[0].getComponent().getClassName());

        AvailableProductListActivity list = Robolectric.buildActivity(AvailableProductListActivity.class, next[0]).setup().visible().get();
        RecyclerView products = list.findViewById(R.id.available_product_list);
        waitFor(() -> products.getAdapter().getItemCount() == 3);
        assertNotNull(products);
    }
}
