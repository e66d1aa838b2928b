package com.misalor.nuts.autoorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.inappbrowser.smartworld.SmartWorldWebActivity;
import com.misalor.nuts.model.css.autoorder.Details;
import com.misalor.nuts.model.css.autoorder.Disposables;
import com.misalor.nuts.model.css.autoorder.Items;
import com.misalor.nuts.model.css.autoorder.Profiles;
import com.misalor.nuts.network.ResultCodeType;
import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.ui.register.BottomSheetController;
import com.misalor.nuts.ui.register.BottomSheetListDialog;
import com.misalor.nuts.utils.FirebaseUtils;
import com.misalor.nuts.utils.LimitNumberWatcher;
import com.misalor.nuts.utils.TimeUtils;

import io.reactivex.Flowable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Screen for one supply of one device: loads the auto-order profile if the view model has none
 * cached, then shows details, threshold and remaining stock, and lets the actual user edit them.
 */
public class AutoOrderManageActivity extends LocaleChangableActivity {
    private static Toast sToast;
    private boolean startFromPush;
    private boolean startFromProduct;
    private String deviceId;
    private String disposalType;
    private int devicePosition;
    private int supplyPosition;
    private LiveData<Pair<ResultCodeType, Items>> detailsWithNetworkStatus;
    private Observer<Pair<ResultCodeType, Items>> observer;
    private ArrayList<String> limitThresholdList;
    private SolnoLiaDialog mProgressDialog;
    private AlertDialog mCancelDialog;
    private String mUnit;
    private Float remainingMin, remainingMax;
    private AutoOrderListViewModel mViewModel;
    private Profiles profiles;

    @BindView(R.id.toolbar_manage)
    Toolbar mToolbar;

    @BindView(R.id.auto_order_manage_layout)
    ScrollView mManagerLayout;
    @BindView(R.id.description_detergent_type)
    LinearLayout descDetergentType;
    @BindView(R.id.description_filter_type)
    LinearLayout descFilterType;
    @BindView(R.id.supplies_manage_list)
    LinearLayout mSuppliesManageList;
    @BindView(R.id.auto_order_supply_name)
    TextView mSupplyName;
    @BindView(R.id.inactive_guide)
    TextView mInactiveGuide;
    @BindView(R.id.auto_order_empty_guide)
    LinearLayout mEmptyGuide;
    @BindView(R.id.auto_order_loaded_image)
    ImageView mLoadedImage;

    @BindView(R.id.using_another_user)
    TextView mUsingAnotherUser;

    @BindView(R.id.progress)
    ProgressBar mProgressBar;

    @BindView(R.id.remain_layout_filter)
    LinearLayout mFilterRemainLayout;
    @BindView(R.id.filter_remaining)
    TextView mFilterRemaining;

    @BindView(R.id.remain_layout)
    LinearLayout mRemainLayout;
    @BindView(R.id.total_amount_capacity)
    TextView mTotalAmountCapacity;
    @BindView(R.id.threshold)
    TextView mThreshold;
    @BindView(R.id.total_amount_remaining)
    TextView mTotalAmountRemaining;
    @BindView(R.id.total_amount_remaining_unit)
    TextView totalRemainingUnit;
    @BindView(R.id.remaining_unit)
    TextView remainingUnit;
    @BindView(R.id.remaining)
    TextView mRemaining;
    @BindView(R.id.auto_order_btn)
    RelativeLayout mAutoOrderButton;
    @BindView(R.id.auto_order_btn_text)
    TextView mButtonText;

    @BindView(R.id.reorder_image)
    LinearLayout mReorderImage;
    @BindView(R.id.inventory_image)
    LinearLayout mInventoryImage;
    @BindView(R.id.reorder_time_view)
    LinearLayout reorderTimeView;
    @BindView(R.id.inventory_view)
    LinearLayout inventoryView;

    /**
     * Selectors passed to convertFormat. Only THRESHOLD_VALUE equals DECIMAL_POINTS, so only
     * thresholds are always shown with one decimal place.
     */
    private static final int THRESHOLD_VALUE = 1;
    private static final int CAPACITY_VALUE = 0;
    private static final int REMAINING_VALUE = 2;
    private static final int DECIMAL_POINTS = 1;

