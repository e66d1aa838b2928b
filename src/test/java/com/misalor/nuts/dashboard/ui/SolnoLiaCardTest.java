package com.misalor.nuts.dashboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.ProductState;
import com.misalor.nuts.security.module.SecurityModule;
import com.misalor.nuts.ui.dashboard.ActionListener;
import com.misalor.nuts.ui.dashboard.BindingHolder;
import com.misalor.nuts.ui.dashboard.CustomJavascript;
import com.misalor.nuts.utils.InjectorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The web product card: once the web files pass the gate, the card loads its page with the
 * product's state, and the page's "WebViewResizer" bridge sets the card's height.
 */
@RunWith(RobolectricTestRunner.class)
public class SolnoLiaCardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        for (Class<?> holder : new Class<?>[]{InjectorUtils.class, com.misalor.nuts.database.AppDatabase.class,
                SecurityModule.class}) {
            for (Field field : holder.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                        && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private void install(String name, String text, StringBuilder list) throws Exception {
        File file = new File(context.getFilesDir(), "www/" + name);
        file.getParentFile().mkdirs();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        list.append(hex).append("  ").append(name).append('\n');
    }

    private DashboardView cardOf(Product product) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() ->
                InjectorUtils.getDatabase(context).dashboardViewDao().getDashboardView(product.productId)).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void cardLoadsItsPageAfterTheGateAndTakesThePagesHeight() throws Exception {
        StringBuilder list = new StringBuilder();
        install("index.html", "<html>app</html>", list);
        install("base_card.html", "<html>card</html>", list);
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "www/integrity.sha256"))) {
            out.write(list.toString().getBytes(StandardCharsets.UTF_8));
        }
        Product washer = new Product(UUID.randomUUID().toString(), "MODEL", DeviceType.PRODUCT_TYPE_WASHER.getType(),
                "washer", "", "Washer");
        washer.homeId = "home";
        ProductState state = new ProductState(washer.productId, "MODEL", null,
                "{\"deviceState\":\"on\",\"cell1\":\"Washing\"}");
        Executors.newSingleThreadExecutor().submit(() -> {
            InjectorUtils.getProductsRepository(context).insert(washer);
            InjectorUtils.getDatabase(context).productStateDao().insert(state);
            return null;
        }).get(20, TimeUnit.SECONDS);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        List<String> asked = new CopyOnWriteArrayList<>();
        ActionListener listener = (ActionListener) java.lang.reflect.Proxy.newProxyInstance(
                ActionListener.class.getClassLoader(), new Class<?>[]{ActionListener.class}, (p, m, a) -> {
                    asked.add(m.getName() + " " + a[0]);
                    return null;
                });
        SolnoLiaCard card = new SolnoLiaCard(activity, listener);
        BindingHolder holder = card.createViewHolder(parent, activity);
        parent.addView(holder.itemView);
        card.bindView(holder.getBinding(), cardOf(washer));

        LinearLayout webviewLayout = holder.itemView.findViewById(R.id.webview_layout);
        WebView webView = (WebView) webviewLayout.getChildAt(0);
        String url = null;
        for (int i = 0; i < 200 && url == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(webView).getLastLoadedUrl();
            Thread.sleep(20);
        }
        assertTrue(url, url.startsWith("file://" + new File(context.getFilesDir(), "www").getAbsolutePath()));
        assertTrue(url, url.contains("/base_card.html?name=Washer"));
        assertTrue(url, url.contains("&encodeData="));

        CustomJavascript resizer = (CustomJavascript) shadowOf(webView).getJavascriptInterface("WebViewResizer");
        resizer.changeSize("", "150");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals((int) (150 * activity.getResources().getDisplayMetrics().density),
                webviewLayout.getLayoutParams().height);

        // a tap in the page: its script calls the bridge from a thread of its own
        Thread page = new Thread(() -> resizer.goProductPage(washer.productId, 0));
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("onGoProductPageDelayed " + washer.productId), asked);
    }

    @Test
    public void nothingLoadsWhenTheWebFilesFailTheGate() throws Exception {
        Product washer = new Product(UUID.randomUUID().toString(), "MODEL", DeviceType.PRODUCT_TYPE_WASHER.getType(),
                "washer", "", "Washer");
        ProductState state = new ProductState(washer.productId, "MODEL", null, "{}");
        Executors.newSingleThreadExecutor().submit(() -> {
            InjectorUtils.getProductsRepository(context).insert(washer);
            InjectorUtils.getDatabase(context).productStateDao().insert(state);
            return null;
        }).get(20, TimeUnit.SECONDS);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        SolnoLiaCard card = new SolnoLiaCard(activity, null);
        BindingHolder holder = card.createViewHolder(parent, activity);
        card.bindView(holder.getBinding(), cardOf(washer));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        WebView webView = (WebView) ((ViewGroup) holder.itemView.findViewById(R.id.webview_layout)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(String.valueOf(url), url == null || !url.startsWith("file://"));
    }
}
