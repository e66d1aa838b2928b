package com.misalor.nuts.repository;

import androidx.lifecycle.LiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.misalor.nuts.database.dao.ProductDao;
import com.misalor.nuts.database.entities.AutoValueGsonFactory;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.ProductServerInfo;
import com.misalor.nuts.model.ModelTypeList;
import com.misalor.nuts.network.INetworkModule;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.JsonHelper;
import com.misalor.nuts.utils.livedata.DistinctLiveData;
import com.misalor.nuts.utils.livedata.SharedPreferenceLiveData;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Response;

import timber.log.Timber;

public class ProductsServerInfoRepository {
    private static ProductsServerInfoRepository instance;
    /**
     * Wrapped in a synchronized list; compound updates still take its lock explicitly so readers
     * never see it half replaced.
     */
    protected List<ProductServerInfo> mProductServerInfos = Collections.synchronizedList(new ArrayList<ProductServerInfo>());

    private ModuleRepository moduleRepository;
    private ProductDao productDao;
    private final Gson gson;
    private Context context;
    private final SharedPreferences preferences;

    private ProductsServerInfoRepository(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
        gson = new GsonBuilder().registerTypeAdapterFactory(AutoValueGsonFactory.create()).create();
        moduleRepository = InjectorUtils.getModuleRepository(context);
        productDao = InjectorUtils.getDatabase(context).productDao();
    }

    public static synchronized ProductsServerInfoRepository getInstance(Context context, SharedPreferences preferences) {
        if (instance == null) {
            instance = new ProductsServerInfoRepository(context, preferences);
        }
        return instance;
    }

