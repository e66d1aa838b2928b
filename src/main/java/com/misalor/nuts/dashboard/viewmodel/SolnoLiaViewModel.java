package com.misalor.nuts.dashboard.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.misalor.nuts.dashboard.web.utils.ConverterTable;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.DashboardViewType;
import com.misalor.nuts.database.entities.Module;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.ProductGroup;
import com.misalor.nuts.database.entities.ProductStateAndProduct;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.JsonHelper;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What a web product card shows: the products (or the group) behind the card, their states, the
 * product's name and icon, whether it is new (registered within a day), and the download state
 * of the web module that draws the card.
 */
public class SolnoLiaViewModel extends ViewModel {
    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long NEW_PRODUCT_MILLIS = TimeUnit.DAYS.toMillis(1);

    private final Context context;

    SolnoLiaViewModel(Context context) {
        // Only the application context is kept, so the view model does not hold an activity.
        this.context = context.getApplicationContext();
    }

    private AppDatabase database() {
        return InjectorUtils.getDatabase(context);
    }

    public LiveData<Boolean> getProductNewIcon(String productId) {
        // A product is new when its registration time is set (above 0) and less than a day ago:
        // registered 23 hours ago gives true, 25 hours ago false. A missing product gives false.
        // The value is worked out again only when the product changes, not as time passes.
        return Transformations.map(InjectorUtils.getProductsRepository(context).getProductLiveData(productId),
                product -> product != null && product.regiTimestamp > 0
                        && System.currentTimeMillis() - product.regiTimestamp < NEW_PRODUCT_MILLIS);
    }

    /** The icon of the product's type. */
    public int getProductIcon(Product product) {
        return ConverterTable.getProductTypeIcon(context, product.moduleName,
                ConverterTable.moduleNameToType(product.moduleName), product);
    }

    /** The product's name as it changes; null once the product is gone. */
    public LiveData<String> getProductAlais(String productId) {
        return Transformations.map(InjectorUtils.getProductsRepository(context).getProductLiveData(productId),
                product -> product == null ? null : product.alias);
    }

    /** The products behind a card: the group's devices, or the product itself. Not on the main thread. */
    public List<Product> getProductList(DashboardView view) {
        List<Product> products = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // Only a group card with a device list reads ids from the devices JSON. Any other card, or
        // a group without devices, looks up its own id.
        if (DashboardViewType.GROUP.getKind().equals(view.kind) && view.devices != null) {
            ids.addAll(JsonHelper.fromString(view.devices));
        } else {
            ids.add(view.id);
        }
        for (String id : ids) {
            Product product = InjectorUtils.getProductsRepository(context).getProductData(id);
            // Ids without a stored product are skipped, so the result can be shorter than the ids,
            // or empty.
            if (product != null) {
                products.add(product);
            }
        }
        return products;
    }

    /** The group behind a group card. Not on the main thread. */
    public List<ProductGroup> getProductGroupList(DashboardView view) {
        List<ProductGroup> groups = new ArrayList<>();
        // At most one group is returned; an unknown id gives an empty list.
        ProductGroup group = InjectorUtils.getProductGroupRepository(context).getProductGroupData(view.id);
        if (group != null) {
            groups.add(group);
        }
        return groups;
    }

    public LiveData<List<ProductStateAndProduct>> getLiveProductStateAndProductListByIds(List<String> productIds) {
        return new ArchToXLiveData<>(database().productStateDao().getLiveProductStateAndProductListByIds(productIds));
    }

    public LiveData<List<ProductStateAndProduct>> getLiveProductGroupStateAndProductListByIds(List<String> groupIds) {
        return new ArchToXLiveData<>(database().productGroupStateDao().getLiveProductGroupStateAndProductListByIds(groupIds));
    }

    /** The picture of the product's current mode; no mode pictures are kept on the device. */
    public LiveData<String> getModeImageUrl(Product product) {
        return new MutableLiveData<>();
    }

    /** The web modules that draw the products' cards. */
    public LiveData<List<Module>> getModuleDownloadStatus(List<Product> products) {
        // One type code per product, with duplicates kept.
        List<String> types = new ArrayList<>();
        for (Product product : products) {
            types.add(ConverterTable.getProductTypeCodeName(product));
        }
        return new ArchToXLiveData<>(InjectorUtils.getModuleRepository(context).getModulesLiveData(types));
    }

    /** Tells (true) each time one of the products' web modules finishes downloading. */
    public LiveData<Boolean> moduleDownloadCompleted(List<Product> products) {
        MediatorLiveData<Boolean> completed = new MediatorLiveData<>();
        // Held in an array so the lambda can change it. It starts false, so modules already
        // downloaded at the first report send nothing.
        final boolean[] wasDownloading = {false};
        completed.addSource(getModuleDownloadStatus(products), modules -> {
            boolean downloading = false;
            for (Module module : modules) {
                downloading |= module.isDownloading();
            }
            // Fires only on a change from some module downloading to none. Reports [downloading]
            // then [done] give true once. An empty module list counts as not downloading.
            if (wasDownloading[0] && !downloading) {
                completed.setValue(true);
            }
            wasDownloading[0] = downloading;
        });
        return completed;
    }

    public static class Factory implements ViewModelProvider.Factory {
        private final Context context;

        public Factory(Context context, LifecycleOwner lifecycleOwner) {
            this.context = context;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // modelClass is not checked; this factory only ever makes a SolnoLiaViewModel.
            return (T) new SolnoLiaViewModel(context);
        }
    }
}
