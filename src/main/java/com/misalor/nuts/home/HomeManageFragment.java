package com.misalor.nuts.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory;
import androidx.lifecycle.ViewModelStore;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.ResolvableApiException;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.model.BackgroundList;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.ui.settings.appsettings.GeoLocationActivity;
import com.misalor.nuts.ui.settings.appsettings.GeoLocationUtils;
import com.misalor.nuts.utils.FirebaseUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.PermissionUtils;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Screen for managing one home: its name, address, wallpaper, members, rooms, and deleting or
 * leaving it. The home id and an optional wallpaper arrive as arguments, and the rest is filled
 * from LiveData and server callbacks.
 */
public class HomeManageFragment extends Fragment implements View.OnClickListener {
    private static final int REQUEST_LOCATION_PERMISSION = 160;

    @BindView(R.id.bottom)
    ConstraintLayout mBottomLayout;
    @BindView(R.id.room_manage_layout)
    ConstraintLayout mRoomManageLayout;
    @BindView(R.id.home_people_layout)
    ConstraintLayout mHomePeopleLayout;
    @BindView(R.id.home_address_layout)
    ConstraintLayout mHomeAddressLayout;
    @BindView(R.id.home_noaddress_layout)
    ConstraintLayout mHomeNoAddressLayout;
    @BindView(R.id.home_name_layout)
    ConstraintLayout mHomeNameLayout;
    @BindView(R.id.home_delete_layout)
    LinearLayout mHomeDeleteLayout;
    @BindView(R.id.home_background_layout)
    LinearLayout mHomeBackgroundLayout;
    @BindView(R.id.home_set_name)
    TextView mHomeName;
    @BindView(R.id.home_set_address)
    TextView mHomeAddress;
    @BindView(R.id.home_delete)
    TextView mHomeDelete;
    @BindView(R.id.bg_img)
    ImageView bgImg;

    private SolnoLiaDialog mProgressDialog;
    private SolnoLiaDialog mFailDialog;
    private Context mContext;
    private Activity mActivity;
    private HomeInfoRepository mHomeInfoRepository;

    private HomeViewModel mViewModel;
    /**
     * This fragment supplies its own ViewModelStore, so the HomeViewModel built in onCreateView
     * lives in this store and not in the one the framework would give the fragment.
     */
    private ViewModelStore viewModelStore = new ViewModelStore();
    private AndroidViewModelFactory viewModelFactory;

    private HomeInfo mHomeInfo = null;
    /**
     * Stays "" when no arguments are given. A missing "HOME_ID" key turns it into null, and every
     * query below is keyed by this value.
     */
    private String mHomeId = "";
    private HomeBackgroundData mBackgroundData;
    private ArrayList<HomeBackgroundData> mBackgroundDataList;

    /**
     * Once set to true this is never reset to false, so a member count that later drops to 1 still
     * picks the delete message for homes with members.
     */
    private boolean mExistMember = false;

    public static HomeManageFragment newInstance() {
        return new HomeManageFragment();
    }

