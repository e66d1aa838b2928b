package com.misalor.nuts.autoorder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.misalor.nuts.R;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.model.css.autoorder.AvailableProduct;
import com.misalor.nuts.model.css.autoorder.ModelInfoItems;
import com.misalor.nuts.network.ResultCodeType;
import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.utils.FirebaseUtils;
import com.misalor.nuts.utils.TimeUtils;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Lets the user pick a sales model for one device, by list search or QR scan, and saves it to the
 * server.
 */
public class SalesModelSearchActivity extends LocaleChangableActivity implements SalesModelSearchViewHolder.ISalesModelSearchTextListener {
    private static final int REQUEST_CODE_QR = 416;

    @BindView(R.id.progress_dialog)
    LinearLayout mProgress;
    @BindView(R.id.qr_img_view)
    FrameLayout qrImg;
    @BindView(R.id.sales_model_list)
    RecyclerView mSalesModelList;
    @BindView(R.id.search_input_view)
    SearchView mSearchInputView;
    @BindView(R.id.search_text_guide_no_result)
    TextView mSearchGuideViewNoResult;
    @BindView(R.id.bottom_cancel_save_view)
    ConstraintLayout mBottomCancelSaveView;
    @BindView(R.id.search_model_save)
    Button mBtnSave;
    @BindView(R.id.search_btn)
    TextView mSearchBtn;
    @BindView(R.id.my_toolbar)
    Toolbar mToolbar;
    @BindView(R.id.model_name_index)
    LinearLayout mModelNameIndex;
    private SalesModelSearchAdapter salesModelSearchAdapter;
    private ActionBar actionBar;
    private SolnoLiaDialog mProgressDialog;
    private View mSearchSrcTextView;
    private String deviceId;
    private int devicePosition;
    private AutoOrderListViewModel mViewModel;
    private String saveSalesModelName;
    private AlertDialog mCancelDialog;

    /**
     * A null result is ignored, and the spinner stays up.
     */
    private void onAvailableProductListLoaded(List<AvailableProduct> availableProductList) {
        if (availableProductList == null) {
            return;
        }
        // An empty list shows a popup whose confirm closes the screen, but setup still runs on the
        // empty list.
        if(availableProductList.size() == 0){
            showNoResponseFromServerPopup(false);// 리스펀스가 0일 경우 화면에 표시

        }
        // Caches the list in AutoOrderService, so later launches skip the request in onCreate.
        AutoOrderService.setAvailableProductList(availableProductList);
        init();

        dismissProgressDialog();
    }

    /**
     * A null result is ignored, and the inline progress stays visible.
     */
    private void onSalesModelListLoaded(String name, Pair<?, List<String>> result) {
        if (result == null) {
            return;
        }
        if (result.second.isEmpty()) {
            showNotSupportToast(getString(R.string.CP_UX30_NOT_SUPPORT_MODEL));
        } else {
            // Only the first returned name is kept for saving; the heading shows the name that was
            // searched for.
            saveSalesModelName = result.second.get(0);
            setSelectSalesModelName(name);
        }
        mProgress.setVisibility(View.GONE);
    }

