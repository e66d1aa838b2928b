package com.misalor.nuts.ui.dashboard.room;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.edit.RecyclerListAdapter;
import com.misalor.nuts.edit.helper.OnStartDragListener;
import com.misalor.nuts.edit.helper.SimpleItemTouchHelperCallback;
import com.misalor.nuts.home.HomeUtils;
import com.misalor.nuts.network.NetworkError;
import com.misalor.nuts.repository.ProductsOrderRepository;
import com.misalor.nuts.repository.ProductsRepository;
import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;
import com.misalor.nuts.utils.livedata.NonNullLiveData;
import com.misalor.nuts.utils.livedata.SingleLiveData;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Screen for reordering the products of the current room by drag and drop; Save sends the new
 * order to the server, and Back, Up or Cancel asks before discarding changes.
 */
public class RoomProductsManageActivity extends LocaleChangableActivity implements OnStartDragListener,
        View.OnClickListener, RecyclerListAdapter.OnListOrderChangeListener {

    // Using ButterKnife
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.save_btn)
    Button save_btn;
    @BindView(R.id.edit_cancel_btn)
    Button cancel_btn;

    private ItemTouchHelper mItemTouchHelper;
    private SolnoLiaDialog mProgressDialog;
    private ItemTouchHelper.Callback callback = null;
    private RecyclerListAdapter adapter = null;
    private Context context = null;
    private SolnoLiaDialog mFailDialog;
    /**
     * Snapshot of the order as loaded, so later drags are compared against it; the adapter is
     * given this same list.
     */
    private ArrayList<DashboardView> beforeSwipeProductList = new ArrayList();
    /**
     * Filled on every save attempt and never cleared, so a failed save followed by a retry adds
     * the TV entries again.
     */
    private ArrayList<DashboardView> mTVProducts = new ArrayList();

    private void showFailDialog() {
        mFailDialog = HomeUtils.showFailDialog(this);
    }

    /**
     * An empty or null list shows the empty-state text and disables Save, and no adapter is
     * created.
     */
    private void loadProducts(List<DashboardView> products) {
        if (products == null || products.size() == 0) {
            Timber.e("products are null");
            findViewById(R.id.none_layout_text).setVisibility(View.VISIBLE);
            save_btn.setEnabled(false);
        } else {
            beforeSwipeProductList.addAll(products);
            setAdapter(beforeSwipeProductList);
        }
    }

    /**
     * Runs on a background thread from saveListOrder, so the network calls do not block the UI.
     */
    private void saveProductOrder(Locale locale) {
        ProductsOrderRepository productsOrderRepository = InjectorUtils.getProductsOrderRepository(getApplicationContext());
        Pair<List<DashboardView>, List<DashboardView>> ProductOrderList = getProductOrderList();
        // The IoT-server group is sent only when the app locale's country is KR and the group is
        // non-empty; the result of that call is not checked.
        if ("KR".equalsIgnoreCase(locale.getCountry()) && ProductOrderList.first.size() != 0) {
            productsOrderRepository.sendProductOrderInfoIOTByRoomId(this,
                    ProductOrderList.first);
        }
        NetworkError networkError = productsOrderRepository.sendProductOrderInfoByRoomId(this,
                ProductOrderList.second);
        // Only the normal-product result decides success; on success the local order is updated
        // with IoT, normal and TV entries together before the screen closes.
        switch (networkError) {
            case CODE_SUCCESS:
                List<DashboardView> updateProductOrderList = new ArrayList<DashboardView>();
                updateProductOrderList.addAll(ProductOrderList.first);
                updateProductOrderList.addAll(ProductOrderList.second);
                updateProductOrderList.addAll(mTVProducts);
                updateProductOrderDB(updateProductOrderList);
                dismissProgressDialog();
                finishScreenActivity();
                break;
            case CODE_FAIL:
                dismissProgressDialog();
                // The fail dialog must be created on the UI thread because this method runs in the
                // background.
                runOnUiThread(() -> showFailDialog());
                break;
        }
    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        finishScreenActivity();
    }

    /**
     * Blocks the calling thread until every product has been looked up by id.
     */
    private List<Product> convertProduct(List<DashboardView> products) {
        ProductsRepository productsRepository = InjectorUtils.getProductsRepository(getApplicationContext());
        return Flowable.fromArray(products)
                .flatMapIterable(list -> list)
                .map(productRoomOrder -> productsRepository.
                        getProductData(productRoomOrder.id)).toList().blockingGet();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Timber.v("dismissProgressDialog called");
            mProgressDialog.dismiss();
        }
    }

    /**
     * Positions are numbered from 1 in the current adapter order and are shared by all three
     * groups, so each group keeps its place in the full list; for example, IoT, TV, normal gives
     * 1, 2, 3.
     */
    private Pair<List<DashboardView>, List<DashboardView>> getProductOrderList() {
        ProductsOrderRepository productsOrderRepository = InjectorUtils.getProductsOrderRepository(getApplicationContext());
        List<DashboardView> iotProducts = new ArrayList();
        List<DashboardView> normalProducts = new ArrayList();
        List<DashboardView> products = adapter.getProductList();
        int i = 1;
        for (DashboardView product : products) {
            boolean isIoTServer = ServerType.IOT_SERVER.getValue().equalsIgnoreCase(product.serverType);
            boolean isTVProduct = DeviceType.PRODUCT_TYPE_TV.getType().equals(product.type);
            // A missing order row is still added to its group as null, and i still advances, so
            // later positions do not shift.
            DashboardView productRoomOrder = productsOrderRepository.getProductOrder(product.id);
            if (productRoomOrder != null) {
                Timber.d("productRoomOrder isn't null...");
                productRoomOrder.product_room_order = i;
            } else {
                Timber.d("product is null...is error ");
            }
            i++;
            if (isIoTServer) {
                iotProducts.add(productRoomOrder);
            } else {
                // TV products are kept out of the normal group and go into mTVProducts, so they
                // are stored locally but not sent.
                if (isTVProduct) {
                    mTVProducts.add(productRoomOrder);
                } else {
                    normalProducts.add(productRoomOrder);
                }
            }
        }
        return new Pair(iotProducts, normalProducts);
    }

    /**
     * Compares by index against the loaded snapshot, which assumes both lists have the same
     * length; a drag only reorders items.
     */
    private boolean isListOrderChangedFromFirst() {
        final List<DashboardView> currentProductList = adapter.getProductList();
        for (int i = 0; i < currentProductList.size(); i++) {
            if (!beforeSwipeProductList.get(i).equals(currentProductList.get(i))) {
                return true;
            }
        }
        return false;
    }

    private void saveListOrder() {
        showProgressDialog();
        // The locale is read on the UI thread before the background task starts, and only its
        // country is used.
        Locale defaultLocale = InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault().getLocale();
        AsyncTask.execute(() -> saveProductOrder(defaultLocale));
    }

    private void setAdapter(ArrayList<DashboardView> list) {

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new RecyclerListAdapter(this, this, this, list);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getDrawable(R.drawable.list_item_divider));
        recyclerView.addItemDecoration(divider);

        // The touch helper drives drags; onStartDrag relies on it, so it must be set up before any
        // drag starts.
        callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Closes at once when nothing is loaded or the order is unchanged; otherwise it asks before
     * discarding.
     */
    private void showCancelDialog() {
        if (adapter == null || adapter.getItemCount() == 0) {
            finishScreenActivity();
        } else {
            if (!isListOrderChangedFromFirst()) {
                finishScreenActivity();
            } else {
                SolnoLiaDialog dialog = new SolnoLiaDialog.Builder(this)
                        .setType("common_notitle")
                        .setMessage(R.string.CP_UX30_UX20_DISCARD_CHANGES)
                        .setCancelable(false)
                        .setPositiveButton(R.string.CP_UX30_DISCARD_YES, (d, which) -> onDiscardConfirmed(d, which))
                        .setNegativeButton(R.string.CP_UX30_DISCARD_NO, null)
                        .create();
                dialog.show();
            }
        }
    }

    private void showProgressDialog() {
        Timber.v("showProgressDialog called");
        // No dialog is shown on a finishing or destroyed activity, because showing one would fail.
        if (isFinishing() || isDestroyed()) return;
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(this);
            builder.setType("fullscreen_progress");
            mProgressDialog = builder.make();
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    private void updateProductOrderDB(List<DashboardView> products) {
        InjectorUtils.getProductsOrderRepository(getApplicationContext()).updateRoomOrderNumber(new ArrayList<>(products));
    }

    /**
     * Returns RESULT_OK even when changes are discarded, so the caller cannot tell a save from a
     * discard.
     */
    public void finishScreenActivity() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.save_btn:
                saveListOrder();
                break;
            case R.id.edit_cancel_btn:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_edit_activity);
        ButterKnife.bind(this);
        context = this;
        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        save_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
        String roomId = InjectorUtils.getRoomInfoRepository(context).getCurrentRoomId();
        SingleLiveData<List<DashboardView>> productLiveData =
                new SingleLiveData<List<DashboardView>>(new NonNullLiveData<List<DashboardView>>(
                        InjectorUtils.getDashboardViewRepository(getApplicationContext()).getDashboardViewDataByRoomId(roomId)));
        // The observer must be registered after the views are bound, because loadProducts uses
        // save_btn.
        productLiveData.observe((LifecycleOwner) context, products -> {
            loadProducts(products);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        HomeUtils.dismissFailDialog(mFailDialog);
    }

    @Override
    protected void onLanguageChanged(String lang) {
        Timber.d("onLanguageChanged: %s", lang);
    }

    @Override
    public void onListOrderChange() {
        // Save is enabled only while the order differs from the loaded one, so dragging an item
        // back to its place disables it again.
        save_btn.setEnabled(isListOrderChangedFromFirst());
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public boolean onSupportNavigateUp() {
        showCancelDialog();
        // Returns false because navigation is left to the dialog or to finishScreenActivity.
        return false;
    }
}
