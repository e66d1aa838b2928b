package com.misalor.nuts.ui.dashboard.room;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.ui.dashboard.DashBoardRecyclerViewObserver;
import com.misalor.nuts.ui.dashboard.ProductAdapter;
import com.misalor.nuts.ui.dashboard.ProductGridLayoutManager;
import com.misalor.nuts.ui.dashboard.ProductTouchHelperCallback;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.viewmodels.DashboardViewModel;

import java.util.List;

import timber.log.Timber;

/**
 * Base room screen: shows a product grid from getProductData and rebuilds the grid whenever the
 * saved span count changes.
 */
public abstract class RoomFragment extends Fragment {
    @BindView(R.id.product_list)
    RecyclerView mProductsView;

    protected boolean isRefreshed = false;
    protected Context mContext;
    protected DashboardViewModel mDashboardViewModel;
    /**
     * Static, so every room fragment shares it; -1 means no product count is known yet.
     */
    static int dashboardProductsCount = -1;
    private SharedPreferences spanPref;
    private LiveData<List<DashboardView>> productsLiveData;
    private ProductAdapter adapter;
    private DashBoardRecyclerViewObserver observer;

    private void handlePrefChanged(SharedPreferences sharedPreferences, String key) {
        // Only the span count key matters here; other preference writes are ignored.
        if ("products_layout_spancount".equals(key)) {
            refreshCardView();
        }
    }