    public HomeManageFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.home_manage_fragment, container, false);
        ButterKnife.bind(this, view);

        // This cast assumes the host is a HomeManageActivity. mActivity is only set in onAttach
        // when the context is an Activity, so it can be null here and the cast would then throw.
        ActionBar actionBar = ((HomeManageActivity)mActivity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            HomeUtils.setActionBarTitle(actionBar, getString(R.string.CP_UX30_MANAGE_HOME));

            if (!actionBar.isShowing()) {
                actionBar.show();
            }
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            mHomeId = arguments.getString("HOME_ID");
            Timber.d("Home ID >> " + mHomeId);
            mBackgroundData = arguments.getParcelable("BG_DATA");
        }

        // The factory is built only once per fragment instance, so a view recreated while the
        // fragment stays alive reuses it.
        if (viewModelFactory == null) {
            viewModelFactory = AndroidViewModelFactory
                    .getInstance(mActivity.getApplication());
        }
        mViewModel = new ViewModelProvider(this, viewModelFactory).get(HomeViewModel.class);

        mHomeInfoRepository = InjectorUtils.getHomeInfoRepository(mActivity);

        bgImg.setClipToOutline(true);
        mBottomLayout.setVisibility(View.GONE);
        mHomeNameLayout.setOnClickListener(this);
        mHomeAddressLayout.setOnClickListener(this);
        mHomeNoAddressLayout.setOnClickListener(this);
        mHomeBackgroundLayout.setOnClickListener(this);
        mHomePeopleLayout.setOnClickListener(this);
        mRoomManageLayout.setOnClickListener(this);
        mHomeDeleteLayout.setOnClickListener(this);

        // init() and observeMemberCount() read mHomeId, so they must run after the arguments are read
        // above.
        init();
        observeMemberCount();

        // A wallpaper passed in is shown directly and the list is never fetched. In that case
        // mBackgroundDataList stays null, and the wallpaper screen is then opened with a null
        // list.
        if (mBackgroundData != null) {
            Glide.with(mContext)
                    .load(mBackgroundData.bgThumbUrl)
                    .centerCrop()
                    .into(bgImg);
        } else {
            getBackgroundData();
        }

        return view;
    }

    /**
     * mContext and mActivity are set before super.onAttach, so they are already there for any code
     * the superclass runs during attach.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        mContext = context;
        if (context instanceof Activity) {
            mActivity = (Activity)context;
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dialogs are closed on detach so they do not outlive the activity window they were shown
        // in.
        dismissProgressDialog();
        HomeUtils.dismissFailDialog(mFailDialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (PermissionUtils.areAllPermissionsGranted(getContext(), PermissionUtils.LOCATION_PERMISSIONS)) {
                getGpsStatus();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 276 is the request code used in onLocationCheckResult for both the
            // settings-resolution dialog and the system location settings screen. The GPS is
            // checked again only when the result is RESULT_OK.
            case 276: {
                if (resultCode == Activity.RESULT_OK) {
                    getGpsStatus();
                }
                break;
            }
            // 275 is the request code passed when the user had permanently refused location
            // permission. The result code is ignored, and the permission itself is checked again.
            case 275: {
                if (PermissionUtils.areAllPermissionsGranted(getContext(), PermissionUtils.LOCATION_PERMISSIONS)) {
                    getGpsStatus();
                }
                break;
            }
            default:
                break;
        }
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment;
        Intent intent;
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.home_background_layout:
                fragment = HomeBgImageFragment.newInstance();
                bundle.putString("HOME_ID", mHomeId);
                bundle.putParcelableArrayList("BG_DATA", mBackgroundDataList);
                if (mBackgroundData != null) {
                    bundle.putString("IMG_ID", mBackgroundData.bgId);
                }
                fragment.setArguments(bundle);
                homeFragmentReplace(fragment, mContext.getString(R.string.CP_UX30_APP_WALLPAPER));
                break;
            case R.id.home_people_layout:
                fragment = HomeMemberFragment.newInstance();
                bundle.putString("HOME_ID", mHomeId);
                // mHomeInfo stays null until the first LiveData value arrives, so a tap before
                // that is ignored here.
                if (mHomeInfo == null) {
                    break;
                }
                bundle.putBoolean("HOME_SHARED", mHomeInfo.homeShared);
                bundle.putString("HOME_NAME", mHomeName.getText().toString());
                fragment.setArguments(bundle);
                homeFragmentReplace(fragment, mContext.getString(R.string.CP_UX30_APP_MEMBER));
                break;
            case R.id.home_name_layout:
                fragment = HomeNameFragment.newInstance();
                // This may put a null HOME_INFO in the bundle if the home has not loaded yet, and
                // the same holds for the GeoLocationActivity extra below.
                bundle.putSerializable("HOME_INFO", mHomeInfo);
                fragment.setArguments(bundle);
                homeFragmentReplace(fragment, mContext.getString(R.string.CP_UX30_APP_HOME_NAME));
                break;
            case R.id.home_noaddress_layout:
            case R.id.home_address_layout:
                intent = new Intent(mContext, GeoLocationActivity.class);
                intent.putExtra("HOME_INFO", mHomeInfo);
                mContext.startActivity(intent);
                break;
            case R.id.room_manage_layout:
                intent = new Intent(mContext, RoomManageActivity.class);
                intent.putExtra("HOME_ID", mHomeId);
                mContext.startActivity(intent);
                FirebaseUtils.getInstance(mContext).sendEventUsedFeatureLogEvent("GCM-Space-MyHome-HomeManage-RoomManage");
                break;
            case R.id.home_delete_layout:
                // The choice between delete and leave comes from the label text that
                // showHomeInfo/bindHomeInfo set from homeShared. If those labels change, this
                // comparison must change too, or the tap does nothing.
                String deleteString = mHomeDelete.getText().toString();
                if (deleteString.equals(mContext.getString(R.string.CP_UX30_DELETE_HOME))) {
                    deleteHomeInfoDialog(mExistMember);
                } else if(deleteString.equals(mContext.getString(R.string.CP_UX30_LEAVE_HOME))) {
                    leaveHomeInfoDialog();
                }
                break;
        }
    }

    private void init() {
        // Two observers are attached to the same home LiveData. This one follows the view
        // lifecycle and also asks for location permission. The one in setupHomeLocation uses the
        // fragment as owner and only updates the views.
        mViewModel.getHomeInfoLiveData(mHomeId).observe(getViewLifecycleOwner(), this::showHomeInfo);
        setupHomeLocation();
        mViewModel.getHomeItemCount().observe(getViewLifecycleOwner(), this::updateHomeItemCount);
    }

    private void updateHomeItemCount(Integer count) {
        // When the count is exactly 1, delete is turned off, so the last home can never be
        // removed. Going back to a count above 1 enables the row again but leaves the dimmed text
        // colour in place.
        if(count == 1){
            mHomeDeleteLayout.setEnabled(false);
            mHomeDelete.setTextColor(getResources().getColor(R.color.home_delete_btn_dim_text_color));
        } else {
            mHomeDeleteLayout.setEnabled(true);
        }
    }

    private void observeMemberCount() {
        mViewModel.getMemberCountByHomeId(mHomeId).observe(getViewLifecycleOwner(), this::onMemberCountChanged);
    }

    private void onMemberCountChanged(Integer count) {
        Timber.d("member count >> " + count);
        // Counts of 0 or 1 leave the flag unchanged. A null count would throw on unboxing.
        if (count > 1) {
            mExistMember = true;
        }
    }

    /**
     * This is also called again after a location update succeeds. Because the owner is the
     * fragment and not its view, every call adds another observer that lives until the fragment is
     * destroyed.
     */
    private void setupHomeLocation() {
        mViewModel.getHomeInfoLiveData(mHomeId).observe(this, this::bindHomeInfo);
    }

    private void showHomeInfo(HomeInfo homeInfo) {
        if (homeInfo != null) {
            mHomeInfo = homeInfo;
            mHomeName.setText(homeInfo.homeName);

            // With no stored address, the location permission and GPS flow starts on every
            // emission of this LiveData.
            if (TextUtils.isEmpty(mHomeInfo.homeLocation)) {
                mHomeNoAddressLayout.setVisibility(View.VISIBLE);
                mHomeAddressLayout.setVisibility(View.GONE);
                checkPermission();
            } else {
                mHomeNoAddressLayout.setVisibility(View.GONE);
                mHomeAddressLayout.setVisibility(View.VISIBLE);
                String homeLocation = mHomeInfo.homeLocation;
                mHomeAddress.setText(GeoLocationUtils.getDisplayAddress(homeLocation));
            }
            if (mHomeInfo.homeShared) {
                mHomeDelete.setText(mContext.getString(R.string.CP_UX30_LEAVE_HOME));
            } else {
                mHomeDelete.setText(mContext.getString(R.string.CP_UX30_DELETE_HOME));
            }
        }
    }

    private void bindHomeInfo(HomeInfo homeInfo) {
        if (homeInfo != null) {
            mHomeInfo = homeInfo;
            mHomeName.setText(homeInfo.homeName);

            if (TextUtils.isEmpty(mHomeInfo.homeLocation)) {
                mHomeNoAddressLayout.setVisibility(View.VISIBLE);
                mHomeAddressLayout.setVisibility(View.GONE);
            } else {
                mHomeNoAddressLayout.setVisibility(View.GONE);
                mHomeAddressLayout.setVisibility(View.VISIBLE);
                String homeLocation = mHomeInfo.homeLocation;
                mHomeAddress.setText(GeoLocationUtils.getDisplayAddress(homeLocation));
            }
            if (mHomeInfo.homeShared) {
                mHomeDelete.setText(mContext.getString(R.string.CP_UX30_LEAVE_HOME));
            } else {
                mHomeDelete.setText(mContext.getString(R.string.CP_UX30_DELETE_HOME));
            }
        }
    }

    /**
     * Callback for the GPS status check. On success it asks the repository to update the home
     * location. On failure it sends the user to turn location on, using the resolution dialog only
     * while locationSettingDialogDisplayed says it has not been shown yet.
     */
    private Object onLocationCheckResult(boolean result, Object payload) {
        if (result) {
            if (mHomeInfoRepository != null) {
                mHomeInfoRepository.checkHomeLocationUpdate(mActivity, this::onHomeLocationChecked);
            }
        } else {
            if (payload != null) {
                try {
                    // This cast throws ClassCastException when the payload is not a
                    // ResolvableApiException. Only SendIntentException is caught.
                    ResolvableApiException rae = (ResolvableApiException)payload;
                    if (rae != null && !GeoLocationUtils.locationSettingDialogDisplayed(mContext)) {
                        rae.startResolutionForResult(mActivity, 276);
                    } else {
                        Intent locationSettingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(locationSettingsIntent, 276);
                    }
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
        return payload;
    }

    private void showToastAndGoBack(String resultMsg) {
        Toast.makeText(mContext, resultMsg, Toast.LENGTH_SHORT).show();
        mActivity.onBackPressed();
    }

    private void showDeleteFailDialog() {
        mFailDialog = HomeUtils.showFailDialog(mActivity);
    }

    private void showLeaveFailDialog() {
        mFailDialog = HomeUtils.showFailDialog(mActivity);
    }

    private void goBack() {
        mActivity.onBackPressed();
    }

    /**
     * The callback may come on a background thread, so re-observing is moved to the UI thread.
     */
    private void onHomeLocationChecked(boolean result, IHomeComplete.HomeInfoResult homeInfoResult) {
        if (result) {
            mActivity.runOnUiThread(this::setupHomeLocation);
        }
    }

    private void getGpsStatus() {
        GeoLocationUtils.getGpsStatus(mActivity,
                GeoLocationUtils.createLocationRequest(), this::onLocationResult);
    }

    public Object onLocationResult(boolean result, Object payload) {
        return onLocationCheckResult(result, payload);
    }

    private void checkPermission() {
        boolean isGranted = PermissionUtils.areAllPermissionsGranted(getContext(), PermissionUtils.LOCATION_PERMISSIONS);
        if (isGranted) {
            getGpsStatus();
        } else {
            // When the user has refused the permission permanently, the request dialog would not
            // appear. The helper is given request code 275, whose result onActivityResult handles.
            if (PermissionUtils.isPermanentlyRejectedLocationPermission(getActivity())) {
                PermissionUtils.getPermanentlyRejectedPermissionString(getActivity(), this,
                        PermissionUtils.LOCATION_PERMISSIONS,
                        275,
                        (dialog, which) -> dialog.dismiss());
            } else {
                requestPermissions(PermissionUtils.LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION);
            }
        }
    }

    private void setHomeBackgroundImage() {
        String thumbUrl = null;
        // This finds the list entry whose bgId equals the home's homeImgId. If nothing matches,
        // thumbUrl stays null and Glide shows the default wallpaper through error().
        for (HomeBackgroundData homeBgData : mBackgroundDataList) {
            if (mHomeInfo != null && !TextUtils.isEmpty(mHomeInfo.homeImgId) && homeBgData.bgId.equals(mHomeInfo.homeImgId)) {
                thumbUrl = homeBgData.bgThumbUrl;
                mBackgroundData = homeBgData;
                break;
            }
        }

        if (mActivity != null && !mActivity.isFinishing()) {
            Glide.with(mContext)
                    .load(thumbUrl)
                    .centerCrop()
                    .error(R.drawable.home_img_bg_thumb_wallpaper_01_default)
                    .into(bgImg);
        }
    }

    private void showProgressDialog() {
        // This guard keeps a second tap from stacking progress dialogs.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }

        SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(mContext);
        builder.setType("fullscreen_progress").setCancelable(false);
        mProgressDialog = builder.make();
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void getBackgroundData() {
        if (mBackgroundDataList != null) {
            mBackgroundDataList.clear();
        } else {
            mBackgroundDataList = new ArrayList<>();
        }

        // "room" is sent as the wallpaper category. The result comes back on
        // onBackgroundListResult, which may run off the UI thread.
        mViewModel.inquiryBackgroundImg("room", this::onBackgroundListResult);
    }

    private ArrayList<HomeBackgroundData> getBgImageData(IBackgroundComplete.BackgroundResult backgroundResult) {
        ArrayList<HomeBackgroundData> bgDataList = new ArrayList<>();
        // This assumes getBackgroundList(), getResult() and getItem() are all non-null when the
        // call succeeded.
        for (BackgroundList.Item item : backgroundResult.getBackgroundList().getResult().getItem()) {
            HomeBackgroundData bgData = new HomeBackgroundData(item.getBgImageId(),
                    item.getThumbImageUrl(),
                    item.getBgImage(),
                    item.getStartColor(),
                    item.getEndColor());
            bgDataList.add(bgData);
        }
        return bgDataList;
    }

    private void deleteHomeInfoDialog(boolean isExistMember) {
        SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(mContext);
        builder.setType("common_notitle");
        if (isExistMember) {
            builder.setMessage(String.format(getResources().getString(R.string.CP_UX30_DELETE_ROOM_INFO)));
        } else {
            builder.setMessage(String.format(getResources().getString(R.string.CP_UX30_DELETE_HOME_INFO_NO_MEMBER)));
        }

        builder.setPositiveButton(String.format(getResources().getString(
                R.string.CP_CRUD_DELETE_W)),(dialog, which) -> {
            showProgressDialog();
            deleteHome();
            dialog.dismiss();
        });
        builder.setNegativeButton(String.format(getResources().getString(
                R.string.CP_CANCEL_W)), (dialog, which) -> dialog.dismiss());
        builder.create();
        builder.show();
    }

    private void leaveHomeInfoDialog() {
        SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(mContext);
        builder.setType("common_notitle");
        builder.setMessage(String.format(getResources().getString(R.string.CP_UX30_POPUP_LEAVING_HOME)));
        builder.setPositiveButton(String.format(getResources().getString(
                R.string.CP_UX30_POPUP_LEAVE)),(dialog, which) -> {
            leaveHome();
            dialog.dismiss();
            // Unlike delete, the progress dialog here is shown after the leave request has already
            // been handed off. A result that arrives quickly can therefore be dismissed before the
            // dialog opens, leaving it on screen.
            showProgressDialog();
        });
        builder.setNegativeButton(String.format(getResources().getString(
                R.string.CP_CANCEL_W)), (dialog, which) -> dialog.dismiss());
        builder.create();
        builder.show();
    }

    private void deleteHome() {
        mViewModel.deleteHome(mContext, mHomeInfo, this::onHomeDeleteResult);
    }

    /**
     * dismissProgressDialog is called from the callback's thread before switching to the UI
     * thread.
     */
    private void onHomeDeleteResult(boolean result, IHomeComplete.HomeInfoResult status) {
        dismissProgressDialog();

        if (result) {
            String resultMsg = getString(R.string.CP_UX30_DELETE_HOME_NAME, mHomeName.getText().toString());
            mActivity.runOnUiThread(() -> showToastAndGoBack(resultMsg));
        } else {
            mActivity.runOnUiThread(this::showDeleteFailDialog);
        }
    }

    private void leaveHome() {
        // getUser() and leaveHome run on a background thread, so the result callback moves UI work
        // back with runOnUiThread.
        AsyncTask.execute(this::requestLeaveHome);
    }

    private void requestLeaveHome() {
        String accountId = mViewModel.getUser().userNo;
        mViewModel.leaveHome(mHomeId, accountId, this::onLeaveHomeResult);
    }

    private void onLeaveHomeResult(boolean result, IMemberComplete.MemberResult status) {
        dismissProgressDialog();

        if (result) {
            mActivity.runOnUiThread(this::goBack);
        } else {
            mActivity.runOnUiThread(this::showLeaveFailDialog);
        }
    }

    private void onBackgroundListResult(boolean result, IBackgroundComplete.BackgroundResult bgResult) {
        if (result) {
            mBackgroundDataList = getBgImageData(bgResult);
            // An empty list keeps whatever image is already in bgImg, and nothing is shown in its
            // place.
            if (mBackgroundDataList.size() == 0) {
                Timber.e("inquiryBackgroundImg data size = 0");
                return;
            }

            if (mActivity != null) {
                mActivity.runOnUiThread(this::setHomeBackgroundImage);
            }
        } else {
            Timber.e("inquiryBackgroundImg server API error return");
        }
    }

    /**
     * This pushes the sub-screen onto the back stack, so pressing back returns to this screen. The
     * breadcrumb title is used as the screen title.
     */
    private void homeFragmentReplace(Fragment fragment, String title) {
        FragmentTransaction transaction = ((HomeManageActivity)mActivity).getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.home_manager_container, fragment);
        transaction.setBreadCrumbTitle(title);
        transaction.addToBackStack(null);
        transaction.commit();
        // This null check comes after the cast on the first line, which would already have failed
        // if mActivity were null.
        if (mActivity != null) {
            FirebaseUtils.getInstance(mActivity).sendScreenLogEvent(mActivity, fragment.getClass());
        }
    }
}
