package com.misalor.nuts.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.edit.helper.OnStartDragListener;
import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.utils.FirebaseUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.solnolia.widget.SolnoLiaWidget4x1Provider;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration screen for a 4x1 widget. One home and an ordered list of that home's products are
 * chosen here and saved under the widget id.
 */
public class SolnoLiaWidget4x1ConfigureActivity extends SolnoLiaWidgetConfigureBaseActivity implements View.OnClickListener, OnStartDragListener {
    @BindView(R.id.home_add_toolbar)
    Toolbar mToolbar;
    @BindView(R.id.home_title)
    TextView mHomeTitleTextView;
    @BindView(R.id.widget_4x1_config_home_name_layout)
    ConstraintLayout mHomeNameLayout;
    @BindView(R.id.widget_4x1_config_home_name)
    TextView mHomeNameTextView;
    @BindView(R.id.widget_4x1_config_product_recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.scroll_view)
    NestedScrollView nestedScrollView;
    @BindView(R.id.alert_text)
    TextView mAlertTextView;

    static boolean isMaxLimit = false;
    private ItemTouchHelper itemTouchHelper;
    private ItemTouchHelper.Callback touchCallback;
    private List<String> storedProductIds = new ArrayList<>();
    /**
     * Moves a product between the two lists. containerId is an index into the list the product is
     * leaving, so it is looked up before removal; the productId argument is not used.
     */
    private SelectedProductChangeCallback callback = new SelectedProductChangeCallback() {
        @Override
        public void onSelectedChanged(int containerId, String productId, boolean isSelected) {
            if (isSelected)
            {
                // Add before remove. The index is still valid in remainedAdapter only until its
                // item is removed.
                selectedAdapter.addProductItem(remainedAdapter.getProducts().get(containerId));
                remainedAdapter.removeProductItem(remainedAdapter.getProducts().get(containerId));
            }else {
                remainedAdapter.addProductItem(selectedAdapter.getProducts().get(containerId));
                selectedAdapter.removeProductItem(selectedAdapter.getProducts().get(containerId));
            }
        }

        @Override
        public void onSelectedMaxLimit(boolean limit) {
            selectedAdapter.setMaxLimit(limit);
            remainedAdapter.setMaxLimit(limit);
        }
    };

    private SolnoLiaWidget4x1ConfigureAdapter selectedAdapter = null;
    private SolnoLiaWidget4x1ConfigureAdapter remainedAdapter = null;

    /**
     * Largest number of products a single 4x1 widget may hold.
     */
    public static final int MAX_WIDGET_PRODUCT_COUNT = 3;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.widget_4x1_config_home_name_layout:
                // Tapping the home row does nothing until a home has been resolved from the
                // observed home info.
                if (!TextUtils.isEmpty(currentWidgetHomeId))
                {
                    getHomeName();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same path as the toolbar up button, so leaving the screen can save the
        // widget.
        onSupportNavigateUp();
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (!LoginUtils.loginCompleted(this)) {
            finish();
        } else if (selectedAdapter == null ||  remainedAdapter == null) {
            finish();
        } else if (!WidgetUtils.isGeneratedWidget(this, String.valueOf(mAppWidgetId)) && selectedAdapter.getProductItemCount() == 0) {
            finish();
        } else {
            // Saving runs off the main thread, and generateWidget finishes the activity itself.
            // The super call below then returns without waiting for it.
            AsyncTask.execute(this::generateWidget);
        }

        return super.onSupportNavigateUp();
    }

