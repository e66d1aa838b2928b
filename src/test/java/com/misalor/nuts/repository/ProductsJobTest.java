package com.misalor.nuts.repository;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import org.robolectric.RuntimeEnvironment;

import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.ProductOrder;
import com.misalor.nuts.database.entities.ProductState;
import com.misalor.nuts.utils.InjectorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Products: saved, listed by home, reordered, their state by id, and live updates. */
@RunWith(RobolectricTestRunner.class)
public class ProductsJobTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each test runs in a new Robolectric application with a new main looper, while the app keeps its
     * database, repositories and LiveData executors in statics: those are let go here.
     */
    public static void freshProcess() throws Exception {
        for (Class<?> holder : new Class<?>[]{InjectorUtils.class, com.misalor.nuts.database.AppDatabase.class,
                com.misalor.nuts.network.NetworkModule.class, com.misalor.nuts.download.ModuleDownloadService.class,
                com.misalor.nuts.security.module.SecurityModule.class}) {
            for (java.lang.reflect.Field field : holder.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                        && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        androidx.arch.core.executor.ArchTaskExecutor.getInstance().setDelegate(new androidx.arch.core.executor.DefaultTaskExecutor());
        android.arch.core.executor.ArchTaskExecutor.getInstance().setDelegate(new android.arch.core.executor.DefaultTaskExecutor());
    }

    @org.junit.Before
    public void setUp() throws Exception {
        freshProcess();
    }

    /** Room refuses the main thread; the screens call these from a worker too. */
    public static <T> T background(Callable<T> job) throws Exception {
        return Executors.newSingleThreadExecutor().submit(job).get(10, TimeUnit.SECONDS);
    }

    static <T> T awaitValue(LiveData<T> data, java.util.function.Predicate<T> until) throws Exception {
        List<T> seen = new ArrayList<>();
        data.observeForever(seen::add);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!seen.isEmpty() && until.test(seen.get(seen.size() - 1))) {
                return seen.get(seen.size() - 1);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no value came: " + seen);
    }

    private static Product product(String homeId, String alias) {
        Product product = new Product(UUID.randomUUID().toString(), "MODEL", DeviceType.PRODUCT_TYPE_WASHER.getType(),
                "washer", "", alias);
        product.homeId = homeId;
        return product;
    }

    @Test
    public void productsOfAHomeAreListedReorderedAndFollowed() throws Exception {
        ProductsRepository products = InjectorUtils.getProductsRepository(context);
        ProductsOrderRepository orders = InjectorUtils.getProductsOrderRepository(context);
        String home = UUID.randomUUID().toString();
        Product washer = product(home, "washer");
        Product dryer = product(home, "dryer");
        Product elsewhere = product(UUID.randomUUID().toString(), "other");

        LiveData<List<Product>> live = products.getProductLiveData();
        background(() -> {
            products.insert(washer, dryer, elsewhere);
            orders.insert(new ProductOrder(washer.productId, 0, "washer"));
            orders.insert(new ProductOrder(dryer.productId, 0, "washer"));
            return null;
        });

        assertEquals(Arrays.asList(washer.productId, dryer.productId), background(() -> products.getProductByHomeId(home)));
        assertEquals(DeviceType.PRODUCT_TYPE_WASHER, DeviceType.get(background(() -> products.getProductData(dryer.productId)).type));

        background(() -> {
            orders.updateProductsOrder(Arrays.asList(dryer.productId, washer.productId));
            return null;
        });
        List<String> ordered = new ArrayList<>();
        for (ProductOrder order : background(orders::getProductsOrderList)) {
            if (order.id.equals(washer.productId) || order.id.equals(dryer.productId)) {
                ordered.add(order.id);
            }
        }
        assertEquals(Arrays.asList(dryer.productId, washer.productId), ordered);

        // a rename reaches the observers of the product list
        dryer.alias = "dryer 2";
        background(() -> {
            products.update(dryer);
            return null;
        });
        awaitValue(live, list -> list.stream().anyMatch(p -> p.productId.equals(dryer.productId) && "dryer 2".equals(p.alias)));
        assertEquals("dryer 2", background(() -> InjectorUtils.getDatabase(context).dashboardViewDao()
                .getDashboardView(dryer.productId)).alias);
    }

    /** Auto replenishment's own T20 products: the current home's connected appliances, no sensor, none of a shared home. */
    @Test
    public void ownT20ProductsLeaveOutSensorsAndSharedHomes() throws Exception {
        HomeInfoRepository homes = InjectorUtils.getHomeInfoRepository(context);
        HomeInfo own = homes.makeNewHome("Own", 0);
        HomeInfo shared = homes.makeNewHome("Friend's", 1);
        shared.homeShared = true;
        Product washer = new Product("w1", "WM-1", "201", "washer", "", "Washer", "", "02", "", 0L, "");
        Product sensor = new Product("s1", "AS-1", "AIR_SENSOR", "sensor", "", "Air", "", "02", "", 0L, "");
        Product dryer = new Product("d1", "DR-1", "202", "dryer", "", "Dryer", "", "02", "", 0L, "");
        washer.homeId = own.homeId;
        sensor.homeId = own.homeId;
        dryer.homeId = shared.homeId;
        background(() -> {
            homes.addHomeInfo(own);
            homes.addHomeInfo(shared);
            homes.setCurrentHomeId(own.homeId);
            InjectorUtils.getProductsRepository(context).insert(washer, sensor, dryer);
            return null;
        });
        LiveData<List<DashboardView>> ownT20 = InjectorUtils.getProductsRepository(context).getOwnT20ProductListLiveDataByCurrentHome();
        awaitValue(ownT20, list -> list.size() == 1 && "w1".equals(list.get(0).id));
        homes.setCurrentHomeId(shared.homeId);
        awaitValue(ownT20, List::isEmpty);
    }

    @Test
    public void stateOfAProductIsFoundByIdAndGoesWithTheProduct() throws Exception {
        ProductsRepository products = InjectorUtils.getProductsRepository(context);
        ProductSnapshotRepository snapshots = InjectorUtils.getProductShapshotRepository(context);
        Product washer = product(UUID.randomUUID().toString(), "washer");
        background(() -> {
            products.insert(washer);
            snapshots.updateProductState(new ProductState(washer.productId, "MODEL", "show", "<b>on</b>"));
            snapshots.updateProductState(new ProductState(washer.productId, "MODEL", "show", "<b>off</b>"));
            return null;
        });
        assertEquals("<b>off</b>", background(() -> snapshots.getProductState(washer.productId)).displayHtml);
        assertEquals("washer", awaitValue(snapshots.getProductStateAndProductList(Arrays.asList(washer.productId)),
                list -> !list.isEmpty()).get(0).alias);

        background(() -> {
            products.delete(washer.productId);
            return null;
        });
        assertNull(background(() -> snapshots.getProductState(washer.productId)));
        assertTrue(background(() -> InjectorUtils.getDatabase(context).dashboardViewDao().getDashboardView(washer.productId)) == null);
    }
}
