package com.misalor.nuts.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misalor.nuts.database.dao.DashboardViewDao;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.List;

/**
 * <pre>
 * Repository for Amazon DRS teaser state and supported products
 * </pre>
 */
public class AmazonDRSRepository {
    /**
     * Name returned by getStateName(); it is not a preferences key.
     */
    private static final String AMAZON_DRS_TEASER_PAGE = "GCM_DRS03_teaserPage";
    /**
     * Prefix of the per-product preference key; the product id is appended, so each product keeps
     * its own teaser flag.
     */
    private static final String DRS_TEASER_CHECKED_YN_ = "DRS_TEASER_CHECKED_YN_";
    private DashboardViewDao dashboardViewDao;
    private AppConfigurationRepository configurationRepository;
    private ProductSnapshotRepository snapshotRepository;
    private SharedPreferences sharedPreferences;
    /**
     * Lazily created singleton; getInstance is synchronized so two threads cannot each build one.
     */
    private static AmazonDRSRepository instance = null;

    /**
     * @param context {@link Context}
     */
    private AmazonDRSRepository(Context context) {
        configurationRepository = InjectorUtils.getConfigurationRepository(context);
        snapshotRepository = InjectorUtils.getProductShapshotRepository(context);
        sharedPreferences = InjectorUtils.getPrivateSharedPreference(context);
        dashboardViewDao = InjectorUtils.getDatabase(context).dashboardViewDao();
    }

    /**
     * @param context {@link Context}
     * @return {@link AmazonDRSRepository}
     */
    synchronized public static AmazonDRSRepository getInstance(Context context) {
        if (instance == null) {
            // The first caller's context is kept for the life of the process; later contexts are
            // ignored.
            instance = new AmazonDRSRepository(context);
        }

        return instance;
    }

    /**
     * Check the state of Amazon DRS teaser banner is checked or not
     * @param productId is of product
     * @return true is already checked else false
     */
    private boolean isDRSTeaserChecked(String productId) {
        // Defaults to false, so a product never marked reads as not yet checked.
        return sharedPreferences.getBoolean(DRS_TEASER_CHECKED_YN_ + productId, false);
    }

    /**
     * Check the product id is suppored for Amazon DRS or not
     * @param dashboardView {@link DashboardView}
     * @return true if product is supported else false
     */
    public boolean checkDRSProduct(DashboardView dashboardView) {
        // Once the teaser is marked checked the product is never offered again, whatever its type
        // or country.
        if (isDRSTeaserChecked(dashboardView.id)) {
            return false;
        }

        // These product names are excluded from DRS
        if ("2RES1VE62PFWA".equals(dashboardView.name) || "2REF12EIIFS__".equals(dashboardView.name) ||
                "Signature".equals(dashboardView.name) || "Signature_Studio".equals(dashboardView.name)) {
            return false;
        }

        // Order matters: the name exclusions and country rules below must run before the final
        // type test, since the EU and dishwasher cases share types that the final test accepts.
        String productType = dashboardView.type;
        boolean isSupportedWifiModule = "02".equals(dashboardView.networkType);
        String country = configurationRepository.getAppConfigurationOrDefault().country();
        // Country comparison is case-insensitive; only these five codes count as EU here.
        boolean isEU = "GB".equalsIgnoreCase(country) || "DE".equalsIgnoreCase(country) || "FR".equalsIgnoreCase(country) ||
                "IT".equalsIgnoreCase(country) || "ES".equalsIgnoreCase(country);

        if (isEU && (DeviceType.PRODUCT_TYPE_DRYER.getType().equals(productType) || DeviceType.PRODUCT_TYPE_REFRIGERATOR.getType().equals(productType))) {
            return false;
        } else if (("GB".equalsIgnoreCase(country) || "DE".equalsIgnoreCase(country)) && DeviceType.PRODUCT_TYPE_DISHWASHER.getType().equals(productType)) {
            return false;
        }

        // Only network type "02" qualifies; washer, dryer, dishwasher and refrigerator are the
        // only accepted types.
        return isSupportedWifiModule && (DeviceType.PRODUCT_TYPE_WASHER.getType().equals(productType) ||
                DeviceType.PRODUCT_TYPE_DRYER.getType().equals(productType) ||
                DeviceType.PRODUCT_TYPE_DISHWASHER.getType().equals(productType) ||
                DeviceType.PRODUCT_TYPE_REFRIGERATOR.getType().equals(productType));
    }

    /**
     * Get DRS supported products
     * @return list of products
     */
    public LiveData<List<DashboardView>> getDRSProductList() {
        return dashboardViewDao.getDRSProductList();
    }

    /**
     * Get DRS state parameters
     * @return JSON string holding the product id
     */
    public String getDRSStateParams(DashboardView dashboardView) {
        JsonObject paramObject = new JsonObject();
        Gson gson = new Gson();
        // Gson turns a null id into JsonNull, giving {"productId":null} rather than throwing.
        paramObject.add("productId", gson.toJsonTree(dashboardView.id));
        return gson.toJson(paramObject);
    }

    /**
     * Get DRS Teaser state name
     * @return name of DRS Teaser state
     */
    public String getStateName() {
        return AMAZON_DRS_TEASER_PAGE;
    }

    /**
     * Store the state of Amazon DRS teaser banner
     * @param productId of AP
     * @param checked of banner
     */
    public void setDRSTeaserChecked(String productId, boolean checked) {
        // apply() writes asynchronously, so a read right after sees the new value in memory but it
        // may not yet be on disk.
        sharedPreferences.edit().putBoolean(DRS_TEASER_CHECKED_YN_ + productId, checked).apply();
    }
}