    /**
     * Runs a blocking network call, so it must not run on the main thread. The cache is rebuilt
     * only when the category string differs from the stored one.
     */
    private void refreshModelTypeList() {
        Timber.d("Runtime, refresh modelTypeList: call");
        INetworkModule networkModule = NetworkModule.getInstance(context).communicateSolnolia2();
        try {
            Response<ModelTypeList> modelTypeListResponse = networkModule.getModelTypesList().execute();
            if (modelTypeListResponse.isSuccessful()) {
                String resultCode = modelTypeListResponse.body().getResultCode();
                if (resultCode.equals("0000")) {
                    String category = modelTypeListResponse.body().getResult().getCategory();
                    if (needUpdateProductsServerInfoPrefs(category)) {
                        saveCategory(category);
                        // parsingProductServerInfoWithData already replaces the list under the
                        // same lock; the outer clear and addAll repeat that step with the same
                        // content.
                        synchronized (mProductServerInfos) {
                            mProductServerInfos.clear();
                            mProductServerInfos.addAll(parsingProductServerInfoWithData(category));
                        }
                        Timber.d("Runtime, modelTypeList: result network - %s", category);
                    }
                } else {
                    Timber.d("Runtime, onResponse: result network error - %s", resultCode);
                }
            } else {
                Timber.d("Runtime, onResponse: error - %s", modelTypeListResponse.errorBody());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveCategory(String category) {
        preferences.edit().putString("ProductsServerInfo", category).apply();
    }

    /**
     * True when the stored category string differs, including the first run when nothing is stored
     * yet.
     */
    public boolean needUpdateProductsServerInfoPrefs(@NonNull String productsServerInfo) {
        return !TextUtils.equals(preferences.getString("ProductsServerInfo", ""), productsServerInfo);
    }

    public boolean needUpdateProductsServerInfo(@NonNull String productsServerInfo) {
        Timber.d("Runtime, !TextUtils.isEmpty(productsServerInfo). %b", !TextUtils.isEmpty(productsServerInfo));
        Timber.d("Runtime, getProductServerInfos().isEmpty(). %b", getProductServerInfos().isEmpty());
        // True only for non-empty input while the in-memory cache is still empty.
        return (!TextUtils.isEmpty(productsServerInfo) && getProductServerInfos().isEmpty());
    }

    /**
     * Parses a JSON array of server info entries, and as a side effect replaces the cached list
     * with the result.
     */
    public List<ProductServerInfo> parsingProductServerInfoWithData(@NonNull String productsServerInfo) {
        List<ProductServerInfo> productServerInfosResponse = new ArrayList<>();
        Timber.d("Runtime, parsingProductServerInfoWithData.");
        for (JsonElement productServerJson : JsonHelper.parseJsonArray(productsServerInfo)) {
            productServerInfosResponse.add(gson.fromJson(productServerJson, ProductServerInfo.class));
        }
        setProductServerInfo(productServerInfosResponse);

        Timber.d("Runtime, return parsingProductServerInfoWithData. %s,", productServerInfosResponse);
        return productServerInfosResponse;
    }

    /**
     * Only device types that DeviceType does not recognise are runtime candidates.
     */
    public boolean isPossibleRuntimeProduct(String type) {
        switch (DeviceType.get(type)) {
            case PRODUCT_TYPE_UNKOWN:
                return true;
            default:
                return false;
        }
    }

    /**
     * When a gmodule is present, only the module name is compared; otherwise the icon URL is
     * compared.
     */
    public boolean needUpdateProductInfo(@NonNull Product product) {
        ProductServerInfo productServerInfo;
        if ((productServerInfo = getRuntimeProductInfo(product)) != null) {
            Timber.d("Runtime, needUpdateProductInfo, %s,", product.name);
            if (!TextUtils.isEmpty(productServerInfo.getGmodule())) {
                return !product.moduleName.equals(productServerInfo.getGmodule());
            } else {
                return !product.iconUrl.equals(productServerInfo.getImageIcon());
            }
        }
        return false;

    }

    /**
     * Runs on the io scheduler. Only products whose module or icon differ are synced, written
     * back, and then the module repository is refreshed.
     */
    public void checkUpdateInfo() {
        Flowable.fromCallable(() -> productDao.getProductsList())
                .flatMapIterable(products -> products)
                .filter(product -> needUpdateProductInfo(product))
                .map(product -> syncProduct(product))
                .toList()
                .subscribeOn(Schedulers.io())
                .subscribe(updatedProducts -> {
                    Timber.d("Runtime, server update %d, %s", updatedProducts.size(), updatedProducts);
                    productDao.update(updatedProducts);
                    moduleRepository.refresh();
                }, error ->{
                    error.printStackTrace();
                });
    }

    public ProductServerInfo getRuntimeProductInfo(Product product) {
        return getRuntimeProductInfo(product.type, product.deviceCode, product.name);
    }

    /**
     * Device codes containing "AQARA" use a separate lookup where the code contains the entry's
     * type code, not equals it.
     */
    public ProductServerInfo getRuntimeProductInfo(String deviceType, String deviceTypeCode, String productName) {
        if (!TextUtils.isEmpty(deviceTypeCode) && deviceTypeCode.contains("AQARA")) {
            return getAqaraProductInfo(deviceType, deviceTypeCode, productName);
        }
        return getNormalProductInfo(deviceType, deviceTypeCode, productName);
    }

    private ProductServerInfo getNormalProductInfo(String deviceType, String deviceTypeCode, String productName) {
        List<ProductServerInfo> productServerInfos = getProductServerInfos();
        for (ProductServerInfo productServerInfo : productServerInfos) {
            List<ProductServerInfo.ItemDepth2> itemDepth2s = productServerInfo.getItemDepth2();
            for (ProductServerInfo.ItemDepth2 itemDepth2 : itemDepth2s) {
                String tempDeviceType = itemDepth2.getDeviceType();
                String tempDeviceTypeCode = itemDepth2.getTypeCode();
                // Lookup order: exact type and code at depth 2, then a depth-3 code or a depth-3
                // code found inside the product name, and the depth-2 entry is returned in both
                // depth-3 cases. Sub-items are checked only when the depth-2 type does not match.
                if (!TextUtils.isEmpty(tempDeviceType) && tempDeviceType.equals(deviceType)) {
                    if (!TextUtils.isEmpty(tempDeviceTypeCode) && tempDeviceTypeCode.equals(deviceTypeCode)) {
                        Timber.i("Runtime, getNormalProductInfo, %s", itemDepth2.toString());
                        return itemDepth2;
                    }
                    List<ProductServerInfo.ItemDepth3> itemDepth3s = itemDepth2.getItemDepth3();
                    for (ProductServerInfo.ItemDepth3 itemDepth3 : itemDepth3s) {
                        String tempDeviceTypeCode2 = itemDepth3.getTypeCode();
                        if (!TextUtils.isEmpty(tempDeviceTypeCode2) && tempDeviceTypeCode2.equals(deviceTypeCode)) {
                            Timber.i("Runtime, getNormalProductInfo, %s", itemDepth3.toString());
                            return itemDepth2;
                        } else if (!TextUtils.isEmpty(productName) && productName.contains(tempDeviceTypeCode2)) {
                            Timber.i("Runtime, getNormalProductInfo, %s", itemDepth3.toString());
                            return itemDepth2;
                        }
                    }
                } else if ("Y".equals(itemDepth2.getSubItemsExistsYn())) {
                    List<ProductServerInfo.ItemDepth2> subItems = itemDepth2.getSubItems();
                    for (ProductServerInfo.ItemDepth2 subItem : subItems) {
                        String tempDeviceType2 = subItem.getDeviceType();
                        String tempDeviceTypeCode2 = subItem.getTypeCode();
                        if (!TextUtils.isEmpty(tempDeviceType2) && tempDeviceType2.equals(deviceType)) {
                            if (!TextUtils.isEmpty(tempDeviceTypeCode2) && tempDeviceTypeCode2.equals(deviceTypeCode)) {
                                Timber.i("Runtime, getNormalProductInfo, %s", subItem.toString());
                                return subItem;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private ProductServerInfo getAqaraProductInfo(String deviceType, String deviceTypeCode, String productName) {
        List<ProductServerInfo> productServerInfos = getProductServerInfos();
        for (ProductServerInfo productServerInfo : productServerInfos) {
            List<ProductServerInfo.ItemDepth2> itemDepth2s = productServerInfo.getItemDepth2();
            for (ProductServerInfo.ItemDepth2 itemDepth2 : itemDepth2s) {
                String tempDeviceTypeCode = itemDepth2.getTypeCode();
                // The first depth-2 entry whose code appears in the device code wins. Its depth-3
                // entry with a matching type is preferred, otherwise the depth-2 entry itself is
                // returned.
                if (!TextUtils.isEmpty(deviceTypeCode) && deviceTypeCode.contains(tempDeviceTypeCode)) {
                    List<ProductServerInfo.ItemDepth3> itemDepth3s = itemDepth2.getItemDepth3();
                    for (ProductServerInfo.ItemDepth3 itemDepth3 : itemDepth3s) {
                        String tempDeviceType = itemDepth3.getDeviceType();
                        if (!TextUtils.isEmpty(tempDeviceType) && tempDeviceType.equals(deviceType)) {
                            Timber.i("Runtime, getAqaraProductInfo, %s", itemDepth3.toString());
                            return itemDepth3;
                        }
                    }
                    Timber.i("Runtime, getAqaraProductInfo, %s", itemDepth2.toString());
                    return itemDepth2;
                }
            }
        }
        return null;
    }

    /**
     * Returns a snapshot copy, so callers can iterate while the cache is being replaced.
     */
    public List<ProductServerInfo> getProductServerInfos() {
        return new CopyOnWriteArrayList<>(mProductServerInfos);
    }

    public void setProductServerInfo(@NonNull List<ProductServerInfo> productServerInfos) {
        synchronized (mProductServerInfos) {
            mProductServerInfos.clear();
            mProductServerInfos.addAll(productServerInfos);
        }
    }

    /**
     * Collects distinct, non-empty gmodule and rmodule names from depth 2 and depth 3, in the
     * order first seen.
     */
    public List<String> getModulesByServerInfo() {
        List<ProductServerInfo> serverInfos = getProductServerInfos();
        List<String> runtimeModuleList = new ArrayList<>();

        Timber.d("Runtime, getModulesByServerInfo %s", serverInfos);

        for (ProductServerInfo productServerInfo : serverInfos) {
            List<ProductServerInfo.ItemDepth2> depth2List = productServerInfo.getItemDepth2();
            for (ProductServerInfo.ItemDepth2 depth2 : depth2List) {
                addModuleIfAbsent(runtimeModuleList, depth2.getGmodule());
                addModuleIfAbsent(runtimeModuleList, depth2.getRmodule());

                List<ProductServerInfo.ItemDepth3> depth3List = depth2.getItemDepth3();
                for (ProductServerInfo.ItemDepth3 depth3 : depth3List) {
                    addModuleIfAbsent(runtimeModuleList, depth3.getGmodule());
                    addModuleIfAbsent(runtimeModuleList, depth3.getRmodule());
                }
            }
        }
        return runtimeModuleList;
    }

    private void addModuleIfAbsent(List<String> moduleList, String moduleName) {
        if (!TextUtils.isEmpty(moduleName)) {
            if (!moduleList.contains(moduleName)) {
                moduleList.add(moduleName);
            }
        }
    }

    /**
     * Each module gives three paths, for example "abc" gives "wpm/abc/route.js",
     * "wpm/abc/decisiontree.js" and "wpm/abc/style.css".
     */
    public List<String> getModulesIndexPath() {
        List<String> moduleList = getModulesByServerInfo();
        List<String> moduleIndexList = new ArrayList<>();
        for (String moduleName : moduleList) {
            moduleIndexList.add("wpm/" + moduleName + "/route.js");
            moduleIndexList.add("wpm/" + moduleName + "/decisiontree.js");
            moduleIndexList.add("wpm/" + moduleName + "/style.css");

        }
        return moduleIndexList;
    }

    /**
     * Known device types are always valid. Unknown ones are valid only when server info matches
     * them.
     */
    public boolean checkValidDeviceType(@NonNull Product product) {
        if (isPossibleRuntimeProduct(product.type)) {
            ProductServerInfo productServerInfo = getRuntimeProductInfo(product.type, product.deviceCode, product.name);
            Timber.i("Runtime, checkValidDeviceType, %s", productServerInfo);
            return productServerInfo != null;
        }
        return true;

    }
    /**
     * Mutates and returns the same Product; empty server values never overwrite existing ones.
     */
    public Product syncProduct(Product product) {
        ProductServerInfo productServerInfo = getRuntimeProductInfo(product);
        if (productServerInfo != null) {
            if (!TextUtils.isEmpty(productServerInfo.getGmodule())) {
                product.moduleName = productServerInfo.getGmodule();
            }

            if (!TextUtils.isEmpty(productServerInfo.getImageIcon())) {
                product.iconUrl = productServerInfo.getImageIcon();
            }
        }
        return product;
    }
    /**
     * Blocks the calling thread until every product is synced.
     */
    public List<Product> syncProducts(List<Product> products) {
        return Flowable.fromIterable(products)
                .map( product -> syncProduct(product))
                .toList()
                .blockingGet();
    }




    public void refreshRuntimeProductsInfo() {
        refreshModelTypeList();
    }

    /**
     * Emits the stored category string, with "" when none is stored; distinct wrapping suppresses
     * repeated equal values.
     */
    public LiveData<String> getProductsServerInfoLiveData() {
        return new DistinctLiveData<>(new SharedPreferenceLiveData<>(preferences, "ProductsServerInfo", ""));
    }

    public String getPreferenceRuntimeModulePaths() {
        return preferences.getString("runtime_modules", "");
    }
    public void setPreferenceRuntimeModulePaths(String path) {
        preferences.edit().putString("runtime_modules", path).apply();
    }

}