    @Override
    void generateWidget() {
        // Without a home there is nothing to store, so the widget is left unconfigured.
        if (TextUtils.isEmpty(currentWidgetHomeId)) {
            finish();
            return;
        }

        List<Product> products = selectedAdapter.getProducts();
        List<String> productIds = new ArrayList<>();
        for (Product product: products) {
            productIds.add(product.productId);
        }

        //save created info. (widgetId, homeId, list<productId>)
        JsonObject jsonObject = new JsonObject();
        JsonObject jsonHomeTitleObject = new JsonObject();
        jsonHomeTitleObject.addProperty("homeId", currentWidgetHomeId);
        jsonObject.add("homeTitle", jsonHomeTitleObject);

        JsonArray jsonArray = new JsonArray();
        for (String productId : productIds) {
            JsonObject option = new JsonObject();
            option.addProperty("productId", productId);
            jsonArray.add(option);
        }
        jsonObject.add("homeProductIds", jsonArray);
        InjectorUtils.getPrivateSharedPreference(this).edit().putString(String.valueOf(mAppWidgetId), new Gson().toJson(jsonObject)).apply();

        // Marks the id as generated. onSupportNavigateUp checks this to decide whether an empty
        // selection may still be saved.
        WidgetUtils.recordWidgetId(this,String.valueOf(mAppWidgetId));

        // It is the responsibility of the configuration activity to update the app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        SolnoLiaWidget4x1Provider.updateAppWidget(getApplicationContext(), appWidgetManager, new int[]{mAppWidgetId});

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The host only keeps a newly placed widget if RESULT_OK carries the same widget id.
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    protected void setupWidget() {
        super.setupWidget();

        mHomeTitleTextView.setText(StringUtils.capitalize(getString(R.string.CP_UX30_APP_HOME).toLowerCase(Locale.getDefault())));
        mHomeNameLayout.setOnClickListener(this);
        // Both adapters receive the same storedProductIds list, which loadStoredProductIds may
        // still be filling on a background thread.
        selectedAdapter = new SolnoLiaWidget4x1ConfigureAdapter(this, callback, true, storedHomeId, storedProductIds, this);
        remainedAdapter = new SolnoLiaWidget4x1ConfigureAdapter(this, callback, false, storedHomeId, storedProductIds, this);

        ConcatAdapter concatAdapter = new ConcatAdapter(selectedAdapter, remainedAdapter);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(concatAdapter);

        // homeInitialize runs before the drag helper is attached; it is not shown which data it
        // sets up.
        homeInitialize();
        // attach item touch helper functionality
        touchCallback = new SolnoLiaWidget4x1ConfigureItemTouchCallback(selectedAdapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        homeInfoMutableLiveData.observe(this, homeInfo -> onHomeInfoChanged(homeInfo));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = InjectorUtils.getPrivateSharedPreference(this);
        // An existing entry means this widget is being reconfigured rather than created. Its saved
        // home and products are restored.
        if (prefs.contains(String.valueOf(mAppWidgetId))) {
            FirebaseUtils.getInstance(this).sendEventUsedFeatureLogEvent("widget_4x2_goto_reconfiguration");
            JsonObject idsObject = new Gson().fromJson(prefs.getString(String.valueOf(mAppWidgetId),""), JsonObject.class);
            if (idsObject == null) {
                return;
            }

            JsonObject homeTitleObject = idsObject.getAsJsonObject("homeTitle");
            // storedHomeId must be set before loadStoredProductIds runs, because that method
            // checks the home and may clear it.
            storedHomeId = homeTitleObject.getAsJsonPrimitive("homeId").getAsString();

            // the method below should be executed after homeId is extracted.
            AsyncTask.execute(() -> loadStoredProductIds(idsObject));
        } else {
            FirebaseUtils.getInstance(this).sendEventUsedFeatureLogEvent("widget_4x2_goto_generation");
        }

        // The layout is inflated and bound only after the early return above, so views stay
        // unbound if the stored JSON parses to null.
        setContentView(R.layout.activity_widget_config_4x1);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
            getSupportActionBar().setTitle(getString(R.string.CP_UX30_WIDGET_TITLE));
        }

        // Without a completed login the list is hidden, only a notice is shown, and the adapters
        // stay null.
        if (!LoginUtils.loginCompleted(this)) {
            nestedScrollView.setVisibility(View.GONE);
            mAlertTextView.setVisibility(View.VISIBLE);
            mAlertTextView.setText(getResources().getString(R.string.CP_UX30_LOGIN_REQUIRED_TO_ADD_SHORTCUT));
        } else {
            setupWidget();
        }
    }

    /**
     * Runs on a background thread to look up the home. Products are restored only if the home
     * still exists, and their stored order is kept.
     */
    private void loadStoredProductIds(JsonObject idsObject) {
        // if the home no longer exists, do not recover the selected items
        HomeInfo homeInfo = mHomeInfoRepository.getHomeInfo(storedHomeId);
        if (homeInfo == null) {
            storedHomeId = "";
        }

        if (!TextUtils.isEmpty(storedHomeId)) {
            JsonArray product_ids = idsObject.getAsJsonArray("homeProductIds");
            if (product_ids != null && product_ids.size() > 0) {
                for (int i = 0; i < product_ids.size(); i++) {
                    JsonObject productJO = product_ids.get(i).getAsJsonObject();
                    // Index i keeps the list in stored order; this assumes the list started empty.
                    storedProductIds.add(i, productJO.getAsJsonPrimitive("productId").getAsString());
                }
            }
        }
    }

    private void onHomeInfoChanged(HomeInfo homeInfo) {
        if (homeInfo != null) {
            // A home with an empty id is ignored, so currentWidgetHomeId keeps its previous value.
            if (TextUtils.isEmpty(homeInfo.homeId)) {
                return;
            }

            // get all devices with latest data
            mDashboardViewRepository.refreshProductsByHomeId(getApplicationContext(), homeInfo.homeId);
            mHomeNameTextView.setText(homeInfo.homeName);
            currentWidgetHomeId = homeInfo.homeId;

            // Observers from the previous home are removed first. Otherwise updates for an old
            // home would keep reaching the adapters after switching.
            if (roomList != null && roomList.hasObservers()) {
                roomList.removeObservers(this);
            }
            roomList = manageProductViewModel.getRoomViewModelData(homeInfo.homeId);
            roomList.observe(this, rooms -> ensureWidgetHomeExists(rooms));


            if (productList != null && productList.hasObservers()) {
                productList.removeObservers(this);
            }
            productList = manageProductViewModel.getProductViewModelDataByHomeId(homeInfo.homeId);
            productList.observe(this, products -> updateProductList(homeInfo, products));
        }
    }

    private void ensureWidgetHomeExists(List<RoomInfo> roomInfos) {
        if (roomInfos != null) {
            remainedAdapter.setRoomData(roomInfos);
            selectedAdapter.setRoomData(roomInfos);
        }
    }

    private void updateProductList(HomeInfo homeInfo, List<Product> products) {
        if (products != null) {
            // An empty product list shows the no-product notice, and both adapters are told the
            // list is empty.
            boolean productEmptyForMsg = products.size() == 0;
            if (productEmptyForMsg) {
                mAlertTextView.setVisibility(View.VISIBLE);
                mAlertTextView.setText(getResources().getString(R.string.CP_UX30_NO_ADD_PRODUCT));
            } else {
                mAlertTextView.setVisibility(View.GONE);
            }

            // The selected adapter is filled first. Its resulting items then decide which products
            // are left for remainedAdapter, so no product appears in both lists.
            selectedAdapter.setData(products, productEmptyForMsg, homeInfo.homeId);
            List<String> selectedProductIds = Flowable.fromIterable(selectedAdapter.productItemList)
                    .map(product -> product.productId)
                    .toList()
                    .blockingGet();
            List<Product> filteredProducts = Flowable.fromIterable(products)
                    .filter(product -> !selectedProductIds.contains(product.productId))
                    .toList()
                    .blockingGet();

            remainedAdapter.setData(filteredProducts, productEmptyForMsg, homeInfo.homeId);
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }


    interface SelectedProductChangeCallback {
        void onSelectedChanged(int containerId, String productId, boolean isSelected);
        void onSelectedMaxLimit(boolean isSelected);
    }
}