    private void onNoResponseDialogClicked(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * A null result is ignored, and the progress dialog stays up.
     */
    private void onModelUpdateResult(ResultCodeType result) {
        if (result == null) {
            return;
        }
        dismissProgressDialog();

        if (ResultCodeType.SUCCESS_OK != result) {
            // On failure the popup can be dismissed, so the user stays and can retry saving.
            showNoResponseFromServerPopup(true);
            return;
        }

        Intent intent = new Intent();
        // Returns the position the caller passed in, so the caller can tell which device was
        // updated.
        intent.putExtra("devicePosition", devicePosition);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @OnClick(R.id.search_model_save)
    public void saveSalesModel() {
        // Saves the name from the last successful lookup; the button is only enabled in
        // setSelectSalesModelName after one.
        updateSearchModelItems(saveSalesModelName);
    }

    @OnClick(R.id.search_model_cancel)
    public void cancelSalesModel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }


    @OnClick(R.id.search_btn)
    public void clickSearchBtn() {
        // Switches from the selected-model view to the search view; finishSearch switches back.
        actionBar.setDisplayShowTitleEnabled(false);
        mSearchInputView.setQuery("", false);
        mModelNameIndex.setVisibility(View.GONE);
        mSearchBtn.setVisibility(View.GONE);
        mSearchInputView.setVisibility(View.VISIBLE);
        // The query was just cleared, so the QR button is always shown here.
        qrImg.setVisibility(mSearchInputView.getQuery().toString().isEmpty() ? View.VISIBLE : View.GONE);
        mBottomCancelSaveView.setVisibility(View.GONE);
        setSearchModelList();
    }

    /**
     * Makes sure the name has a dot, e.g. "ABC" becomes "ABC." and "ABC.1" is unchanged; empty or
     * null gives "".
     */
    private String checkExistSuffix(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        if (name.contains(".")) {
            return name;
        } else {
            return name + ".";
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Timber.v("dismissProgressDialog called");
            mProgressDialog.dismiss();
        }
    }

    private void getAvailableProductList() {
        showProgressDialog();
        mViewModel.getAvailableProductList()
                .observe(this, availableProductList -> onAvailableProductListLoaded(availableProductList));
    }

    private void getSalesModelList(String name) {
        mProgress.setVisibility(View.VISIBLE);
        qrImg.setVisibility(View.GONE);
        final String prefix = "salesModelName";
        // The QR path already added the suffix; adding it again does nothing, since the name now
        // contains a dot.
        mViewModel.getSalesModelList(checkExistSuffix(name), prefix)
                .observe(this, result -> onSalesModelListLoaded(name, result));
    }

    private void init() {
        setSearchModelListLayout();
        setOnSearchTextListener();
    }

    /**
     * True if the name contains any known model name as a substring, e.g. "XYZ123.A" matches
     * "XYZ123".
     */
    private boolean isValidModelName(String name) {
        List<AvailableProduct> availableProductList = AutoOrderService.getAvailableProductList();
        for (AvailableProduct item : availableProductList) {
            for (String model : item.nameList) {
                // Throws if name is null, for example a QR result without the salesModelName
                // extra.
                if (name.contains(model)) {
                    return true;
                }
            }
        }
        return false;
    }

    @OnClick(R.id.qr_img_view)
    @Optional
    public void startQRScan() {
        Intent intent = new Intent(this, SalesModelSearchWithQRCode.class);
        startActivityForResult(intent, REQUEST_CODE_QR);
        FirebaseUtils.getInstance(this).sendEventUsedFeatureLogEvent("GCM-Commerce-Commerce-AutoOrder-QRSearchSalesModel");
    }

    private void querySearch(String query) {
        // Filters on the trimmed text; only a blank query brings back the QR button.
        String queryString = query.trim();
        qrImg.setVisibility(queryString.isEmpty() ? View.VISIBLE : View.GONE);
        salesModelSearchAdapter.getFilter().filter(queryString);
    }

    private void setOnSearchTextListener() {
        if (mSearchInputView != null) {
            ImageView searchWrapper = mSearchInputView.findViewById(R.id.search_close_btn);
            searchWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchInputView.setQuery("", false);
                    searchWrapper.setVisibility(View.GONE);
                    qrImg.setVisibility(View.VISIBLE);
                    mSearchGuideViewNoResult.setVisibility(View.GONE);
                }
            });
            // Typing only filters while the field has focus, so setQuery calls made in code do not
            // start a filter.
            mSearchInputView.setFocusable(false);
            mSearchInputView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    querySearch(query);
                    mSearchInputView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Skips the change caused by clearing the query in code while the field is not
                    // focused.
                    if (mSearchInputView.hasFocus()) {
                        querySearch(newText);
                    }
                    return true;
                }
            });
            mSearchSrcTextView = mSearchInputView.findViewById(R.id.search_src_text);
            qrImg.setContentDescription(getString(R.string.CP_QRCODE_TITLE_W) + ", " + getString(R.string.CP_LABEL_BUTTON));
        }
    }

    private void setSearchModelList() {
        List<AvailableProduct> availableProductList = AutoOrderService.getAvailableProductList();
        for (AvailableProduct item : availableProductList) {
            // Adds every product's names, so setList with true is taken to append; the other calls
            // pass false.
            salesModelSearchAdapter.setList(item.nameList, true);
        }
        mSalesModelList.setVisibility(View.VISIBLE);
    }

    private void setSearchModelListLayout() {
        salesModelSearchAdapter = new SalesModelSearchAdapter(this);
        mSalesModelList.setLayoutManager(new LinearLayoutManager(this));
        mSalesModelList.setAdapter(salesModelSearchAdapter);
    }

    private void setSelectSalesModelName(String modelName) {
        actionBar.setDisplayShowTitleEnabled(true);
        mSearchBtn.setText(modelName);
        mModelNameIndex.setVisibility(View.VISIBLE);
        mSearchBtn.setVisibility(View.VISIBLE);
        mSearchInputView.setVisibility(View.GONE);
        qrImg.setVisibility(View.GONE);
        mBottomCancelSaveView.setVisibility(View.VISIBLE);
        // Empties the search results so they do not show under the selected model.
        salesModelSearchAdapter.setList(Collections.emptyList(), false);
        mBtnSave.setEnabled(true);
    }

    private void showNoResponseFromServerPopup(boolean isOkEnabled) {
        // A dialog cannot be shown on an activity that is finishing or destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Avoids stacking a second popup over one already showing.
        if (mCancelDialog != null && mCancelDialog.isShowing()) {
            return;
        }

        // when the dialog is not dismissable, confirming closes the screen
        mCancelDialog = new SolnoLiaDialog.Builder(this).setType("common_notitle")
                .setMessage(getString(R.string.CP_UX30_NOT_SAFE_TRY_AGAIN))
                .setCancelable(false)
                .setPositiveButton(R.string.CP_CONFIRM_W,
                        isOkEnabled ? null : this::onNoResponseDialogClicked)
                .create();
        // Touching outside closes the popup only when it is dismissable, matching the confirm
        // behaviour.
        mCancelDialog.setCanceledOnTouchOutside(isOkEnabled);
        mCancelDialog.show();
    }

    private void showNotSupportToast(String toastString) {
        Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
    }

    private void showProgressDialog() {
        Timber.v("showProgressDialog called");
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Reuses a dialog already showing, so repeated calls make only one.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(this);
            builder.setCancelable(false);
            builder.setType("fullscreen_progress");
            mProgressDialog = builder.make();
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }

    private void updateSearchModelItems(String salesModelName) {
        showProgressDialog();
        ModelInfoItems modelInfoItems = new ModelInfoItems();
        modelInfoItems.setDeviceId(deviceId);
        modelInfoItems.setSalesModelName(salesModelName);
        mViewModel.updateModelInfo(modelInfoItems)
                .observe(this, result -> onModelUpdateResult(result));
    }

    /**
     * Returns true when the search view was open and has been closed, so back does not leave the
     * screen.
     */
    public boolean finishSearch() {
        // A hidden search button means the search view is open.
        if (mSearchBtn.getVisibility() == View.GONE) {
            actionBar.setDisplayShowTitleEnabled(true);
            mSearchInputView.setQuery("", false);
            mModelNameIndex.setVisibility(View.VISIBLE);
            mSearchBtn.setVisibility(View.VISIBLE);
            mSearchInputView.setVisibility(View.GONE);
            qrImg.setVisibility(View.GONE);
            mSearchGuideViewNoResult.setVisibility(View.GONE);
            mBottomCancelSaveView.setVisibility(View.VISIBLE);
            salesModelSearchAdapter.clearList();
            mSalesModelList.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful QR result that carries data.
        if (requestCode == REQUEST_CODE_QR && resultCode == Activity.RESULT_OK && data != null) {
            final String modelName = data.getStringExtra("salesModelName");
            if (isValidModelName(modelName)) {
                getSalesModelList(checkExistSuffix(modelName));
            } else {
                showNotSupportToast(getString(R.string.CP_UX30_AI_AUTO_ORDER_NOT_SUPPORT));
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!finishSearch()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sales_model_search_layout);
        ButterKnife.bind(this);
        mViewModel = new AutoOrderListViewModel(this);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String nickName = intent.getStringExtra("deviceNickName");
        deviceId = intent.getStringExtra("deviceId");
        // Falls back to 0 when the caller sent no position.
        devicePosition =  intent.getIntExtra("devicePosition", 0);

        setSupportActionBar(mToolbar);
        // Get a support ActionBar corresponding to this toolbar
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(nickName);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        }
        // Loads the product list only when nothing is cached; otherwise sets up at once.
        if (AutoOrderService.getAvailableProductList().isEmpty()) {
            getAvailableProductList();
        } else {
            init();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog first so it does not outlive its window.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onItemSelected(View view, int position) {
        Timber.d("onItemSelected: position - %d", position);
        // Drops taps that come too soon after the last one, so one lookup runs per tap.
        if (!TimeUtils.checkLastTouchTime()) {
            return;
        }
        String salesModelName = salesModelSearchAdapter.getSalesModelName(position);
        getSalesModelList(salesModelName);
        FirebaseUtils.getInstance(this).sendEventUsedFeatureLogEvent("GCM-Commerce-Commerce-AutoOrder-SearchSalesModel");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when filtering ends; shows the no-result text only for a non-blank query with no
     * matches.
     */
    @Override
    public void searchCompleted(String query) {
        if (query == null) {
            return;
        }

        if (!query.trim().isEmpty()) {
            // Jumps to the top of the new results.
            mSalesModelList.scrollToPosition(0);
            mSearchGuideViewNoResult.setVisibility((salesModelSearchAdapter.getItemCount() == 0) ? View.VISIBLE : View.GONE);
        } else {
            mSearchGuideViewNoResult.setVisibility(View.GONE);
        }
    }
}
