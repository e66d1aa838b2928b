package com.misalor.nuts.ui.dashboard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.misalor.nuts.utils.InjectorUtils;

/**
 * Staggered grid whose span count comes from a stored user setting or from the number of products.
 */
public class ProductGridLayoutManager extends StaggeredGridLayoutManager {

    public static final int PRODUCTS_LAYOUT_AUTO = 0;
    /**
     * This is the stored setting value, not a span count. 1X maps to 10, while 2X and 3X map to 1
     * and 2.
     */
    public static final int PRODUCTS_LAYOUT_1X = 10;
    public static final int PRODUCTS_LAYOUT_2X = 1;
    public static final int PRODUCTS_LAYOUT_3X = 2;

    public static final int GRID_1X_SPAN_COUNT = 1;
    public static final int GRID_2X_SPAN_COUNT = 2;
    public static final int GRID_3X_SPAN_COUNT = 3;

    public static final int ARRANGEMENT_CHANGE_PRODUCT_COUNT = 4;

    public interface SpanCountUpdatedCallback {
        void onUpdatedSpanCount(int spanCount);
    }

    public static void getNewSpanCount(Context context, SpanCountUpdatedCallback callback) {
        // The count is read from the repository off the main thread, so the callback is called on
        // the background thread.
        AsyncTask.execute(() -> {
            int productCount = InjectorUtils.getDashboardViewRepository(context)
                .getDashboardViewCountByCurrentHome();
            int newSpanCount = getNewSpanCountUsingProductCount(context, productCount);
            callback.onUpdatedSpanCount(newSpanCount);
        });
    }

    public static int getNewSpanCount(Context context, int productCount) {
        return getNewSpanCountUsingProductCount(context, productCount);
    }

    public static int getNewSpanCountUsingProductCount(Context context, int productCount) {
        switch (InjectorUtils.getPrivateSharedPreference(context).getInt(
            "products_layout_setting", PRODUCTS_LAYOUT_AUTO)) {
            case PRODUCTS_LAYOUT_1X : {
                return GRID_1X_SPAN_COUNT;
            }
            case PRODUCTS_LAYOUT_2X : {
                return GRID_2X_SPAN_COUNT;
            }
            case PRODUCTS_LAYOUT_3X : {
                return GRID_3X_SPAN_COUNT;
            }
            default : {
                // The add card takes a slot too. For example, 4 products plus 1 gives 5, which is
                // more than 4, so 3 columns. 3 products gives 4, so 2 columns.
                int addProductCard = 1;
                return (productCount + addProductCard) > ARRANGEMENT_CHANGE_PRODUCT_COUNT
                    ? GRID_3X_SPAN_COUNT
                    : GRID_2X_SPAN_COUNT;
            }
        }
    }

    public static int getSpanCount(Context context) {
        // This reads a separately stored span count, with 2 columns as the default.
        return InjectorUtils.getPrivateSharedPreference(context).getInt(
            "products_layout_spancount",
            GRID_2X_SPAN_COUNT);
    }

    public ProductGridLayoutManager(int orientation, int spanCount) {
        super(orientation, spanCount);
    }

    public ProductGridLayoutManager(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean performAccessibilityAction(@NonNull RecyclerView.Recycler recycler,
                                              @NonNull RecyclerView.State state, int action,
                                              @Nullable Bundle args) {
        return super.performAccessibilityAction(recycler, state, action, args);
    }

    @Override
    public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
        // Exceptions from moving a view during drag reordering are logged instead of crashing.
        try {
            moveView(from, to);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        try {
            // Index errors from the staggered grid during list updates are caught and only logged.
            super.onItemsAdded(recyclerView, positionStart, itemCount);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        try {
            super.onItemsRemoved(recyclerView, positionStart, itemCount);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private static class GetProductsCountTask extends AsyncTask<Context, Void, Integer> {

        @Override
        protected Integer doInBackground(Context... contexts) {
            return InjectorUtils.getDashboardViewRepository(contexts[0])
                .getDashboardViewCountByCurrentHome();
        }
    }
}
