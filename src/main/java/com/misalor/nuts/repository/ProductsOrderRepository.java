package com.misalor.nuts.repository;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.DashboardViewDao;
import com.misalor.nuts.database.dao.ProductOrderDao;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.ProductOrder;
import com.misalor.nuts.network.NetworkError;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.utils.InjectorUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * The order of the dashboard's cards: overall (products_order) and inside a room
 * (DashboardView.product_room_order), kept on the device and sent to the servers. Runs off the
 * main thread.
 */
public class ProductsOrderRepository {
    private final Context context;
    private final AppDatabase database;
    private final ProductOrderDao productOrderDao;
    private final DashboardViewDao dashboardViewDao;

    public ProductsOrderRepository(Context context) {
        this.context = context;
        database = InjectorUtils.getDatabase(context);
        productOrderDao = database.productOrderDao();
        dashboardViewDao = database.dashboardViewDao();
    }

    /** Adds an order row; an order of 0 or less puts the product after the last one. */
    public void insert(ProductOrder productOrder) {
        database.runInTransaction(() -> {
            // The count is checked first so the maximum is only read when rows exist. Example:
            // orders 1 to 5 give 6; an empty table gives 1.
            if (productOrder.order <= 0) {
                // Inside the transaction, so two inserts cannot both take the same number.
                productOrder.order = productOrderDao.counts() == 0 ? 1 : (int) productOrderDao.getMaxOrderNumber() + 1;
            }
            productOrderDao.insertOrReplace(productOrder);
        });
    }

    public List<ProductOrder> getProductsOrderList() {
        return productOrderDao.getProductsOrderList();
    }

    /** Moves the cards into the given order (1, 2, 3 ... in list order). */
    public void updateProductsOrder(List<String> ids) {
        database.runInTransaction(() -> {
            // Ids not in the list keep their old numbers, which may then clash with the new ones.
            for (int i = 0; i < ids.size(); i++) {
                productOrderDao.updateProductOrderNumber(i + 1, ids.get(i));
            }
        });
    }

    /** The card of a product with its place in its room; null when there is none. */
    public DashboardView getProductOrder(String id) {
        return dashboardViewDao.getDashboardView(id);
    }

    /** Keeps the room order of the given cards on the device. */
    public void updateRoomOrderNumber(List<DashboardView> views) {
        database.runInTransaction(() -> {
            for (DashboardView view : views) {
                // Null entries are skipped, as in orderBody.
                if (view != null) {
                    dashboardViewDao.update(view);
                }
            }
        });
    }

    /** Same as updateRoomOrderNumber. */
    public void updateProductRoomOrder(List<DashboardView> views) {
        updateRoomOrderNumber(views);
    }

    /**
     * The room sent is the current room from preferences, not one taken from the views; it is ""
     * when none is chosen.
     */
    public NetworkError sendProductOrderInfoByRoomId(Context context, List<DashboardView> views) {
        return send(NetworkModule.getInstance(context).communicateSolnolia2()
                .putProductOrder(roomId(), orderBody(views)));
    }

    /**
     * Same body as sendProductOrderInfoByRoomId, sent to the other server through its IoT
     * endpoint.
     */
    public NetworkError sendProductOrderInfoIOTByRoomId(Context context, List<DashboardView> views) {
        return send(NetworkModule.getInstance(context).communicateSolnolia1()
                .putProductOrderIoT(roomId(), orderBody(views)));
    }

    private String roomId() {
        return InjectorUtils.getRoomInfoRepository(context).getCurrentRoomId();
    }

    private static JsonObject orderBody(List<DashboardView> views) {
        JsonArray products = new JsonArray();
        for (DashboardView view : views) {
            if (view == null) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("productId", view.id);
            // Sends the room order each view already holds; nothing is renumbered here.
            item.addProperty("order", view.product_room_order);
            products.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("products", products);
        return body;
    }

    /** Runs the call: CODE_SUCCESS on resultCode "0000", NETWORK_NOT_CONNECTED when no answer came. */
    static NetworkError send(Call<ResponseBody> call) {
        try {
            // Blocks the calling thread until the server answers.
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful() && response.body() != null
                    && "0000".equals(ResponseParser.resultCode(response.body().string()))) {
                return NetworkError.CODE_SUCCESS;
            }
            // Covers HTTP errors, a missing body and any resultCode other than "0000".
            return NetworkError.CODE_FAIL;
        } catch (IOException e) {
            return NetworkError.NETWORK_NOT_CONNECTED;
        }
    }
}
