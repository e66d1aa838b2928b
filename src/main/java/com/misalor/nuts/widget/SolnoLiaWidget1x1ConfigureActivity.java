package com.misalor.nuts.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.ui.settings.productmanage.OnItemClickListener;
import com.misalor.nuts.utils.FirebaseUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.solnolia.widget.SolnoLiaWidget1x1Provider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration screen for the 1x1 widget: the user picks a home, then taps one product, and that
 * product is bound to mAppWidgetId.
 */
public class SolnoLiaWidget1x1ConfigureActivity extends SolnoLiaWidgetConfigureBaseActivity implements View.OnClickListener{

    @BindView(R.id.home_add_toolbar)
    Toolbar mToolbar;

    @BindView(R.id.home_title)
    TextView mHomeTitleTextView;

    @BindView(R.id.home_name_layout)
    ConstraintLayout mHomeNameLayout;

    @BindView(R.id.home_name)
    TextView mHomeNameTextView;

    @BindView(R.id.product_recyclerview)
    RecyclerView recyclerView;

    @BindView(R.id.empty_text)
    TextView mEmptyTextView;

    @BindView(R.id.widget_content_nestedscrollview)
    NestedScrollView mWidgetContentNestedscrollview;
    @BindView(R.id.login_required_text)
    TextView mLoginRequiredTextView;

    private Product selectedProduct;
    private SolnoLiaWidget1x1ConfigureAdapter adapter;
    private OnItemClickListener clickListener = item -> productClickCallback(item);

    /**
     * A null list is ignored and leaves the previous list on screen; an empty list shows the empty
     * text in place of the list.
     */
    private void ensureWidgetHomeExists(List<Product> products) {
        if(products == null) return;
        if(products.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            mEmptyTextView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.VISIBLE);
        }
        adapter.setData(products);
    }

    private void applyRoomList(List<RoomInfo> rooms) {
        if(rooms != null) adapter.setRoomData(rooms);
    }

    /**
     * Runs each time the chosen home changes, switching both LiveData sources to the new home.
     */
    private void applyHomeInfo(HomeInfo info) {
        if(info == null || TextUtils.isEmpty(info.homeId)) return;
        // refresh products for this home
        mDashboardViewRepository.refreshProductsByHomeId(getApplicationContext(), info.homeId);
        mHomeNameTextView.setText(info.homeName);

        // Apply homeId to get current room info.
        currentWidgetHomeId = info.homeId;

        // Old observers are removed first so rooms and products from the previous home cannot
        // overwrite the new one.
        if(roomList != null && roomList.hasObservers()) roomList.removeObservers(this);
        // Get new room data
        roomList = manageProductViewModel.getRoomViewModelData(info.homeId);
        roomList.observe(this, this::applyRoomList);

        if(productList != null && productList.hasObservers()) productList.removeObservers(this);
        // Get product list
        productList = manageProductViewModel.getProductViewModelDataByHomeId(info.homeId);
        productList.observe(this, this::ensureWidgetHomeExists);
    }

    private void productClickCallback(Product currentProduct) {
        selectedProduct = currentProduct;
        generateWidget();
    }

    /**
     * Saves the widget-id to product-id mapping, refreshes the widget, and returns RESULT_OK so
     * the launcher keeps the new widget.
     */
    @Override
    void generateWidget() {
        /**
         * Saving product Id
         */
        SharedPreferences sharedPreferences = InjectorUtils.getPrivateSharedPreference(SolnoLiaWidget1x1ConfigureActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Map<String, String> keyValue = new HashMap<>();
        // The mapping is one JSON object under a single key, with widget ids stored as strings;
        // for example {"12":"p1"} becomes {"12":"p1","27":"p2"} when widget 27 picks p2, and
        // picking again for 12 replaces its entry.
        if(sharedPreferences.contains("widget_products_generated")) {
            String localPref = sharedPreferences.getString("widget_products_generated", " ");
            keyValue = new Gson().fromJson(localPref, keyValue.getClass());
        }
        keyValue.put(Integer.toString(mAppWidgetId), selectedProduct.productId);
        String jsonElement = new Gson().toJson(keyValue);
        editor.putString("widget_products_generated", jsonElement);
        editor.apply();

        // Recording widget id for tracking
        WidgetUtils.recordWidgetId(SolnoLiaWidget1x1ConfigureActivity.this, String.valueOf(mAppWidgetId));

        /**
         * update widget
         */
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(SolnoLiaWidget1x1ConfigureActivity.this);
        // Only the new widget is redrawn, not every 1x1 widget.
        int[] appWidgetIds = {mAppWidgetId};

        SolnoLiaWidget1x1Provider.updateAppWidget(getApplicationContext(), appWidgetManager, appWidgetIds);

        /**
         * Send intent to create widget
         */
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Without this result the launcher treats configuration as cancelled and removes the
        // widget.
        setResult(Activity.RESULT_OK, result);

        finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.home_name_layout:
                getHomeName();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseUtils.getInstance(this).sendEventUsedFeatureLogEvent("widget_1x1_goto_generation");
        setContentView(R.layout.activity_widget_config_1x1);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.CP_UX30_SHORTCUT_TITLE));

        // When not logged in, the picker is hidden behind a message and setupWidget is never
        // called, so adapter and observers stay unset.
        if(LoginUtils.loginCompleted(SolnoLiaWidget1x1ConfigureActivity.this) == false) {
            // replace layout
            mWidgetContentNestedscrollview.setVisibility(View.GONE);
            mLoginRequiredTextView.setVisibility(View.VISIBLE);
        } else {
            setupWidget();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter must exist before the home observer is attached, because applyHomeInfo feeds
     * data straight into it.
     */
    @Override
    protected void setupWidget() {
        super.setupWidget();
        // Example: a title of "HOME" turns into "Home".
        mHomeTitleTextView.setText(StringUtils.capitalize(getString(R.string.CP_UX30_APP_HOME).toLowerCase(Locale.getDefault())));
        mHomeNameLayout.setOnClickListener(this);
        adapter = new SolnoLiaWidget1x1ConfigureAdapter(this, manageProductViewModel);
        adapter.setOnItemClickListener(clickListener);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Home Initialize
        homeInitialize();

        // Get Home Data
        homeInfoMutableLiveData.observe(this, this::applyHomeInfo);
    }
}
