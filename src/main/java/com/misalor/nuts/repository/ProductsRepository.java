package com.misalor.nuts.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import android.content.Context;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.DashboardViewDao;
import com.misalor.nuts.database.dao.ProductDao;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.util.ArrayList;
import java.util.List;

/**
 * The products of the user's homes (each with its dashboard card, see AppDatabase). Calls
 * that return no LiveData touch the database and must run off the main thread.
 */
public class ProductsRepository {
    private final Context context;
    private final AppDatabase database;
    private final ProductDao productDao;
    private final DashboardViewDao dashboardViewDao;

    public ProductsRepository(Context context) {
        this.context = context;
        database = InjectorUtils.getDatabase(context);
        productDao = database.productDao();
        dashboardViewDao = database.dashboardViewDao();
    }

    /** Saves products (their dashboard cards follow, see AppDatabase). */
    public void insert(Product... products) {
        productDao.insertOrReplace(products);
    }

    public void update(Product product) {
        updateProduct(java.util.Collections.singletonList(product));
    }

    public void update(List<Product> products) {
        updateProduct(products);
    }

    public void updateProduct(List<Product> products) {
        productDao.update(products);
    }

    public void delete(String productId) {
        database.runInTransaction(() -> {
            productDao.deleteByProductId(productId);
            database.productOrderDao().delete(productId);
        });
    }

    public Product getProductData(String productId) {
        return productDao.getProductByProductId(productId);
    }

    public LiveData<Product> getProductLiveData(String productId) {
        return new ArchToXLiveData<>(productDao.getProductLiveDataByProductId(productId));
    }

    public LiveData<List<Product>> getProductLiveData() {
        return new ArchToXLiveData<>(productDao.getProductLiveData());
    }

    public List<Product> getProductsList() {
        return productDao.getProductsList();
    }

    public List<Product> getProductListByDeviceCodeAndProductType(String deviceCode, String type) {
        return productDao.getProductListByDeviceCodeAndProductType(deviceCode, type);
    }

    /** Ids of the products of a home. */
    public List<String> getProductByHomeId(String homeId) {
        List<String> ids = new ArrayList<>();
        for (Product product : productDao.getProductByHomeId(homeId)) {
            ids.add(product.productId);
        }
        return ids;
    }

    public LiveData<List<Product>> getProductLiveDataByCurrentHome() {
        return Transformations.switchMap(InjectorUtils.getHomeInfoRepository(context).getCurrentHomeIdLiveData(),
                homeId -> new ArchToXLiveData<>(productDao.getProductLiveDataByHomeId(homeId)));
    }

    public int countsByCurrentHome() {
        return productDao.countsByHomeId(InjectorUtils.getHomeInfoRepository(context).getCurrentHomeId());
    }

    /**
     * The cards of the current home's own (not shared-in) products of the T20 generation, i.e. the
     * appliances with a Wi-Fi module (network type "02") that are neither TVs nor sensors. A home
     * shared with the user holds no own products.
     */
    public LiveData<List<DashboardView>> getOwnT20ProductListLiveDataByCurrentHome() {
        return Transformations.map(Transformations.switchMap(
                InjectorUtils.getHomeInfoRepository(context).getCurrentHomeIdLiveData(),
                homeId -> Transformations.switchMap(new ArchToXLiveData<>(database.homeInfoDao().getHomeInfoLiveData(homeId)),
                        home -> home != null && home.homeShared ? new MutableLiveData<>(new ArrayList<>())
                                : new ArchToXLiveData<>(dashboardViewDao.getDashboardViewLiveDataByHomeId(homeId)))), views -> {
            List<DashboardView> result = new ArrayList<>();
            for (DashboardView view : views) {
                if ("02".equals(view.networkType) && !DeviceType.PRODUCT_TYPE_TV.getType().equals(view.type)
                        && !String.valueOf(view.type).endsWith("_SENSOR")) {
                    result.add(view);
                }
            }
            return result;
        });
    }

    /** Clears the attributes set in the debug editor: every product back to controllable, displayable and ungrouped. */
    public void clearAttribute() {
        List<Product> products = productDao.getProductsList();
        for (Product product : products) {
            product.masterYn = false;
            product.groupableYn = false;
            product.controllableYn = true;
            product.displayableYn = true;
            product.combinedProductYn = false;
        }
        updateProduct(products);
    }
}
