package com.misalor.nuts.autoorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.model.css.autoorder.Items;
import com.misalor.nuts.model.css.autoorder.Profiles;
import com.misalor.nuts.network.ResultCodeType;
import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.utils.FirebaseUtils;
import com.misalor.nuts.utils.TimeUtils;

import java.util.List;

import timber.log.Timber;

/**
 * Lists the supplies of one device profile and opens the manage screen for the tapped item. The
 * device is picked either by ID (when launched from a product) or by list position.
 */
public class SuppliesListActivity extends LocaleChangableActivity implements SuppliesListViewHolder.ISuppliesLIstItemSelectedInterface {
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.supplies_list_layout) RecyclerView suppliesListLayout;

    private ActionBar actionBar;
    private SuppliesListAdapter suppliesListAdapter;
    private AlertDialog mCancelDialog;

    private int devicePosition;
    private AutoOrderListViewModel mViewModel;

    private Observer<Pair<ResultCodeType, List<Items>>> observer;
    private LiveData<Pair<ResultCodeType, List<Items>>> listWithNetworkStatus;
    private Profiles profiles;

    private SolnoLiaDialog mProgressDialog;
    private String deviceId;
    private boolean startFromProduct;

    /**
     * Even on a failed result the list is still applied and the progress dialog dismissed, so the
     * screen does not stay blocked behind the spinner. ERROR_NO_DATA counts as a normal empty
     * result, not a server failure.
     */
    private void handleSuppliesListResult(Pair<ResultCodeType, List<Items>> it) {
        if (it == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        if (ResultCodeType.SUCCESS_OK != it.first && ResultCodeType.ERROR_NO_DATA != it.first) {
            showNoResponseFromServerPopup();
        }

        suppliesListAdapter.setList(it.second);
        dismissProgressDialog();
    }

    /**
     * Runs once the profile list has been fetched because no cached profile existed at creation.
     * The device position is resolved again because it could not be looked up before the profiles
     * arrived.
     */
    private void handleProfilesResult(Pair<?, ?> it) {
        if (it == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        // Stops before init(), so the adapter and list stay unset; the popup's confirm button then
        // closes the screen.
        if (ResultCodeType.SUCCESS_OK != it.first) {
            showNoResponseFromServerPopup();
            return;
        }

        if (startFromProduct) {
            devicePosition = mViewModel.getDevicesPosition(deviceId);
        }
        profiles = mViewModel.getProfile(devicePosition);
        if (profiles == null) {
            showNoResponseFromServerPopup();
            return;
        }
        init();
    }

    private void onPopupConfirmed(final DialogInterface dialog, final int which) {
        finish();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Timber.v("dismissProgressDialog called");
            mProgressDialog.dismiss();
        }
    }

    /**
     * Requires profiles to be non-null. The observer is created before the early return, so
     * onResume can still register it later.
     */
    private void init() {
        String title = startFromProduct ? getResources().getString(R.string.CP_AUTOORDER_NEW) : profiles.getNickName();
        setActionBar(title);
        setSuppliesListLayout();
        listWithNetworkStatus = mViewModel.getListWithNetworkStatus();

        observer = (it) -> {
            handleSuppliesListResult(it);
        };

        // With no sales model name the observer is never attached and no update is requested. As a
        // result, listWithNetworkStatus has no observers, and onResume will subscribe and refresh.
        if (AutoOrderService.isEmptySalesModelName(this, devicePosition)) {
            return;
        }

        listWithNetworkStatus.observe(this, observer);
        mViewModel.updateSuppliesList(profiles);
    }

    private void setActionBar(String title){
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    private void setSuppliesListLayout() {
        Timber.d("[setSuppliesListLayout] position : %s", devicePosition);
        suppliesListAdapter = new SuppliesListAdapter(this, this, profiles);
        suppliesListLayout.setLayoutManager(new LinearLayoutManager(this));
        suppliesListLayout.setAdapter(suppliesListAdapter);
    }

    /**
     * Reuses a popup that is already showing, so repeated failures do not stack dialogs. It cannot
     * be cancelled, so confirming is the only way out, and confirming finishes the activity.
     */
    private void showNoResponseFromServerPopup() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (mCancelDialog == null || !mCancelDialog.isShowing()) {
            mCancelDialog = (new SolnoLiaDialog.Builder(this)
                    .setType("common_notitle")
                    .setMessage(getResources().getString(R.string.CP_UX30_NOT_SAFE_TRY_AGAIN))
                    .setCancelable(false)
                    .setPositiveButton(R.string.CP_CONFIRM_W, (dialog, which) -> onPopupConfirmed(dialog, which))
                    .create());

            mCancelDialog.setCanceledOnTouchOutside(false);
            mCancelDialog.show();
        }
    }

    private void showProgressDialog() {
        Timber.v("showProgressDialog called");

        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Guards against opening a second spinner when onCreate and onResume both call this.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(this);
            builder.setType("fullscreen_progress").setCancelable(false);
            mProgressDialog = builder.make();

            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result from request code 415 closes this screen as well.
        if (requestCode == 415 && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supplies_list);
        ButterKnife.bind(this);

        Intent intent =  getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Shown before any lookup so the screen is covered until a list result or a failure
        // dismisses it.
        showProgressDialog();

        setSupportActionBar(mToolbar);
        actionBar = getSupportActionBar();
        mViewModel = new AutoOrderListViewModel(this);
        startFromProduct = intent.getBooleanExtra("EXTRA_START_FROM_PRODUCT", false);
        if (startFromProduct) {
            deviceId = intent.getStringExtra("DEVICE_ID_FROM_PRODUCT");
            devicePosition = mViewModel.getDevicesPosition(deviceId);
            FirebaseUtils.getInstance(this).sendEventUsedFeatureLogEvent("GCM-Commerce-Commerce-AutoOrder-SuppliesActivity-FromDevice");
        } else {
            // Without the extra, the first device (position 0) is used.
            devicePosition = intent.getIntExtra("devicePosition", 0);
            FirebaseUtils.getInstance(this).sendEventUsedFeatureLogEvent("GCM-Commerce-Commerce-AutoOrder-SuppliesActivity");
        }

        profiles = mViewModel.getProfile(devicePosition);
        // A null profile means the cached list does not have this device yet. The list is then
        // fetched and init() is deferred to handleProfilesResult.
        if (profiles == null) {
            mViewModel.getAutoOrderList().observe(this, (it) -> {
                handleProfilesResult(it);
            });
            AutoOrderService.getProfiles(this);
        } else {
            init();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onItemSelected(View view, int position) {
        Timber.d("onItemSelected: position - %d", position);

        if (!TimeUtils.checkLastTouchTime()) {
            return;
        }
        Intent intent = new Intent(this, AutoOrderManageActivity.class);
        intent.putExtra("devicePosition", devicePosition);
        intent.putExtra("supplyPosition", position);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The observer is detached while paused. onResume sees hasObservers() as false and
        // reattaches it with a fresh load.
        if (listWithNetworkStatus != null ) {
            listWithNetworkStatus.removeObserver(observer);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown on every resume; it is only dismissed when a list result arrives or the activity
        // is destroyed.
        showProgressDialog();

        // The null check skips resumes that happen before init() has set up the LiveData.
        if (listWithNetworkStatus != null && !listWithNetworkStatus.hasObservers()) {
            listWithNetworkStatus = mViewModel.getListWithNetworkStatus();
            listWithNetworkStatus.observe(this, observer);
            AsyncTask.execute(this::refreshSuppliesList);
        }
    }

    /**
     * Runs on a background thread through AsyncTask.execute. It skips the update when the device
     * has been removed while the screen was in the background.
     */
    private void refreshSuppliesList() {
        if (!AutoOrderService.isDeviceRemoved(this, profiles.getDeviceId())) {
            mViewModel.updateSuppliesList(profiles);
        }
    }
}