    /**
     * Kept in a field so the same instance can be unregistered in onDestroy.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefListener = (sharedPreferences, key) -> handlePrefChanged(sharedPreferences, key);

    public abstract LiveData<List<DashboardView>> getProductData();

    public abstract LiveData<List<DashboardView>> getProductData(String Id);

    private void applyProducts(List<DashboardView> products) {
        // Data can come back after the activity is gone; such updates are dropped.
        if (getActivity() == null || (getActivity() != null && getActivity().isFinishing())) {
            Timber.e("setProducts : products are null or isFinishing()");
            return;
        }
        adapter.isNewOrderedSaved = false;
        adapter.setProducts(products);
        if (isRefreshed) {
            startCardViewLayoutAnimation();
            isRefreshed = false;
        }
    }

    /**
     * Used after a room switch: the span is fetched asynchronously and applied on the UI thread,
     * while the products are set right away.
     */
    private void applyProductsWithSpanCount(List<DashboardView> products) {
        if (getActivity() == null || (getActivity() != null && getActivity().isFinishing())) {
            Timber.e("setProducts : products are null or isFinishing()");
            return;
        }

        final ProductGridLayoutManager productGridLayoutManager = (ProductGridLayoutManager) mProductsView.getLayoutManager();
        if (productGridLayoutManager != null) {
            ProductGridLayoutManager.getNewSpanCount(mContext, new ProductGridLayoutManager.SpanCountUpdatedCallback() {
                @Override
                public void onUpdatedSpanCount(int spanCount) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> productGridLayoutManager.setSpanCount(spanCount));
                    }
                }
            });
        }

        adapter.setProducts(products);
        if (isRefreshed) {
            startCardViewLayoutAnimation();
            isRefreshed = false;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before registering the listener and before setUpProductListView reads the
        // span count.
        spanPref = InjectorUtils.getPrivateSharedPreference(getContext());
        if (getActivity() != null) {
            setUpProductListView();
        }
        spanPref.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getContext();
        View root = inflater.inflate(R.layout.room_product_layout, container, false);
        ButterKnife.bind(this, root);

        DashboardViewModel.Factory factory = new DashboardViewModel.Factory(getActivity());
        mDashboardViewModel = ViewModelProviders.of(this, factory).get(DashboardViewModel.class);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // spanPref is set only in onActivityCreated, so this assumes that callback has run.
        spanPref.unregisterOnSharedPreferenceChangeListener(prefListener);
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(observer);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden list is shown again on resume by the same path used after a refresh.
        if (mProductsView.getVisibility() != View.VISIBLE) {
            startCardViewLayoutAnimation();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Rebuilds padding, layout manager and adapter for the current span; it returns early when the
     * view, context or layout manager is missing.
     */
    public void refreshCardView() {
        if (mProductsView == null || getContext() == null || (ProductGridLayoutManager) mProductsView.getLayoutManager() == null) {
            return;
        }

        ProductAdapter productAdapter = (ProductAdapter) mProductsView.getAdapter();

        if (dashboardProductsCount == -1) {
            ProductGridLayoutManager.getNewSpanCount(mContext, new ProductGridLayoutManager.SpanCountUpdatedCallback() {
                @Override
                public void onUpdatedSpanCount(int spanCount) {
                    if (productAdapter != null && getActivity() != null) {
                        final int verticalPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.dashboard_device_list_start_margin);
                        final int horizontalPadding = getActivity().getResources().getDimensionPixelSize(spanCount == 2 ? R.dimen.dashboard_device_2x_list_end_margin : R.dimen.dashboard_device_3x_list_end_margin);
                        Timber.d("refresh card view update ");
                        getActivity().runOnUiThread(() -> setupPaddingAndAdapter(horizontalPadding, verticalPadding, spanCount, productAdapter));
                    }
                }

                private void setupPaddingAndAdapter(int horizontalPadding, int verticalPadding, int spanCount, ProductAdapter productAdapter) {
                    mProductsView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
                    mProductsView.setLayoutManager(new ProductGridLayoutManager(spanCount, RecyclerView.VERTICAL));
                    mProductsView.setAdapter(productAdapter);
                }
            });
        } else {
            final int newSpanCount = ProductGridLayoutManager.getNewSpanCountUsingProductCount(mContext, dashboardProductsCount);
            if (productAdapter != null) {
                final int verticalPadding = getResources().getDimensionPixelSize(R.dimen.dashboard_device_list_start_margin);
                final int horizontalPadding = getResources().getDimensionPixelSize(newSpanCount == 2 ? R.dimen.dashboard_device_2x_list_end_margin : R.dimen.dashboard_device_3x_list_end_margin);
                Timber.d("refresh card view update ");
                mProductsView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
                mProductsView.setLayoutManager(new ProductGridLayoutManager(newSpanCount, RecyclerView.VERTICAL));
                mProductsView.setAdapter(productAdapter);
            }
        }
    }

    /**
     * Makes the next product update scroll to the top and show the list.
     */
    public void setRefreshed(boolean state) {
        isRefreshed = state;
    }

    protected void setUpProductListView() {
        Timber.v("setupListProducts called");
        final int spanCount = spanPref.getInt("products_layout_spancount", 2);
        mProductsView.setLayoutManager(new ProductGridLayoutManager(spanCount, RecyclerView.VERTICAL));
        mProductsView.setHasFixedSize(true);
        ((DefaultItemAnimator) mProductsView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new ProductAdapter(getContext(), mProductsView, false);
        mProductsView.setAdapter(adapter);
        ProductTouchHelperCallback productTouchHelperCallback = new ProductTouchHelperCallback(adapter, null);
        // No entry animation runs here, so the callback is marked as finished right away.
        productTouchHelperCallback.updateLayoutAnimationState(true);
        new ItemTouchHelper(productTouchHelperCallback).attachToRecyclerView(mProductsView);
        final int verticalPadding = getResources().getDimensionPixelSize(R.dimen.dashboard_device_list_start_margin);
        final int horizontalPadding = getResources().getDimensionPixelSize(ProductGridLayoutManager.getSpanCount(mContext) == 2 ? R.dimen.dashboard_device_2x_list_end_margin : R.dimen.dashboard_device_3x_list_end_margin);
        mProductsView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
        // The grid is configured first, but data observation needs an activity.
        if (getActivity() == null) {
            return;
        }
        observer = new DashBoardRecyclerViewObserver(mProductsView);
        adapter.registerAdapterDataObserver(observer);
        productsLiveData = getProductData();
        productsLiveData.observe(getViewLifecycleOwner(), products -> applyProducts(products));
    }

    public void startCardViewLayoutAnimation() {
        Timber.d("startCardViewLayoutAnimation ");
        // Scroll first so the list becomes visible at its first item.
        mProductsView.scrollToPosition(0);
        mProductsView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the products of another room; the earlier room's observers are removed first, so its
     * data no longer reaches the list.
     */
    public void updateRoomId(String roomId) {
        if (productsLiveData != null) {
            productsLiveData.removeObservers(getViewLifecycleOwner());
        }
        productsLiveData = getProductData(roomId);
        productsLiveData.observe(getViewLifecycleOwner(), products -> applyProductsWithSpanCount(products));
    }
}
