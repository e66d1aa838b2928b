package com.misalor.nuts.ui.dashboard.room;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.servicecard.data.ServiceCardData;
import com.misalor.nuts.servicecard.repository.ServerServiceCardRepository;
import com.misalor.nuts.servicecard.repository.StorageServiceCardRepository;
import com.misalor.nuts.ui.dashboard.FitnessCardEvent;
import com.misalor.nuts.ui.dashboard.ProductAdapter;
import com.misalor.nuts.ui.dashboard.ProductGridLayoutManager;
import com.misalor.nuts.ui.dashboard.ProductTouchHelperCallback;
import com.misalor.nuts.ui.dashboard.ProductsUpdateEvent;
import com.misalor.nuts.ui.dashboard.ServiceCardAdapter;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.DistinctLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class DefaultRoomFragment extends RoomFragment {
    @BindView(R.id.product_list)
    RecyclerView mProductsView;

    private SharedPreferences sPreferences;
    private ProductAdapter adapter;
    private LiveData<List<DashboardView>> productsLiveData;

    private boolean isFirstProductList = true;
    private boolean serviceItemSetupFinished = false;

    StorageServiceCardRepository stServiceCardRepository;
    ServerServiceCardRepository svServiceCardRepository;
    private ConcatAdapter mergeAdapter;
    private ServiceCardAdapter serviceAdapter;


    public DefaultRoomFragment() {
        super();
        dashboardProductsCount = -1;
    }

    /**
     * Called for every distinct product list emitted; does nothing once the activity is gone or
     * finishing.
     */
    private void applyProductList(ProductTouchHelperCallback callback, List<DashboardView> products) {
        if (getActivity() == null || getActivity().isFinishing()) {
            Timber.e("setProducts : products are null or isFinishing()");
            return;
        }

        Timber.d("product list update ");
        // Shared static count: once it is set, refreshCardView derives the span from this number
        // instead of asking asynchronously.
        dashboardProductsCount = products.size();
        final int newSpanCount = ProductGridLayoutManager.getNewSpanCountUsingProductCount(getActivity().getApplicationContext(), dashboardProductsCount);
        // Writing a changed span count fires the preference listener in RoomFragment, which
        // rebuilds the grid through refreshCardView.
        if (newSpanCount != sPreferences.getInt("products_layout_spancount", 2)) {
            sPreferences.edit().putInt("products_layout_spancount", newSpanCount).apply();
        }

        final LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(
                        mProductsView.getContext(), R.anim.product_card_list_anim);
        // The entry animation is attached only before the first usable list; its end tells the
        // touch callback that the layout animation has finished.
        if (isFirstProductList) {
            mProductsView.setLayoutAnimation(controller);
            mProductsView.setLayoutAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    callback.updateLayoutAnimationState(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        // A fresh list from the data source replaces any reorder that is still pending, so the
        // saved-order flag is cleared first.
        adapter.isNewOrderedSaved = false;
        adapter.setProducts(Collections.unmodifiableList(products));

        // The first list always starts at the top, even if the view kept a scroll offset.
        if (isFirstProductList && mProductsView.computeVerticalScrollOffset() != 0)
            mProductsView.scrollBy(0, -mProductsView.computeVerticalScrollOffset());

        // An empty list ends the first-list phase only after the view model reports that the
        // refresh has finished, so an early empty emission still gets the entry animation.
        if (products.size() > 0 || (products.size() == 0 && mDashboardViewModel.isRefreshProductsFinished())) {
            isFirstProductList = false;
        }

        if (isRefreshed) {
            startCardViewLayoutAnimation();
            isRefreshed = false;
        }

        // Service cards are retried on each product update until the product adapter reports
        // inserted items.
        if (!serviceItemSetupFinished) {
            updateServiceCard(adapter, serviceAdapter);
        }
    }

    private void onServiceRepositoryUpdated(Boolean updated) {
        updateServiceCard(adapter, serviceAdapter);
    }

    /**
     * Server cards come before storage cards in the merged list; a null list from either
     * repository is skipped.
     */
    private void updateServiceCard(ProductAdapter pAdapter, ServiceCardAdapter sAdapter) {
        List entireList = new ArrayList<>();

        List<ServiceCardData> serverCardList = svServiceCardRepository.getUsableServerCardList();
        List<ServiceCardData> storageCardList = stServiceCardRepository.getStorageCardList();

        if (serverCardList != null) {
            entireList.addAll(serverCardList);
        }
        if (storageCardList != null) {
            entireList.addAll(storageCardList);
        }


        // Service cards are set only after products are inserted, so they appear below them in the
        // ConcatAdapter; otherwise the setup stays pending.
        if (pAdapter.isItemInserted) {
            sAdapter.setServiceList(entireList);
            serviceItemSetupFinished = true;
        } else {
            serviceItemSetupFinished = false;
        }
    }

    @Override
    public LiveData<List<DashboardView>> getProductData() {
        return mDashboardViewModel.getProductListByCurrentHome();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The preferences must be ready before super.onCreate, because applyProductList and
        // setUpProductListView read them.
        sPreferences = InjectorUtils.getPrivateSharedPreference(getContext());
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onStart; onStop leaves the subscription in place, so events
        // keep arriving while stopped.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProductsUpdateEvent event) {
        // Only position 0 triggers a full redraw, and never during a layout pass, where
        // RecyclerView forbids notify calls.
        if (mergeAdapter != null && event.getPosition() == 0) {
            if (!mProductsView.isComputingLayout()) {
                mergeAdapter.notifyDataSetChanged();
                mProductsView.startLayoutAnimation();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard avoids a second registration on later starts, which EventBus would reject.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void refreshCardView() {
        // This override is needed because the adapter here is a ConcatAdapter, and the base
        // version casts to ProductAdapter.
        if (mProductsView == null || getContext() == null || (ProductGridLayoutManager) mProductsView.getLayoutManager() == null) {
            return;
        }

        ConcatAdapter productAdapter = (ConcatAdapter) mProductsView.getAdapter();

        // A count of -1 means no product list has arrived yet, so the span is fetched through a
        // callback and applied on the UI thread.
        if (dashboardProductsCount == -1) {
            ProductGridLayoutManager.getNewSpanCount(mContext, new ProductGridLayoutManager.SpanCountUpdatedCallback() {
                @Override
                public void onUpdatedSpanCount(int spanCount) {
                    if (productAdapter != null && (getActivity() != null)) {
                        final int verticalPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.dashboard_device_list_start_margin);
                        // A span of 2 uses the 2x end margin; any other span uses the 3x margin.
                        final int horizontalPadding = getActivity().getResources().getDimensionPixelSize(spanCount == 2 ? R.dimen.dashboard_device_2x_list_end_margin : R.dimen.dashboard_device_3x_list_end_margin);
                        getActivity().runOnUiThread(() -> setupPaddingAndAdapter(horizontalPadding, verticalPadding, spanCount, productAdapter));
                    }
                }

                private void setupPaddingAndAdapter(int horizontalPadding, int verticalPadding, int spanCount, ConcatAdapter productAdapter) {
                    mProductsView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
                    mProductsView.setLayoutManager(new ProductGridLayoutManager(spanCount, RecyclerView.VERTICAL));
                    // Setting the adapter again after replacing the layout manager makes the grid
                    // lay out all items with the new span.
                    mProductsView.setAdapter(productAdapter);
                }
            });
        } else {
            final int newSpanCount = ProductGridLayoutManager.getNewSpanCountUsingProductCount(mContext, dashboardProductsCount);
            if (productAdapter != null) {
                final int verticalPadding = getResources().getDimensionPixelSize(R.dimen.dashboard_device_list_start_margin);
                final int horizontalPadding = getResources().getDimensionPixelSize(newSpanCount == 2 ? R.dimen.dashboard_device_2x_list_end_margin : R.dimen.dashboard_device_3x_list_end_margin);
                mProductsView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
                mProductsView.setLayoutManager(new ProductGridLayoutManager(newSpanCount, RecyclerView.VERTICAL));
                mProductsView.setAdapter(productAdapter);
            }
        }
    }

    /**
     * Grid setup with the product and service adapters merged; the saved span, or 2 by default, is
     * used until product data arrives.
     */
    @Override
    protected void setUpProductListView() {
        Timber.v("setupListProducts called");
        final int spanCount = sPreferences.getInt("products_layout_spancount", 2);
        mProductsView.setLayoutManager(new ProductGridLayoutManager(spanCount, RecyclerView.VERTICAL));
        mProductsView.setHasFixedSize(true);
        ((DefaultItemAnimator) mProductsView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new ProductAdapter(getContext(), mProductsView, true);
        serviceAdapter = new ServiceCardAdapter(getActivity());
        ProductTouchHelperCallback productTouchHelperCallback = new ProductTouchHelperCallback(adapter, serviceAdapter);
        new ItemTouchHelper(productTouchHelperCallback).attachToRecyclerView(mProductsView);
        final int verticalPadding = getResources().getDimensionPixelSize(R.dimen.dashboard_device_list_start_margin);
        final int horizontalPadding = getResources().getDimensionPixelSize(ProductGridLayoutManager.getSpanCount(getActivity()) == 2 ? R.dimen.dashboard_device_2x_list_end_margin : R.dimen.dashboard_device_3x_list_end_margin);
        mProductsView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);

        if (getActivity() == null) {
            return;
        }
        // DistinctLiveData is used so applyProductList runs only when the product list actually
        // changes.
        productsLiveData = new DistinctLiveData<>(getProductData());
        productsLiveData.observe(getViewLifecycleOwner(), products ->
                applyProductList(productTouchHelperCallback, products));

        stServiceCardRepository = new StorageServiceCardRepository(mContext);
        stServiceCardRepository.updateListener().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                updateServiceCard(adapter, serviceAdapter);
            }
        });

        svServiceCardRepository = new ServerServiceCardRepository(mContext, getActivity());
        svServiceCardRepository.updateListener().observe(getViewLifecycleOwner(), updated ->
                onServiceRepositoryUpdated(updated));

        mergeAdapter = new ConcatAdapter(adapter, serviceAdapter);
        mProductsView.setAdapter(mergeAdapter);

    }

    /**
     * The id is ignored; this screen always shows the current home's products.
     */
    @Override
    public LiveData<List<DashboardView>> getProductData(String Id) {
        return mDashboardViewModel.getProductListByCurrentHome();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FitnessCardEvent event) {
        // Type 2 reloads the service adapter's own list, and type 3 rebuilds it from both
        // repositories; other types are ignored.
        if (event.getType() == 2) {
            serviceAdapter.refreshServiceList();
        } else if (event.getType() == 3) {
            updateServiceCard(adapter, serviceAdapter);
        }
    }

}
