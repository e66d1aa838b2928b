package com.misalor.nuts.ui.dashboard;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.network.NetworkError;
import com.misalor.nuts.repository.ProductsOrderRepository;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Saves the order of the dashboard's cards after a drag: the order of the home's cards on the
 * device, or the order of a room's cards on the server and then on the device. Runs off the main
 * thread; each call tells whether the order was saved.
 */
public class ProductsOrderUpdateManager {
    private static ProductsOrderUpdateManager instance;
    private final Context context;

    private ProductsOrderUpdateManager(Context context) {
        // Keeps the application context, since the single instance outlives any activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads never create two instances. Later calls return the first
     * instance, whatever context they pass.
     */
    public static synchronized ProductsOrderUpdateManager getInstance(Context context, LifecycleOwner owner) {
        if (instance == null) {
            instance = new ProductsOrderUpdateManager(context);
        }
        return instance;
    }

    /** The order of the home's cards (the "all" page). */
    public boolean updateProductsOrder(List<DashboardView> products, List<DashboardView> prevProducts) {
        List<DashboardView> cards = productCards(products);
        // Lists are compared element by element with equals. An unchanged order writes nothing and
        // counts as saved.
        if (cards.equals(productCards(prevProducts))) {
            return true;
        }
        List<String> ids = new ArrayList<>();
        for (DashboardView card : cards) {
            ids.add(card.id);
        }
        // Ids go in display order, without the add card.
        InjectorUtils.getProductsOrderRepository(context).updateProductsOrder(ids);
        return true;
    }

    /** The same as {@link #updateProductsOrder}: the home's order is kept on the device. */
    public boolean updateProductsOrderByHome(List<DashboardView> products, List<DashboardView> prevProducts) {
        return updateProductsOrder(products, prevProducts);
    }

    /** The order of a room's cards: sent to the server (IoT products to theirs), then kept. */
    public boolean updateProductsOrderByRoom(List<DashboardView> products, List<DashboardView> prevProducts) {
        List<DashboardView> cards = productCards(products);
        if (cards.equals(productCards(prevProducts))) {
            return true;
        }
        List<DashboardView> iot = new ArrayList<>();
        List<DashboardView> others = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) {
            DashboardView card = cards.get(i);
            // Order is 1-based: the first card gets 1, the third gets 3. It is set on the given
            // cards themselves, so they carry it even if a send below fails.
            card.product_room_order = i + 1;
            // Case is ignored. A null serverType counts as a non-IoT product.
            if (ServerType.IOT_SERVER.getValue().equalsIgnoreCase(card.serverType)) {
                iot.add(card);
            } else {
                others.add(card);
            }
        }
        ProductsOrderRepository repository = InjectorUtils.getProductsOrderRepository(context);
        // IoT products are sent first. A failure returns at once: the other server is not asked,
        // and the device keeps its old order.
        if (!iot.isEmpty() && repository.sendProductOrderInfoIOTByRoomId(context, iot) != NetworkError.CODE_SUCCESS) {
            return false;
        }
        if (!others.isEmpty() && repository.sendProductOrderInfoByRoomId(context, others) != NetworkError.CODE_SUCCESS) {
            return false;
        }
        // The device's order is written only after every needed send succeeded.
        repository.updateRoomOrderNumber(cards);
        return true;
    }

    /** The product cards of a list, without the "add product" card. */
    private static List<DashboardView> productCards(List<DashboardView> list) {
        List<DashboardView> cards = new ArrayList<>();
        if (list != null) {
            for (DashboardView card : list) {
                // Objects.equals lets a card with a null type count as a product.
                if (!Objects.equals(DeviceType.PRODUCT_TYPE_ADD.getType(), card.type)) {
                    cards.add(card);
                }
            }
        }
        return cards;
    }
}
