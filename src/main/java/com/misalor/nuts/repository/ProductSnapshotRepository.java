package com.misalor.nuts.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ProductStateDao;
import com.misalor.nuts.database.entities.ProductState;
import com.misalor.nuts.database.entities.ProductStateAndProduct;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.util.List;

/**
 * The last state the products reported (product_state). Calls that return no LiveData must run
 * off the main thread.
 */
public class ProductSnapshotRepository {
    /**
     * Only state rows are touched here; the products themselves belong to ProductsRepository.
     */
    private final ProductStateDao productStateDao;

    public ProductSnapshotRepository(Context context) {
        AppDatabase database = InjectorUtils.getDatabase(context);
        productStateDao = database.productStateDao();
    }

    /** Keeps a product's state, replacing the one before. */
    public void updateProductState(ProductState state) {
        // One row per product: a new report replaces the old one rather than adding history.
        productStateDao.insertOrReplace(state);
    }

    public ProductState getProductState(String productId) {
        return productStateDao.getProductStateById(productId);
    }

    public LiveData<ProductState> getProductStateLiveData(String productId) {
        // Wrapped so callers get an androidx LiveData.
        return new ArchToXLiveData<>(productStateDao.getLiveProductStateById(productId));
    }

    public LiveData<List<ProductStateAndProduct>> getProductStateAndProductList(List<String> productIds) {
        return new ArchToXLiveData<>(productStateDao.getLiveProductStateAndProductListByIds(productIds));
    }
}