    /**
     * Liquid amounts travel as integers in thousandths of the display unit when it is "L"; 1.5 L
     * is sent as 1500 and 1500 shown as "1.5".
     */
    public static final int CONVERT_CALC_FLOAT_TO_INT = 1000;
    public static final float CONVERT_CALC_INT_TO_FLOAT = 1000.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_order_manage);
        ButterKnife.bind(this);

        Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        startFromPush = intent.getBooleanExtra("EXTRA_START_FROM_PUSH", false);
        startFromProduct = intent.getBooleanExtra("EXTRA_START_FROM_PRODUCT", false);

        mViewModel = new AutoOrderListViewModel(this);

        showProgressDialog();

        setSupportActionBar(mToolbar);

        // A push or the product screen identifies the device by id, so its position is looked up;
        // the plain list entry passes list positions directly.
        if (startFromPush || startFromProduct) {
            deviceId = startFromPush ? intent.getStringExtra("DEVICE_ID_FROM_PUSH") : intent.getStringExtra("DEVICE_ID_FROM_PRODUCT");
            // From the product screen the type is left empty here and taken from the first
            // disposable in setIntentData.
            disposalType = startFromPush ? intent.getStringExtra("DISPOSAL_TYPE_FROM_PUSH") : "";
            devicePosition = mViewModel.getDevicesPosition(deviceId);
            FirebaseUtils.getInstance(this).sendEventUsedFeatureLogEvent(startFromPush ? "GCM-Commerce-Commerce-AutoOrder-ManageActivity-FromPush" : "GCM-Commerce-Commerce-AutoOrder-ManageActivity-FromDevice");
        } else {
            devicePosition = intent.getIntExtra("devicePosition", 0);
            supplyPosition = intent.getIntExtra("supplyPosition", 0);
            FirebaseUtils.getInstance(this).sendEventUsedFeatureLogEvent("GCM-Commerce-Commerce-AutoOrder-ManageActivity");
        }

        profiles = mViewModel.getProfile(devicePosition);

        // With no cached profile the list is fetched and setIntentData and init wait for
        // onAutoOrderListLoaded, because both read profiles.
        if (profiles == null) {
            mViewModel.getAutoOrderList().observe(this, this::onAutoOrderListLoaded);
            AutoOrderService.getProfiles(this);
        } else {
            setIntentData();
            init();
        }
    }

    private void onAutoOrderListLoaded(Pair<ResultCodeType, ArrayList<Profiles>> autoOrderBody) {
        if (autoOrderBody == null || isFinishing()) {
            return;
        }

        if (ResultCodeType.SUCCESS_OK == autoOrderBody.first) {
            profiles = mViewModel.getProfile(devicePosition);
            setIntentData();
            init();
        } else {
            showNoResponseFromServerPopup(false);
        }
    }

    private void setIntentData() {
        if (startFromPush || startFromProduct) {
            // Position and profile are looked up again because the list may have only just loaded
            // since onCreate.
            devicePosition = mViewModel.getDevicesPosition(deviceId);
            profiles = mViewModel.getProfile(devicePosition);
            disposalType = startFromProduct ? profiles.getDisposables().get(0).getType() : disposalType;

            // Index of disposalType among the profile's disposable types; it is -1 if the type
            // from the push is not present, and later get(supplyPosition) calls would then throw.
            supplyPosition = Flowable.fromIterable(profiles.getDisposables())
                    .map(Disposables::getType)
                    .toList()
                    .map(type -> indexOfDisposalType(type))
                    .blockingGet();
        } else {
            disposalType = profiles.getDisposables().get(supplyPosition).getType();
        }
    }

    private Integer indexOfDisposalType(List<String> type) throws Exception {
        return type.indexOf(disposalType);
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void init() {
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

            String supplyTypeString = AutoOrderService.getTranslateString(getBaseContext(), disposalType);
            actionBar.setTitle(String.format(getResources().getString(R.string.CP_UX30_AI_ORDER_MANAGE_TITLE), supplyTypeString));
        }

        detailsWithNetworkStatus = mViewModel.getDetailsWithNetworkStatus();
        observer = this::onDetailsResult;

        // For a device with an empty sales model name, details are never requested and the
        // progress dialog shown in onCreate is left up.
        if (AutoOrderService.isEmptySalesModelName(this, devicePosition)) {
            return;
        }

        detailsWithNetworkStatus.observe(this, observer);
        mViewModel.updateSuppliesDetails(profiles, supplyPosition);
    }

    private void onDetailsResult(Pair<ResultCodeType, Items> detailsWrapper) {
        if (detailsWrapper == null || isFinishing()) {
            return;
        }

        // ERROR_NO_DATA counts as a normal result so the empty-state guide can be shown; any other
        // failure shows a popup whose confirm button finishes the activity.
        if (!(ResultCodeType.SUCCESS_OK == detailsWrapper.first || ResultCodeType.ERROR_NO_DATA == detailsWrapper.first)) {
            showNoResponseFromServerPopup(false);
            return;
        }

        Items autoOrderDetails = detailsWrapper.second;
        if (autoOrderDetails != null) {
            setImageUrl(autoOrderDetails);
            setProgressValue(autoOrderDetails);
            drawStatusView(autoOrderDetails);
        }
    }

    private void refreshSuppliesDetails() {
        if (!AutoOrderService.isDeviceRemoved(this, profiles.getDeviceId())) {
            mViewModel.updateSuppliesDetails(profiles, supplyPosition);
        }

    }

    private void drawStatusView(Items autoOrderDetails) {
        mAutoOrderButton.setVisibility(View.VISIBLE);
        // An empty id means no auto-order exists yet, so only the setup button is shown.
        if(!TextUtils.isEmpty(autoOrderDetails.getId())) {
            mSupplyName.setText(autoOrderDetails.getDetails().getProductName());
            drawStatusManageView(autoOrderDetails);
        }

        mButtonText.setText(!TextUtils.isEmpty(autoOrderDetails.getId()) ? getResources().getString(R.string.CP_UX30_AI_AUTO_PURCHASE_MANAGEMENT) : getResources().getString(R.string.CP_UX30_AI_AUTO_PURCHASE_SETTING));
        mAutoOrderButton.setOnClickListener(v -> onAutoOrderButtonClicked(autoOrderDetails, v));
        dismissProgressDialog();
    }

    private void drawStatusManageView(Items autoOrderDetails) {
        boolean isActualUser = autoOrderDetails.isActualUser();

        Details details = autoOrderDetails.getDetails();

        boolean active = false;
        if (details.getActive() != null) {
            active = details.getActive().booleanValue();
        }

        mAutoOrderButton.setVisibility(isActualUser ? View.VISIBLE : View.GONE);
        mSuppliesManageList.setVisibility(active ? View.VISIBLE : View.GONE);
        mUsingAnotherUser.setVisibility(isActualUser ? View.GONE : View.VISIBLE);
        // The inactive guide is shown only to a user who is not the actual user, and only while
        // the order is inactive.
        mInactiveGuide.setVisibility(isActualUser || active ? View.GONE : View.VISIBLE);

        if (active) {
            if ("washerDisposable".equals(autoOrderDetails.getType())) {
                mRemainLayout.setVisibility(View.VISIBLE);
                mFilterRemainLayout.setVisibility(View.GONE);

                descDetergentType.setVisibility(isActualUser ? View.VISIBLE : View.GONE);
                descFilterType.setVisibility(View.GONE);

                setAutoOrderInfo(autoOrderDetails);

                if (isActualUser) {
                    reorderTimeView.setOnClickListener(v -> openOrderListDialog(autoOrderDetails, v));
                    inventoryView.setOnClickListener(v -> openRemainingDialog(autoOrderDetails, v));

                    mReorderImage.setVisibility(View.VISIBLE);
                    mInventoryImage.setVisibility(View.VISIBLE);
                } else {
                    mReorderImage.setVisibility(View.GONE);
                    mInventoryImage.setVisibility(View.GONE);
                }
            } else if ("filterDisposable".equals(autoOrderDetails.getType())) {
                mRemainLayout.setVisibility(View.GONE);
                // Refrigerators show no filter remaining row, just as setProgressValue hides their
                // progress bar.
                mFilterRemainLayout.setVisibility(DeviceType.PRODUCT_TYPE_REFRIGERATOR.equals(DeviceType.get(profiles.getDeviceType())) ? View.GONE : View.VISIBLE);

                descDetergentType.setVisibility(View.GONE);
                descFilterType.setVisibility(isActualUser ? View.VISIBLE : View.GONE);

                if (details.getRemaining() != null) {
                    mUnit = profiles.getDisposables().get(supplyPosition).getDisposalUxInfo().disposalUnit;

                    String remainingPercent = details.getRemaining() + mUnit;
                    String remainingPercentString = String.format(getResources().getString(R.string.CP_UX30_AI_ORDER_FILTER_REMAINING), remainingPercent);

                    // remainingPercent is the value plus unit, for example "80%", and its length
                    // tells setColorInPartial how many characters to colour.
                    setColorInPartial(remainingPercentString, remainingPercent.length(), mFilterRemaining);
                }
            }
        }
    }

    private void setProgressValue(Items autoOrderDetailsBody) {
        if (DeviceType.PRODUCT_TYPE_REFRIGERATOR.equals(DeviceType.get(profiles.getDeviceType()))) {
            mProgressBar.setVisibility(View.INVISIBLE);
            return;
        }

        if (!TextUtils.isEmpty(autoOrderDetailsBody.getId())) {
            if (autoOrderDetailsBody.getDetails() == null) {
                return;
            }

            Details details = autoOrderDetailsBody.getDetails();

            int progressValue = 0;

            if ("washerDisposable".equals(autoOrderDetailsBody.getType())) {
                if (details.getRemaining() != null && details.getCapacity() != null) {
                    // Washer progress is remaining as a percentage of capacity; 750 of 1000 gives
                    // 75. The division is in float, so this is not integer division.
                    progressValue = Math.round(((float) details.getRemaining() / details.getCapacity()) * 100);
                }
            } else if ("filterDisposable".equals(autoOrderDetailsBody.getType())) {
                if (details.getRemaining() != null) {
                    // Filter remaining is already treated as a percentage and is used as is.
                    progressValue = Math.round(details.getRemaining());
                }
            }

            mProgressBar.setProgress(progressValue);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void makeLimitedList() {
        Disposables disposable = profiles.getDisposables().get(supplyPosition);

        mUnit = disposable.getDisposalUxInfo().disposalUnit;

        // Capacity-type values arrive in ml and are shown in L, divided by 1000 through
        // convertFormat.
        if ("ml".equals(mUnit)) {
            mUnit = "L";
        }

        totalRemainingUnit.setText(mUnit);
        remainingUnit.setText(mUnit);

        Disposables.DisposalUxInfo.ThresholdInfo thresholdInfo = disposable.getDisposalUxInfo().thresholdInfo;
        Disposables.DisposalUxInfo.RemainingInfo remainingInfo = disposable.getDisposalUxInfo().remainingInfo;

        limitThresholdList = new ArrayList<>();

        // The isDecimal branch counts in thousandths, so a step such as 0.1 keeps its value, max is
        // still reached, and each entry shows one decimal. The other branch converts ml to L.
        if (thresholdInfo.isDecimal) {
            int addValue = Math.round(thresholdInfo.values.defaultValue * CONVERT_CALC_FLOAT_TO_INT);
            int stepValue = Math.round(thresholdInfo.values.step * CONVERT_CALC_FLOAT_TO_INT);

            // The list always runs from defaultValue up to max inclusive. Its first entry stands
            // for "out of stock" in the threshold dialog and in setAutoOrderInfo.
            while (addValue <= Math.round(thresholdInfo.values.max * CONVERT_CALC_FLOAT_TO_INT)) {
                limitThresholdList.add(convertFormat(addValue, THRESHOLD_VALUE));
                addValue += stepValue;
            }
        } else {

            float addValue = thresholdInfo.values.defaultValue;
            float stepValue = thresholdInfo.values.step;

            while (addValue <= thresholdInfo.values.max) {
                limitThresholdList.add("L".equals(mUnit) ? convertFormat(Math.round(addValue), THRESHOLD_VALUE) : String.valueOf(addValue));
                addValue += stepValue;
            }
        }

        // Remaining bounds are converted to L here so that LimitNumberWatcher checks them against
        // the value the user types in the same unit.
        remainingMin = "L".equals(mUnit) ? Float.parseFloat(convertFormat(Math.round(remainingInfo.values.min), REMAINING_VALUE)) : remainingInfo.values.min;
        remainingMax = "L".equals(mUnit) ? Float.parseFloat(convertFormat(Math.round(remainingInfo.values.max), REMAINING_VALUE)) : remainingInfo.values.max;
    }

    private String getPartNoList() {
        List<String> partNoList = profiles.getDisposables().get(supplyPosition).getPartsNoIdList();
        // List.toString gives "[a, b]". Keeping only letters, digits, commas and '$' turns it into
        // "a,b".
        return partNoList.isEmpty() ? "" : partNoList.toString().replaceAll("[^a-zA-Z0-9,$]", "");
    }

    private void openOrderListDialog(final Items autoOrderDetailData, final View v) {
        orderListDialog(autoOrderDetailData);
    }

    private void openRemainingDialog(final Items autoOrderDetail, final View v) {
        remainingDialog(autoOrderDetail);
    }

    private void onAutoOrderButtonClicked(Items autoOrderDetailData, final View v) {
        startStoreActivity(autoOrderDetailData);
    }

    @SuppressLint("StringFormatInvalid")
    private void orderListDialog(final Items autoOrderDetailData) {
        ArrayList<BottomSheetController.ListItem> settingOrderList = new ArrayList<>();
        String suffix = getResources().getString(R.string.CP_UX30_AI_BELOW);

        for (String minLeftStr : limitThresholdList) {
            // Only the first entry carries the out-of-stock subtitle.
            settingOrderList.add(settingOrderList.isEmpty() ? new BottomSheetController.ListItem(minLeftStr + String.format(suffix, mUnit), null, getResources().getString(R.string.CP_UX30_AI_OUT_OF_STOCK)) : new BottomSheetController.ListItem(minLeftStr + String.format(suffix, mUnit)));
        }

        BottomSheetListDialog.Builder dialogBuilder = new BottomSheetListDialog.Builder();
        dialogBuilder.setTitle(getResources().getString(R.string.CP_UX30_AI_WHEN_ORDER))
                .setItemList(settingOrderList)
                .setItemClickListener(itemPosition -> onThresholdSelected(autoOrderDetailData, itemPosition));

        BottomSheetListDialog bottomSheetDialog = dialogBuilder.build();
        bottomSheetDialog.show(getSupportFragmentManager(), "bottomSheetDialog");
    }

    private void onThresholdSelected(Items autoOrderDetailData, int itemPosition) {
        // A threshold must be strictly below the remaining amount currently shown, or it is
        // rejected with a toast.
        if (!isValidValueOrderTime(limitThresholdList.get(itemPosition))) {
            showToast(this, getResources().getString(R.string.CP_UX30_AI_SELECT_VALUE_LOWER));
        } else {
            // Position 0 is shown as "out of stock" rather than as a number. isValidValueRemaining
            // relies on this exact text.
            mThreshold.setText(itemPosition == 0 ? getResources().getString(R.string.CP_UX30_AI_OUT_OF_STOCK) : limitThresholdList.get(itemPosition) + mUnit);
            updateThreshold(autoOrderDetailData, limitThresholdList.get(itemPosition));
        }
    }

    private boolean isValidValueOrderTime(String thresholdValue) {
        return Float.parseFloat(thresholdValue) < Float.parseFloat(mTotalAmountRemaining.getText().toString());
    }

    private boolean isValidValueRemaining(String remainingValue) {
        String minValue;

        // The threshold label is either the out-of-stock string or a number followed by the unit.
        // This parses the number back from the label and throws if the unit is missing.
        boolean isOutOfStock =  mThreshold.getText().toString().equals(getResources().getString(R.string.CP_UX30_AI_OUT_OF_STOCK));

        if(isOutOfStock){
            minValue = limitThresholdList.get(0);
        } else {
            String currValue = mThreshold.getText().toString();
            minValue = currValue.substring(0, currValue.indexOf(mUnit));
        }

        // Remaining must be strictly greater than the current threshold.
        return Float.parseFloat(remainingValue) > Float.parseFloat(minValue);
    }

    public void remainingDialog(final Items autoOrderDetailData) {
        View view = getLayoutInflater().inflate(R.layout.dialog_edittext_inventory, null);

        TextInputLayout textInputLayout = view.findViewById(R.id.edit_text_layout);
        TextInputEditText editText = view.findViewById(R.id.edit_inventory);

        if (editText == null) {
            return;
        }

        SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(this);
        builder.setView(view);
        builder.setPositiveButton(R.string.CP_SAVE_W, null);
        builder.setNegativeButton(R.string.CP_CANCEL_W, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // The positive button gets its listener in onShow, so a click runs validation instead of
        // closing the dialog automatically.
        alertDialog.setOnShowListener(infoDialog -> bindRemainingSaveButton(editText, autoOrderDetailData, infoDialog));
        alertDialog.show();

        // The button exists only after show(), so it is disabled here, after that call.
        Button saveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setEnabled(false);

        editText.setHint(getResources().getString(R.string.CP_UX30_AI_ORDER_REMAINING));
        editText.addTextChangedListener(new LimitNumberWatcher(editText, remainingMin, remainingMax, DECIMAL_POINTS, isValidValue -> applyRemainingRangeValidation(textInputLayout, saveButton, isValidValue)){
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                // This runs after the superclass's range callback and overrides it: an empty
                // entry, or one equal to the current remaining, keeps Save disabled.
                if (TextUtils.isEmpty(s.toString().trim()) || s.toString().trim().equals(mRemaining.getText().toString())) {
                    saveButton.setEnabled(false);
                }
            }
        });
    }

    private void bindRemainingSaveButton(TextInputEditText editText, Items autoOrderDetailData, DialogInterface d) {
        AlertDialog dialog = (AlertDialog) d;
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        button.setOnClickListener(v -> onRemainingSaveClicked(editText, autoOrderDetailData, d, v));
    }

    private void onRemainingSaveClicked(TextInputEditText editText, Items autoOrderDetailData, DialogInterface d, View v) {
        String currRemaining = editText.getText().toString().trim();

        // A trailing dot, as in "3.", is dropped before parsing.
        if (currRemaining.endsWith(".")) {
            currRemaining = currRemaining.substring(0, currRemaining.length() - 1);
        }

        // "#.#" keeps at most one decimal and drops ".0", so "3.0" becomes "3". A literal "0.0"
        // therefore never appears, and zero is caught only by the threshold comparison. The point
        // stays a point in every locale, as isValidValueRemaining parses the result.
        DecimalFormat numberFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
        currRemaining = numberFormat.format(Float.parseFloat(currRemaining));

        if ("0.0".equals(currRemaining) || !isValidValueRemaining(currRemaining)) {
            showToast(this, getResources().getString(R.string.CP_UX30_AI_ENTER_VALUE_HIGHER));
            return;
        }

        mTotalAmountRemaining.setText(currRemaining);
        mRemaining.setText(currRemaining);

        updateRemaining(autoOrderDetailData, currRemaining);

        d.dismiss();
    }

    private void applyRemainingRangeValidation(TextInputLayout textInputLayout, Button saveButton, int result) {
        // -1 from LimitNumberWatcher means the value is out of range; any other value counts as
        // valid.
        if (result != -1) {
            textInputLayout.setErrorEnabled(false);
            saveButton.setEnabled(true);
        } else {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getResources().getString(R.string.CP_UX30_AI_ORDER_LIQUID_RANGE));
            saveButton.setEnabled(false);
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void setAutoOrderInfo(Items autoOrderDetailsBody) {
        if (autoOrderDetailsBody.getDetails() == null) {
            return;
        }

        // makeLimitedList must run first: it sets mUnit and limitThresholdList, which the
        // formatting below reads.
        makeLimitedList();

        Details details = autoOrderDetailsBody.getDetails();

        if (details.getCapacity() != null) {
            String capacity = "L".equals(mUnit) ? convertFormat(details.getCapacity(), CAPACITY_VALUE) + mUnit : details.getCapacity() + mUnit;
            mTotalAmountCapacity.setText(capacity);
        }

        if (details.getRemaining() != null) {
            String inventory = "L".equals(mUnit) ? convertFormat(details.getRemaining(), REMAINING_VALUE) : String.valueOf(details.getRemaining());

            mTotalAmountRemaining.setText(inventory);
            mRemaining.setText(inventory);
        }

        if (details.getThreshold() != null) {
            String limitedThreshold = "L".equals(mUnit) ? convertFormat(details.getThreshold(), THRESHOLD_VALUE) : String.valueOf(details.getThreshold());

            // A threshold at or below the first list entry is shown as "out of stock", matching
            // position 0 in the dialog.
            limitedThreshold = (Float.parseFloat(limitedThreshold) <= Float.parseFloat(limitThresholdList.get(0))) ? getResources().getString(R.string.CP_UX30_AI_OUT_OF_STOCK) : limitedThreshold + String.format(getResources().getString(R.string.CP_UX30_AI_BELOW), mUnit);

            mThreshold.setText(limitedThreshold);
        }
    }

    public void startStoreActivity(Items autoOrderDetailData) {
        // Repeated taps within the time window in TimeUtils are ignored.
        if (!TimeUtils.checkLastTouchTime()) {
            Timber.d("startMainActivity: double clicked");
            return;
        }

        Intent intent = new Intent(this, SmartWorldWebActivity.class);

        // The store extras are added only when details exist. With an empty id, isFirstOrder is
        // true.
        if (autoOrderDetailData.getDetails() != null) {
            intent.putExtra("isSupportAutoOrder", true);
            intent.putExtra("isFirstOrder", TextUtils.isEmpty(autoOrderDetailData.getId()));
            intent.putExtra("deviceId", autoOrderDetailData.getDeviceId());
            intent.putExtra("tqName", profiles.getSolnoliaModelName());
            intent.putExtra("disposalType", profiles.getDisposables().get(supplyPosition).getType());
            intent.putExtra("pNo", getPartNoList());
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 415 is compared as a request code, but startStoreActivity uses startActivity, which
        // delivers no result.
        if (requestCode == 415 && resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Timber.v("dismissProgressDialog called");
            mProgressDialog.dismiss();
        }
    }

    private void onThresholdUpdateResult(ResultCodeType result) {
        if (result == null) {
            return;
        }

        switch (result) {
            case SUCCESS_OK: {
                // On success the details are fetched again, so the screen shows what the server
                // stored. On failure the popup stays open and does not finish the activity.
                mViewModel.updateSuppliesDetails(profiles, supplyPosition);
                break;
            }

            default: {
                showNoResponseFromServerPopup(true);
                break;
            }
        }

        dismissProgressDialog();
    }

    private void finishOnConfirm(DialogInterface dialog, int which) {
        finish();
    }

    private void onRemainingUpdateResult(ResultCodeType result) {
        if (result == null) {
            return;
        }

        switch (result) {
            case SUCCESS_OK: {
                mViewModel.updateSuppliesDetails(profiles, supplyPosition);
                break;
            }

            default: {
                showNoResponseFromServerPopup(true);
                break;
            }
        }

        dismissProgressDialog();
    }

    @SuppressLint("ShowToast")
    public static void showToast(Context context, String messageString) {
        // One shared Toast is reused, so a new message replaces the text already on screen instead
        // of queueing another toast. It keeps the first Context it was given.
        if (sToast == null) {
            sToast = Toast.makeText(context, messageString, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(messageString);
        }

        sToast.show();
    }

    private void updateThreshold(Items autoOrderDetails, String updatedValue) {
        Items details = new Items();
        Details autoOrderDetailItem = new Details();

        autoOrderDetailItem.setOrdererMbrNo(autoOrderDetails.getDetails().getOrdererMbrNo());
        // In L the value is scaled back to thousandths and rounded; "1.5" gives 1500. Only the
        // orderer number, threshold and type are sent.
        autoOrderDetailItem.setThreshold(Math.round("L".equals(mUnit) ? (Float.parseFloat(updatedValue) * CONVERT_CALC_FLOAT_TO_INT) : Float.parseFloat(updatedValue)));
        details.setType(autoOrderDetails.getType());
        details.setDetails(autoOrderDetailItem);

        showProgressDialog();

        LiveData<ResultCodeType> thresholdLiveData = mViewModel.putChangeDetails(autoOrderDetails.getId(), details);
        thresholdLiveData.observe(this, this::onThresholdUpdateResult);
    }

    private void updateRemaining(Items autoOrderDetails, String updatedValue) {
        Items details = new Items();
        Details autoOrderDetailItem = new Details();

        autoOrderDetailItem.setOrdererMbrNo(autoOrderDetails.getDetails().getOrdererMbrNo());
        // Same scaling as updateThreshold, for remaining; "2.3" gives 2300.
        autoOrderDetailItem.setRemaining(Math.round("L".equals(mUnit) ? (Float.parseFloat(updatedValue) * CONVERT_CALC_FLOAT_TO_INT) : Float.parseFloat(updatedValue)));
        details.setType(autoOrderDetails.getType());
        details.setDetails(autoOrderDetailItem);

        showProgressDialog();

        LiveData<ResultCodeType> remainingLiveData = mViewModel.putChangeDetails(autoOrderDetails.getId(), details);
        remainingLiveData.observe(this, this::onRemainingUpdateResult);
    }

    private String convertFormat(int valueInt, int type) {
        String convertedValue;

        float valueFloat = valueInt / CONVERT_CALC_INT_TO_FLOAT;

        // A type equal to DECIMAL_POINTS, or any fractional part, gives one decimal place; 2000
        // with CAPACITY_VALUE gives "2", 2000 with THRESHOLD_VALUE gives "2.0", and 1250 gives
        // "1.3" under HALF_UP rounding.
        if (DECIMAL_POINTS == type || valueFloat - (int) valueFloat > 0) {
            // Always a decimal point, whatever the default locale: Float.parseFloat is later
            // called on these strings in makeLimitedList, setAutoOrderInfo and the validators.
            convertedValue = String.format(Locale.US, "%.1f", valueFloat);
        } else {
            convertedValue = String.format(Locale.US, "%.0f", valueFloat);
        }

        return convertedValue;
    }

    private void setImageUrl(Items autoOrderDetailsBody) {
        if (!TextUtils.isEmpty(autoOrderDetailsBody.getId())) {
            mEmptyGuide.setVisibility(View.INVISIBLE);
            mManagerLayout.setVisibility(View.VISIBLE);
            Details details = autoOrderDetailsBody.getDetails();

            if (details != null && !TextUtils.isEmpty(details.getProductImageUrl())) {
                Glide.with(this).load(details.getProductImageUrl()).into(mLoadedImage);
            }
        } else {
            mEmptyGuide.setVisibility(View.VISIBLE);
            mManagerLayout.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgressDialog() {
        Timber.v("showProgressDialog called");

        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Only one progress dialog is kept; calls made while it is showing do nothing.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(this);
            builder.setType("fullscreen_progress");
            builder.setCancelable(false);
            mProgressDialog = builder.make();
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }

    private void showNoResponseFromServerPopup(boolean clickOutside) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (mCancelDialog == null || !mCancelDialog.isShowing()) {
            SolnoLiaDialog.Builder dialogBuilder = new SolnoLiaDialog.Builder(this)
                    .setType("common_notitle")
                    .setMessage(getResources().getString(R.string.CP_UX30_NOT_SAFE_TRY_AGAIN))
                    .setCancelable(false);
            // A popup that can be closed by touching outside has no confirm action. The blocking
            // popup finishes the activity on confirm.
            dialogBuilder.setPositiveButton(R.string.CP_CONFIRM_W, clickOutside ? null : this::finishOnConfirm);
            mCancelDialog = dialogBuilder.create();
            mCancelDialog.setCanceledOnTouchOutside(clickOutside);
            mCancelDialog.show();
        }
    }

    private void setColorInPartial(String inventoryText, int unitLength, TextView view) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(inventoryText);

        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#00a0b6"));
        // The span ends just after the first character of the unit, so it covers the value and a
        // one-character unit such as "%". The span is wrong if mUnit is longer or appears earlier
        // in the text.
        int fromIndex = inventoryText.indexOf(mUnit) + 1;
        int startIndex = fromIndex - unitLength;
        int endIndex = fromIndex;
        ssb.setSpan(fcs, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ssb);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showProgressDialog();
        // onPause removes the observer, so this re-observes and refreshes the details on return.
        // On the first resume the observer is still attached, and this block is skipped.
        if (detailsWithNetworkStatus != null && !detailsWithNetworkStatus.hasObservers()) {
            detailsWithNetworkStatus = mViewModel.getDetailsWithNetworkStatus();
            detailsWithNetworkStatus.observe(this, observer);

            // The refresh runs on a background thread; refreshSuppliesDetails first checks whether
            // the device has been removed.
            AsyncTask.execute(this::refreshSuppliesDetails);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (detailsWithNetworkStatus != null) {
            detailsWithNetworkStatus.removeObserver(observer);
        }
    }
}
