package com.misalor.nuts.ui.settings.pushmanage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.databinding.ActivitySettingPushListBinding;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.network.ResultCodeType;
import com.misalor.nuts.ui.base.BaseFragment;
import com.misalor.nuts.ui.settings.appsettings.AppSettingsDividerItemDecoration;
import com.misalor.nuts.ui.tv.TVRemoteSettingNotiActivity;
import com.misalor.nuts.ui.webview.SolnoLiaWebAction;
import com.misalor.nuts.utils.FirebaseUtils;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ModuleDownloadManager;
import com.misalor.nuts.utils.ServerType;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PushSettingActivity extends BaseFragment implements PushSettingAdapter.OnItemClickListener {

    private static final int ON_SETTING_RESULT = 1;
    private static final int REQ_NATIVE_PUSH_SETTING_INFO = 2;

    protected ActivitySettingPushListBinding binding;
    private PushSettingViewModel viewModel;
    private PushSettingAdapter adapter;
    private AlertDialog loadingDlg;
    private String selectedProductId;
    private String selectedGroupCodes;
    private String mServerType;
    private ViewModelProvider.AndroidViewModelFactory viewModelFactory;
    private AppSettingsDividerItemDecoration dividerItemDecoration;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        binding = DataBindingUtil.inflate(inflater, R.layout.activity_setting_push_list, container, false);
        final View rootView = binding.getRoot();
        // The dialog is built once per view and reused; show and hide check isShowing so repeated
        // calls do not stack or fail.
        loadingDlg = new SolnoLiaDialog.Builder(getContext()).setType("fullscreen_progress").create();
        // The list stays hidden until the first data arrives in showSettingsList, while the
        // loading dialog covers the screen.
        binding.settinglist.setVisibility(View.GONE);
        adapter = new PushSettingAdapter();
        adapter.setOnItemClickListener(this);
        // Stable ids plus disabled change animations keep rows from flashing when a switch state
        // updates in place.
        adapter.setHasStableIds(true);
        if (viewModelFactory == null) {
            // The factory is created only once and kept across view recreation.
            viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(getActivity().getApplication());
        }
        viewModel = new ViewModelProvider(this, viewModelFactory).get(PushSettingViewModel.class);
        // Observing with the view lifecycle owner stops delivery when the view is destroyed while
        // the fragment lives on, for example when hidden.
        viewModel.getSettingsList(getContext()).observe(getViewLifecycleOwner(), result -> showSettingsList(result));
        viewModel.refresh(getContext().getApplicationContext());

        RecyclerView.ItemAnimator animator = binding.settinglist.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // Initial border indices are 1 and 0; they are replaced with the view model's indices once
        // data arrives.
        dividerItemDecoration = new AppSettingsDividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL, getBorderIndices());
        binding.settinglist.addItemDecoration(dividerItemDecoration);
        binding.settinglist.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.settinglist.setAdapter(adapter);

        showLoadingDlg();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Timber.d("onHiddenChanged: called");
        super.onHiddenChanged(hidden);
        // The sentinel "-1" is written by every reload/refresh callback once it has reported, so a
        // refresh on becoming visible again follows only a product opened from this list since the
        // last report.
        if (!hidden && selectedProductId != "-1") {
            // The refresh runs on a new thread; its callback returns to the UI only through
            // showNetworkResult, which posts to the main thread.
            new Thread(() -> refreshSettingInfo()).start();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first drops items left by the hosting activity or earlier fragments so this
        // screen shows only the home button.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public int getActionBarTitle() {
        return R.string.CP_UX30_SETTING_DEVICE_ALARM_W;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private List<Integer> getBorderIndices() {
        List<Integer> borderIndices = new ArrayList<>();
        borderIndices.add(1);
        borderIndices.add(0);
        return borderIndices;
    }

    private void showSettingsList(final List<PushSettingItem> settingsList) {
        hideLoadingDlg();
        // With no products the divider decoration and list header are removed; this is not undone
        // if products appear later in the same view.
        if (viewModel.getProductCount() <= 0) {
            binding.settinglist.removeItemDecoration(dividerItemDecoration);
            binding.listStart.setVisibility(View.GONE);
        }
        adapter.setProductCount(viewModel.getProductCount());
        dividerItemDecoration.setBorderIndices(viewModel.getBorderIndices());
        adapter.setData(settingsList);
        // The empty screen is shown by the adapter itself, after data is set, so the check sees
        // the new list.
        if (adapter.isEmptyList()) {
            adapter.showEmptyScreen();
        }

        binding.settinglist.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ON_SETTING_RESULT:
                // Only results for ON_SETTING_RESULT trigger a reload, and it uses the product,
                // group codes and server type stored when the item was clicked.
                new Thread(() -> reloadSettingInfo()).start();
                break;
        }
    }

    @Override
    public void onBodyClick(PushSettingItem item) {
        new Thread(() -> handleItemClick(item)).start();
    }

    // Runs on a worker thread.
    private void handleItemClick(PushSettingItem item) {
        switch (item.getViewType()) {
            case 1:
                if (DeviceType.PRODUCT_TYPE_TV.getType().equals(item.productType)) {
                    // The TV screen is started without a request code, so onActivityResult never
                    // reloads for it; updates rely on onHiddenChanged instead.
                    selectedProductId = item.productId;
                    Intent intent = new Intent();
                    intent.setClassName(
                            getActivity().getPackageName(),
                            TVRemoteSettingNotiActivity.class.getName());
                    intent.putExtra("productId", item.productId);
                    intent.putExtra("com.lge.conv.thingstv.EXTRA_PUSH_IS_ON", item.pushOn);
                    FirebaseUtils.getInstance(getContext())
                            .sendEventUsedFeatureLogEvent("GCM-PushSetting-GoToProduct");
                    startActivity(intent);
                } else {
                    // The product is looked up from the repository on this worker thread; its
                    // productId, not item.productId, is what the dashboard receives.
                    Product productData = InjectorUtils.getProductsRepository(getContext())
                            .getProductData(item.productId);
                    selectedProductId = item.productId;
                    selectedGroupCodes = item.groupCode;
                    mServerType = item.serverType;

                    Intent webIntent = FragmentIntentUtils.getDashboardSolnoliaWebFragmentIntent(getContext());
                    webIntent.putExtra("com.misalor.nuts.ui.productmanage.EXTRA_INJECT_FUNCTION", SolnoLiaWebAction.GO_TO_STATE.getAction());
                    webIntent.putExtra("com.misalor.nuts.ui.productmanage.EXTRA_SOLNOLIA_STATE_GO", item.stateName);
                    webIntent.putExtra("com.misalor.nuts.ui.productmanage.EXTRA_PRODUCT_ID", productData.productId);
                    webIntent.putExtra("com.misalor.nuts.ui.productmanage.EXTRA_DEVICE_TYPE", item.productType);
                    // The dashboard opens only once the module check calls back, through
                    // handleModuleDownloadResult.
                    ModuleDownloadManager.checkDownloadAndEnableDialog(getContext(), webIntent, (resCode, enabled, dialog) -> handleModuleDownloadResult(webIntent, resCode, enabled, dialog));
                }
                break;
            case 2:
                // With no products the all-items switch does nothing, and no loading dialog is
                // shown.
                if (viewModel.getProductCount() > 0) {
                    showLoadingDlg();
                    FirebaseUtils.getInstance(getContext()).
                            sendEventUsedFeatureLogEvent(item.pushOn ? "GCM-PushSetting-ProductNotifications-All-On" : "GCM-PushSetting-ProductNotifications-All-Off");
                    viewModel.updateAllItem(item.pushOn, (result) -> onUpdateAllResult(result));
                }
                break;
            default:
                if (item.itemId.equals("PCC")) {
                    FirebaseUtils.getInstance(getContext())
                            .sendEventUsedFeatureLogEvent(item.pushOn ? "GCM-PushSetting-ProductNotifications-PCC-On" : "GCM-PushSetting-ProductNotifications-PCC-Off");
                    viewModel.updateServicePushSetting(item.serviceType, item.pushOn, (result -> onServiceUpdateResult(result)));

                }
                break;
        }
    }

    @Override
    public void onSwitchClick(String serverType, boolean pushOn, String productId, String groupCodes, String productType) {

        // The loading dialog is posted before the update thread starts and is dismissed by
        // showNetworkError on success.
        showLoadingDlg();
        if (!DeviceType.PRODUCT_TYPE_TV.getType().equals(productType)) {
            new Thread(() -> updatePushSwitch(serverType, productId, pushOn, groupCodes)).start();
        } else {
            // TV switches go through the native update, which takes no result callback here, so
            // nothing in this class dismisses the loading dialog for them.
            new Thread(() -> updateNativePushSetting(productId, pushOn)).start();
        }
    }

    private void updateNativePushSetting(String productId, boolean pushOn) {
        viewModel.updateNativeProductPushSetting(productId, pushOn);
    }

    private void reloadSettingInfo() {
        // The server type comes from the last clicked non-TV item; a TV click never sets it, so a
        // later reload uses the previous value or, if none was stored, the non-IoT branch.
        if (ServerType.IOT_SERVER.getValue().equalsIgnoreCase(mServerType)) {
            viewModel.refreshIOTSettingInfo(selectedProductId, selectedGroupCodes, value -> onIOTSettingReloaded(value));
        } else {
            viewModel.refreshPushSettingInfo(selectedProductId, selectedGroupCodes, value -> onPushSettingReloaded(value));
        }
    }

    private void refreshSettingInfo() {
        if (ServerType.IOT_SERVER.getValue().equalsIgnoreCase(mServerType)) {
            viewModel.refreshIOTSettingInfo(selectedProductId, selectedGroupCodes, value -> onIOTSettingRefreshed(value));
        } else {
            viewModel.refreshPushSettingInfo(selectedProductId, selectedGroupCodes, value -> onPushSettingRefreshed(value));
        }
    }

    private void updatePushSwitch(String serverType, String productId, boolean pushOn, String groupCodes) {
        if (ServerType.IOT_SERVER.getValue().equalsIgnoreCase(serverType)) {
            viewModel.updateIOTPushInfo(productId, pushOn, groupCodes, value -> onIOTUpdateResult(value));
        } else {
            viewModel.updateProductPushInfo(productId, pushOn, groupCodes, value -> onProductUpdateResult(value));
        }
    }

    private void showLoadingDlg() {
        getActivity().runOnUiThread(() -> showLoadingDialogIfHidden());
    }

    private void hideLoadingDlg() {
        getActivity().runOnUiThread(() -> dismissLoadingDialog());
    }

    private void dismissLoadingDialog() {
        if (loadingDlg.isShowing()) {
            loadingDlg.dismiss();
        }
    }

    /**
     * Reload and refresh callbacks all clear selectedProductId after reporting, so each selection
     * is fetched again at most once per return to this screen.
     */
    private void onPushSettingReloaded(Object value) {
        ResultCodeType result = (ResultCodeType) value;
        showNetworkResult(result);
        selectedProductId = "-1";
    }

    private void onIOTSettingReloaded(Object value) {
        ResultCodeType result = (ResultCodeType) value;
        showNetworkResult(result);
        selectedProductId = "-1";
    }

    private void onPushSettingRefreshed(Object value) {
        ResultCodeType result = (ResultCodeType) value;
        showNetworkResult(result);
        selectedProductId = "-1";
    }

    private void onIOTSettingRefreshed(Object value) {
        ResultCodeType result = (ResultCodeType) value;
        showNetworkResult(result);
        selectedProductId = "-1";
    }

    private void onProductUpdateResult(Object value) {
        ResultCodeType result = (ResultCodeType) value;
        showNetworkResult(result);
    }

    private void onIOTUpdateResult(Object value) {
        ResultCodeType result = (ResultCodeType) value;
        showNetworkResult(result);
    }

    private void onServiceUpdateResult(Object value) {
        ResultCodeType result = (ResultCodeType) value;
        showNetworkResult(result);
    }

    private void onUpdateAllResult(Object value) {
        ResultCodeType result = (ResultCodeType) value;
        showNetworkResult(result);
    }

    /**
     * Callbacks from the view model may arrive off the main thread, so dialog work is always
     * posted with runOnUiThread.
     */
    private void showNetworkResult(ResultCodeType result) {
        getActivity().runOnUiThread(() -> showNetworkError(result));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissal is posted to the UI thread, so it relies on getActivity still returning the
        // activity at this point.
        hideLoadingDlg();
    }

    private void showNetworkError(ResultCodeType result) {
        // On failure the loading dialog is dismissed before the error dialog is shown; confirming
        // the error hides the whole fragment.
        if (result != ResultCodeType.SUCCESS_OK) {
            dismissLoadingDialog();
            SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(getContext());
            builder.setType("common_notitle");
            builder.setMessage(getResources().getString(R.string.CP_UX30_POPUP_CANNOT_CONNECT_NETWORK));
            builder.setPositiveButton(getResources().getString(R.string.CP_CONFIRM_W), (dialog, which) -> onNetworkErrorConfirmed(dialog, which));
            builder.show();
        } else {
            hideLoadingDlg();
        }
    }

    private void showLoadingDialogIfHidden() {
        if (!loadingDlg.isShowing()) {
            loadingDlg.show();
        }
    }

    private void onNetworkErrorConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // Hiding the fragment after a network error leaves the screen rather than showing a list
        // that may not match the server.
        hideFragment();
    }

    private void handleModuleDownloadResult(Intent intent, int resultCode, boolean enabled, SolnoLiaDialog dialog) {
        // For result code 11 the intent is only marked with "reload" and not started here; only
        // code 13 launches it, with ON_SETTING_RESULT so the list reloads on return.
        if (resultCode == 11) {
            intent.putExtra("reload", true);
        } else if (resultCode == ModuleDownloadManager.RESULT_READY) {
            // Open the product dashboard
            FirebaseUtils.getInstance(getContext())
                    .sendEventUsedFeatureLogEvent("GCM-PushSetting-GoToProduct");
            startActivityForResult(intent, ON_SETTING_RESULT);
        }
    }

}
