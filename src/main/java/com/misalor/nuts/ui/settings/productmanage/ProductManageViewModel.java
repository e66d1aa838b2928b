package com.misalor.nuts.ui.settings.productmanage;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.repository.ProductsRepository;
import com.misalor.nuts.repository.RoomInfoRepository;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The rooms and products of one home, for the screens that list them (the widget setups and the
 * product management).
 */
public class ProductManageViewModel {
    /**
     * Each caller builds its own instance. Nothing is shared or kept across a configuration
     * change.
     */
    private final ProductsRepository productsRepository;
    private final RoomInfoRepository roomInfoRepository;

    public ProductManageViewModel(Context context) {
        productsRepository = InjectorUtils.getProductsRepository(context);
        roomInfoRepository = InjectorUtils.getRoomInfoRepository(context);
    }

    /** The rooms of the home, as the current home's room list holds them. */
    public LiveData<List<RoomInfo>> getRoomViewModelData(String homeId) {
        // The repository gives only the current home's rooms. Any other homeId therefore yields an
        // empty list.
        return Transformations.map(roomInfoRepository.getRoomInfoByCurrentHome(), rooms -> {
            List<RoomInfo> result = new ArrayList<>();
            // A null list from the repository gives an empty list.
            if (rooms != null) {
                for (RoomInfo room : rooms) {
                    if (homeId.equals(room.homeId)) {
                        result.add(room);
                    }
                }
            }
            return result;
        });
    }

    /** The products of the home, read from the database in the background. */
    public LiveData<List<Product>> getProductViewModelDataByHomeId(String homeId) {
        MutableLiveData<List<Product>> data = new MutableLiveData<>();
        // Each call reads once into a new LiveData. Later database changes are not picked up.
        AsyncTask.execute(() -> {
            List<Product> products = new ArrayList<>();
            for (String productId : productsRepository.getProductByHomeId(homeId)) {
                Product product = productsRepository.getProductData(productId);
                // Ids that have no product data are skipped.
                if (product != null) {
                    products.add(product);
                }
            }
            // postValue, because this runs off the main thread.
            data.postValue(products);
        });
        return data;
    }
}
