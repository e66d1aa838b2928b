package com.misalor.nuts.repository;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.home.IHomeComplete;
import com.misalor.nuts.network.NetworkError;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.network.NetworkUtils;
import com.misalor.nuts.network.ResultCodeType;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backend calls through NetworkModule reach the stand-in server set as the server; answers land in the database. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Reset first, so the repositories fetched below are built for this test's application and
        // not kept from an earlier test.
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        // The URL is set for the server mode already selected, so requests in that mode go to the
        // local server.
        String mode = InjectorUtils.getServerModeRepository(context).getServerMode().backendMode;
        InjectorUtils.getServerModeRepository(context).setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
    }

    @After
    public void stopServer() {
        // Each test starts its own server, and @After runs even when the test failed, so one never
        // outlives its test.
        server.stop();
    }

    @Test
    public void homeFromTheBackendLandsInTheDatabase() throws Exception {
        String homeId = UUID.randomUUID().toString();
        JsonObject home = new JsonObject();
        home.addProperty("homeId", homeId);
        home.addProperty("homeName", "Seaside");
        home.addProperty("homeLatLng", "37.5,127.0");
        server.putHome(home);

        HomeInfoRepository homes = InjectorUtils.getHomeInfoRepository(context);
        // Room refuses the main thread, so this write goes through a worker.
        background(() -> {
            homes.setCurrentHomeId(homeId);
            return null;
        });
        CompletableFuture<IHomeComplete.HomeInfoResult> created = new CompletableFuture<>();
        HomeInfo fresh = homes.makeNewHome("Mountain", 2);
        // A failed creation completes with null, so the check below fails at once instead of
        // waiting for a value.
        homes.createHome(fresh, (success, result) -> created.complete(success ? result : null));
        // answers come on the main thread, as on a device
        for (int i = 0; i < 200 && !created.isDone(); i++) {
            // 200 passes of 50 ms give the callback up to 10 s; each idle runs whatever was posted
            // to the main looper since the last pass.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Mountain", created.get(10, TimeUnit.SECONDS).homeInfo.homeName);
        assertEquals("Mountain", background(() -> homes.getHomeInfo(fresh.homeId)).homeName);

        // This call is not awaited, so the loop below polls the database for up to 100 × 50 ms = 5
        // s until the home appears.
        homes.inquiryHomeInfo(homeId);
        HomeInfo saved = null;
        for (int i = 0; i < 100 && saved == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            saved = background(() -> homes.getHomeInfo(homeId));
        }
        assertEquals("Seaside", saved.homeName);
        assertEquals("37.5,127.0", saved.homeLatLng);
    }

    @Test
    public void productsOfAHomeFromTheBackendLandInTheDatabase() throws Exception {
        String homeId = UUID.randomUUID().toString();
        JsonObject tv = new JsonObject();
        tv.addProperty("productId", "tv-" + homeId);
        tv.addProperty("type", "TV");
        tv.addProperty("alias", "Living room TV");
        JsonArray products = new JsonArray();
        products.add(tv);
        DashboardViewRepository views = InjectorUtils.getDashboardViewRepository(context);

        // Before putProducts the server has no list for this home, and the refresh reports false.
        assertFalse("the backend has no list for the home yet", background(() -> views.refreshProductsByHomeIdNow(homeId)));
        server.putProducts(homeId, products);
        assertTrue(background(() -> views.refreshProductsByHomeIdNow(homeId)));
        // The home's products come back as a list of product ids.
        assertEquals(Arrays.asList("tv-" + homeId), background(() -> InjectorUtils.getProductsRepository(context).getProductByHomeId(homeId)));
        assertEquals("Living room TV", background(() -> InjectorUtils.getDatabase(context).dashboardViewDao()
                .getDashboardView("tv-" + homeId)).alias);
    }

    @Test
    public void productOrderIsSentAndFailuresAreReported() throws Exception {
        ProductsOrderRepository orders = InjectorUtils.getProductsOrderRepository(context);
        String roomId = "room-" + UUID.randomUUID();
        background(() -> {
            InjectorUtils.getRoomInfoRepository(context).setCurrentRoomId(roomId);
            return null;
        });
        DashboardView first = new DashboardView("p1");
        first.product_room_order = 1;
        DashboardView second = new DashboardView("p2");
        second.product_room_order = 2;

        // the backend does not know the room: it answers with a failure code
        assertEquals(NetworkError.CODE_FAIL, background(() -> orders.sendProductOrderInfoByRoomId(context, Arrays.asList(first, second))));
        // A failed send leaves no order stored on the server for the room.
        assertNull(server.getRoomOrder(roomId));

        server.addRoom(roomId);
        // Once the server knows the room, the same call succeeds.
        assertEquals(NetworkError.CODE_SUCCESS, background(() -> orders.sendProductOrderInfoByRoomId(context, Arrays.asList(first, second))));
        JsonArray sent = server.getRoomOrder(roomId);
        // Index 1 is the second view sent: the list keeps the order given, and product_room_order
        // is sent as "order" (2 here).
        assertEquals("p2", sent.get(1).getAsJsonObject().get("productId").getAsString());
        assertEquals(2, sent.get(1).getAsJsonObject().get("order").getAsInt());

        server.stop();
        // With the server stopped, the send reports NETWORK_NOT_CONNECTED rather than CODE_FAIL.
        assertEquals(NetworkError.NETWORK_NOT_CONNECTED, background(() -> orders.sendProductOrderInfoByRoomId(context, Arrays.asList(first))));
    }

    @Test
    public void resultCodesAndTheHiddenMenuKey() throws Exception {
        assertEquals(ResultCodeType.SUCCESS_OK, ResultCodeType.getType("0000"));
        assertEquals(ResultCodeType.ERROR_NO_DATA, ResultCodeType.getType(BackendServer.NO_DATA));
        // An unknown code and null both map to ERROR_UNKNOWN.
        assertEquals(ResultCodeType.ERROR_UNKNOWN, ResultCodeType.getType(null));

        // The server holds the SHA-256 of the password, and the request sends the SHA-256 of the
        // typed one, so only "secret" gets "0000" back.
        server.setHiddenMenuKey(NetworkUtils.encodeSHA256("secret"));
        assertTrue(hiddenMenu("secret").contains("\"0000\""));
        assertFalse(hiddenMenu("guess").contains("\"0000\""));
    }

    /**
     * Posts authKey inside an "lgedmRoot" object and returns the raw body text, so the callers
     * look for the quoted result code.
     */
    private String hiddenMenu(String password) throws Exception {
        JsonObject root = new JsonObject();
        root.addProperty("authKey", NetworkUtils.encodeSHA256(password));
        JsonObject request = new JsonObject();
        request.add("lgedmRoot", root);
        return background(() -> {
            // execute() blocks until the answer arrives, hence the worker.
            ResponseBody body = NetworkModule.getInstance(context).communicateSolnolia1().postHiddenMenuAuth(request).execute().body();
            return body.string();
        });
    }
}
