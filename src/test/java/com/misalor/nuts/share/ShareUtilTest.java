package com.misalor.nuts.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.sharedlib.SharedLibrary;
import com.misalor.nuts.sharedlib.secureValue.SecurityStringEnum;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A share link made for a product (signed, with the server's one-time password sealed in it) is
 * read back by the accepting side, which shows the shared product; a changed link is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Set before any link is made or read, so making and checking a link use the same value.
        SharedLibrary.getInstance(context).set(SecurityStringEnum.STQ_Native_PW, "share-secret");
        server = new BackendServer().start();
        ServerModeRepository serverMode = InjectorUtils.getServerModeRepository(context);
        // The share steps call the backend for the current mode, so they go to the local server
        // here.
        serverMode.setServerUrl(ServerType.SOLNOLIA_SERVER, serverMode.getServerMode().backendMode, server.url());

        User user = new User();
        user.userNo = "user-7";
        // The user table is cleared and then left holding only "user-7". Blocking on get() means
        // this is done before any test starts.
        Executors.newSingleThreadExecutor().submit(() -> {
            AppDatabase.getInstance(context).userDao().deleteAll();
            return AppDatabase.getInstance(context).userDao().insertOrReplace(user);
        }).get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String makeLink(Product product) throws InterruptedException {
        JsonArray productData = ShareUtil.getProductJsonData(context, product);
        AtomicReference<String> link = new AtomicReference<>();
        // Two callbacks are chained: the link string comes first, then the one-time password is
        // sealed into it. Only the second callback sets the result.
        ShareUtil.getABLinkString(context, productData, abLink ->
                ShareUtil.certificateOTP(context, abLink.getString(), productData, result -> link.set(result.getString())));
        // Polls for up to 100 × 50 ms = 5 s, idling the main looper each time so callbacks posted
        // there can run. If no link arrives, the assertion below fails.
        for (int i = 0; i < 100 && link.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(link.get());
        return link.get();
    }

    /** The link opens the app's accepting screen, as a tap on it or a scanned code does. */
    private String accept(String link) {
        // CATEGORY_BROWSABLE matches how a browser or scanner opens the link. The resolve check
        // proves the manifest routes it to the accepting screen.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo opener = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ShareAcceptActivity.class.getName(), opener.activityInfo.name);
        ShareAcceptActivity activity = Robolectric.buildActivity(ShareAcceptActivity.class, intent).setup().get();
        return ((TextView) activity.findViewById(R.id.share_accept_message)).getText().toString();
    }

    @Test
    public void linkMadeForProductIsReadBackByAcceptSide() throws Exception {
        Product product = new Product("prod-1", "washer", "201", "WM", "", "Washer");
        product.apiVersion = "thinq2";

        String link = makeLink(product);

        assertEquals(ShareUtil.VALIDITY_CHECK_SUCCESS, ShareUtil.validityCheckData(context, link));
        // The first device in the decoded payload must be the product the link was made for.
        assertEquals("prod-1", ShareUtil.handleDeepLink(context, link).getAsJsonArray("devices")
                .get(0).getAsJsonObject().get("deviceId").getAsString());
        assertTrue(accept(link).contains("Washer"));
    }

    @Test
    public void changedLinkIsRefused() throws Exception {
        Product product = new Product("prod-2", "dryer", "202", "DR", "", "Dryer");
        product.apiVersion = "thinq2";
        String link = makeLink(product);

        // Adding a digit after "&e=" changes a parameter's value but keeps the URL well formed, so
        // only the signature check can catch it. A link without "&e=" would come back unchanged,
        // and the assertion would fail.
        String changed = link.replace("&e=", "&e=9");

        assertEquals(ShareUtil.INVALID_SIGNATURE, ShareUtil.validityCheckData(context, changed));
        // The accepting screen shows the invalid-link message instead of a product.
        assertEquals(context.getString(R.string.CP_PRODUCT_SHARE_INVALID), accept(changed));
    }
}
