package com.misalor.nuts.ui.settings.appsettings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.misalor.nuts.DashboardBackPresser;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.AppConfiguration;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.home.HomeUtils;
import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.setup.NoticeCICertActivity;
import com.misalor.nuts.ui.register.BottomSheetController;
import com.misalor.nuts.ui.register.BottomSheetListDialog;
import com.misalor.nuts.utils.FeatureUtils;
import com.misalor.nuts.utils.FileUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.PermissionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Settings screen for the signed-in user's profile: photo, nickname, name, phone number, account,
 * logout and account removal. It is also the back handler while shown, and it pops itself off the
 * parent back stack.
 */
public class MyProfileFragment extends Fragment implements View.OnClickListener, DashboardBackPresser {
    /**
     * Permission request codes and activity request codes are matched in separate callbacks, so a
     * permission code may share a value with an activity code, such as 2 with 3 here.
     */
    private static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 0;
    private static final int REQUEST_PERMISSION_CAMERA = 1;
    /** phone permission  values **/
    private static final int REQUEST_PERMISSION_PHONE_STATE = 373;
    private static final int REQUEST_CODE_GALLERY = 2;
    public static final String USER_INFO = "USER_INFO";
    private static final String STATE_CACHE_FILE_PATH = "STATE_CACHE_FILE_PATH";
    /**
     * Edit-screen selectors passed to MyProfileEditFragment.newInstance. The bundle under
     * USER_INFO carries the current value for that field.
     */
    public static final int EDIT_NAME_FRAGMENT = 0;
    public static final int EDIT_NICK_NAME_FRAGMENT = 1;
    public static final int EDIT_PHONENUM_FRAGMENT = 2;
    /**
     * Positions in the photo bottom sheet. They must stay in the same order as the items added in
     * myProfileBottomSheet: take photo (0), album (1), remove (2).
     */
    private static final int SELECT_FROM_ALBUM = 1;
    private static final int TAKE_PHOTOS = 0;
    private static final int REQUEST_CODE_CAMERA = 3;
    private static final int REMOVE_PROFILE_IMAGE = 2;
    private static final int REQUEST_CODE_CI_CERT = 34;

    // define the angle
    private static final int ORIENTATION_DEGREE_90 = 90;
    private static final int ORIENTATION_DEGREE_180 = 180;
    private static final int ORIENTATION_DEGREE_270 = 270;
    @BindView(R.id.myprofile_img_edit)
    ImageView mProfileImgEdit;
    @BindView(R.id.myprofile_img)
    ImageView mProfileImg;
    @BindView(R.id.myprofile_name_setting)
    TextView mUserName;
    @BindView(R.id.myprofile_nick_name_edit_btn)
    ImageView mNickNameEditBtn;
    @BindView(R.id.myprofile_nick_name)
    TextView mNickName;
    @BindView(R.id.myprofile_phone_layout)
    ConstraintLayout mPhoneNumSetting;
    @BindView(R.id.myprofile_logout)
    TextView mLogout;
    @BindView(R.id.myprofile_delete_account)
    TextView mDeleteAccount;
    @BindView(R.id.myprofile_current_account)
    TextView mUserAccount;
    @BindView(R.id.myprofile_user_phone_num)
    TextView mUserPhoneNum;
    @BindView(R.id.myprofile_name_layout)
    ConstraintLayout mNameSetting;

    @BindView(R.id.myprofile_divider)
    View mDivider;
    @BindView(R.id.myprofile_name_edit_btn)
    ImageView mNameEditBtn;

    @BindView(R.id.myprofile_account)
    LinearLayout mAccountLayout;
    @BindView(R.id.myprofile_account_icon)
    ImageView mAccountIcon;

    private Activity mActivity;
    private Context mContext;
    private MyProfileViewModel mViewModel;
    /**
     * Absolute path of the locally saved profile JPEG. decodeAndSaveUserImage compares against it
     * to skip a second download of the same image.
     */
    private String localUserImagePath = "";
    private ActionBar actionBar;
    private String mUserNickName;
    private String mUserPhoneNumber;

    private String mCountry;
    /**
     * Set after the first phone-number lookup, so the permission is asked for at most once per
     * fragment instance.
     */
    private boolean mAlreadyRequestedPhoneStatePermission = false;

    /**
     * Target file of the last camera capture. It is set in getCacheImagePath and read back when
     * the camera result arrives.
     */
    private File mCacheFile;

    private SolnoLiaDialog mProgressDialog;
    private SolnoLiaDialog mFailDialog;

    /**
     * on CI Cert Dialog Confirm Click Listener
     *
     * @param dialog
     * @param which
     */
    private void onCiCertConfirmClicked(DialogInterface dialog, int which) {
        // Opens the certification screen. Its result comes back to onActivityResult under
        // REQUEST_CODE_CI_CERT.
        startNoticeCICertActivity();
        dialog.dismiss();
    }

    /**
     * build a ask CI certification dialog.
     * @return the ask CI certification dialog.
     * @reference CP_UX30_CI_CERT_EDIT_PROFILE_GUIDE_POP_UP_DESC
     */
    private AlertDialog buildAskCICertDialog() {
        // Korea-only prompt: name and phone changes go through certification instead of the plain
        // edit screen.
        String message = getString(R.string.CP_UX30_CI_CERT_EDIT_PROFILE_GUIDE_POP_UP_DESC);

        SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(mActivity);
        builder.setType("common_notitle")
                .setMessage(message)
                .setPositiveButton(R.string.CP_UX30_CI_CERT_EDIT_PROFILE_CHANGE, (dialog, which) -> onCiCertConfirmClicked(dialog, which))
                .setNegativeButton(R.string.CP_CANCEL_W, (dialog, which) -> dialog.dismiss())
                .setCancelable(false);

        return builder.create();
    }

    /**
     * Shows the device's own number when the profile has none. READ_PHONE_STATE is requested only
     * on the first call; later calls do nothing, even if permission was granted since.
     */
    private void checkPermission() {
        if (!mAlreadyRequestedPhoneStatePermission) {
            if (PermissionUtils.areAllPermissionsGranted(getContext(), PermissionUtils.READ_PHONE_STATE_PERMISSIONS)) {
                setCurrentPhoneNum();
            } else {
                requestPermissions(PermissionUtils.READ_PHONE_STATE_PERMISSIONS, REQUEST_PERMISSION_PHONE_STATE);
            }
        }
        // Set on every path, including when permission was already granted, so this never runs
        // twice.
        mAlreadyRequestedPhoneStatePermission = true;
    }

    /**
     * Removes earlier camera captures from the external cache "camera" folder. It is called from
     * onCreate unless a capture is restored, so each new visit starts with an empty folder.
     */
    private void clearCacheImageFile(){
        File cacheDir = new File(mContext.getExternalCacheDir(),"camera");
        if(cacheDir.exists()){
            if(cacheDir.isDirectory()){
                File[] cacheFileArray = cacheDir.listFiles();
                // listFiles can return null on an I/O error, even for an existing directory.
                for(File file : cacheFileArray){
                    file.delete();
                }
            }
        }
    }

    private void resetDefaultImage() {
        setDefaultImage();
    }

    private void deleteProfileImage() {
        if (getActivity() == null)
            return;
        // The delete request runs off the main thread, and the result is posted back to the UI
        // thread.
        AsyncTask.execute(this::deleteProfileImageInBackground);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void deleteProfileImageInBackground() {
        boolean success = mViewModel.deleteMyProfileImage();
        mActivity.runOnUiThread(() -> onProfileImageDeleted(success));
    }

    /**
     * Builds the camera output file under the external cache "camera" folder and creates the
     * folder if needed. It returns a FileProvider content URI so the camera app can write to it.
     * The authority must match the provider declared as "<package>.provider".
     */
    private Uri getCacheImagePath(String fileName) {
        String path = new File(mContext.getExternalCacheDir(),"camera").toString();
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();

        // Kept in a field because the camera result intent does not carry the file location back.
        mCacheFile = new File(dir, fileName);
        return FileProvider.getUriForFile(mContext, mActivity.getPackageName() + ".provider", mCacheFile);
    }

    /**
     * Country used for phone formatting. It comes from the app configuration, or from the device
     * locale when no configuration is stored.
     */
    private String getCountryCode() {
        String countryCode = "";
        AppConfiguration appConfiguration = InjectorUtils.getConfigurationRepository(mContext).getAppConfigurationOrDefault();
        if (!appConfiguration.isEmpty()) {
            countryCode = appConfiguration.country();
        } else {
            countryCode = Locale.getDefault().getCountry();
        }

        return countryCode;
    }

    /**
     * Returns the clockwise rotation from the EXIF orientation tag, or 0 in these cases: null
     * path, unreadable file, missing tag, normal orientation, or the mirrored variants, which are
     * not handled.
     */
    private int getOrientationDegree(String imagePath) {
        if (imagePath == null) {
            return 0;
        }

        int orientation = -1;
        int orientationDegree = 0;
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exifInterface != null) {
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientationDegree = ORIENTATION_DEGREE_90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientationDegree = ORIENTATION_DEGREE_180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientationDegree = ORIENTATION_DEGREE_270;
                break;
            default:
        }

        return orientationDegree;
    }



    /**
     * Builds the localized "signed in with X" text for social accounts. It returns "" for LG
     * accounts, unknown types, empty input or a detached fragment.
     */
    private String getSnsLoginText(String accountType){
        String snsLoginText="";

        if(TextUtils.isEmpty(accountType)){
            return snsLoginText;
        }

        if (mContext ==null){
            return snsLoginText;
        }

        switch (accountType) {
            case "AMZ":
                snsLoginText = String.format(mContext.getResources().getString(R.string.CP_WELCOME_SNS_LOGIN),
                        mContext.getResources().getString(R.string.welcome_login_amazon));
                break;

            case "FBK":
                snsLoginText = String.format(mContext.getResources().getString(R.string.CP_WELCOME_SNS_LOGIN),
                        mContext.getResources().getString(R.string.welcome_login_facebook));
                break;

            case "GGL":
                snsLoginText = String.format(mContext.getResources().getString(R.string.CP_WELCOME_SNS_LOGIN),
                        mContext.getResources().getString(R.string.welcome_login_google));
                break;

            case "NAV":
                snsLoginText = String.format(mContext.getResources().getString(R.string.CP_WELCOME_SNS_LOGIN),
                        mContext.getResources().getString(R.string.welcome_login_naver));
                break;

            case "LINE":
                snsLoginText = String.format(mContext.getResources().getString(R.string.CP_WELCOME_SNS_LOGIN),
                        mContext.getResources().getString(R.string.welcome_login_line));
                break;
            default:
                break;
        }

        return snsLoginText;
    }
    /**
     * Readable provider name used in the accessibility description. Unknown or empty types give
     * "".
     */
    private String getUserAccountTypeName(String type) {
        if(TextUtils.isEmpty(type)){
            return "";
        }
        switch (type) {
            case "LGE":
                return "LG";
            case "AMZ":
                return getString(R.string.welcome_login_amazon);
            case "FBK":
                return getString(R.string.welcome_login_facebook);
            case "GGL":
                return getString(R.string.welcome_login_google);
            case "NAV":
                return getString(R.string.welcome_login_naver);
            case "LINE":
                return getString(R.string.welcome_login_line);
            default:
                return "";

        }
    }

    private void onBottomSheetItemSelected(int position) {
        switch (position) {
            case TAKE_PHOTOS:
                permissionCheckCamera();
                break;
            case SELECT_FROM_ALBUM:
                permissionCheckGallery();
                break;
            case REMOVE_PROFILE_IMAGE:
                deleteProfileImage();
                break;
        }
    }

    /**
     * Certification-based editing applies only when the configured country is "KR", compared
     * without case. A null country gives false.
     */
    private boolean isSupportCountryCICert() {
        return "KR".equalsIgnoreCase(mCountry);
    }

    private boolean isValidEmail(String email) {
        // Local part allows lowercase letters, digits, '_' and '-'. Each '.' in the local part is
        // unescaped, so it matches any character. Uppercase addresses fail the match, and the SNS
        // text is shown instead.
        String regex = "^[_a-z0-9-]+(.[_a-z0-9-]+)*@(?:\\w+\\.)+\\w+$";
        Pattern pattern = Pattern.compile(regex);
        if(pattern.matcher(email).matches())
            return true;
        else {
            return false;
        }
    }

    private void onProfileImageDeleted(boolean success) {
        if (!success) {
            mFailDialog = HomeUtils.showFailDialog(mActivity);
        } else {
            setDefaultImage();
        }
    }

    /**
     * Called for each LiveData emission while the view exists. It caches nickname and phone for
     * the edit screens. Addresses that pass the email check are shown as the account; otherwise
     * the social-login text is shown.
     */
    private void bindUserInfo(User userInfo) {
        if (userInfo != null) {
            mUserNickName = userInfo.displayName;
            mUserPhoneNumber = userInfo.userPhoneNum;
            setUserAccountIcon(userInfo.accountType);
            setUserName(userInfo.displayName, userInfo.userName);
            setUserPhoneNum(userInfo.userPhoneNum);
            String accountName="";
            if(!TextUtils.isEmpty(userInfo.displayEmail)){
                accountName = userInfo.displayEmail;
            }
            boolean validation = isValidEmail(accountName);
            if(validation){
                // Swaps ASCII hyphens for non-breaking hyphens so the address is not wrapped at a
                // hyphen in the TextView.
                accountName = accountName.replace("-","‑");
                setUserAccountName(accountName);
                mAccountLayout.setContentDescription(getUserAccountTypeName(userInfo.accountType) + " "+mContext.getString(R.string.emp_accounts)+":"+accountName);
            }else{
                String snsLoginText = getSnsLoginText(userInfo.accountType);
                setUserAccountName(snsLoginText);
                mAccountLayout.setContentDescription(snsLoginText);
            }
        }
    }

    /**
     * Creates the folder if it is absent; otherwise it empties it. So only the file written next
     * remains in it. Errors are logged and ignored.
     */
    private void makeDirectoryFileReplace(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            } else {
                String[] files = file.list();
                for (int i = 0; i < files.length; i++) {
                    File delete_file = new File(file, files[i]);
                    delete_file.delete();
                }
            }
        } catch (Exception e) {
            Timber.e("File error : makeDir");
        }
    }

    /**
     * Opens the field editor in the settings container and puts it on the back stack.
     * commitAllowingStateLoss lets this run after state is saved, at the cost of the transaction
     * being dropped if the activity is restored.
     */
    private void myProfileEditFragment(int count, String super_title, Bundle bundle) {
        Fragment changeNameFragment = MyProfileEditFragment.newInstance(count);
        FragmentManager fm = getParentFragmentManager();
        changeNameFragment.setArguments(bundle);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.settings_container, changeNameFragment);
        transaction.setBreadCrumbTitle(super_title);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private void myProfileImageCamera() {
        if (getActivity() == null) {
            return;
        }

        // A millisecond timestamp name keeps each capture distinct within the cache folder.
        String fileName = System.currentTimeMillis() + ".jpg";
        Intent cameraIntent =
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,getCacheImagePath(fileName));
        // Checks for a camera app first, because startActivityForResult throws when no activity
        // can handle the intent.
        if (cameraIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            try {
                startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void myProfileImageGallery() {
        if (getActivity() == null) {
            return;
        }

        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        if (galleryIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            try {
                startActivityForResult(galleryIntent, REQUEST_CODE_GALLERY);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On logout start, deletes the local profile image and shows a full-screen progress dialog.
     * The dialog is dismissed when logout ends.
     */
    private void myProfileLogOut() {
        LoginUtils.showLogoutDialog(mActivity, new LoginUtils.LogoutCallback() {
            @Override
            public void logoutEnd() {
                dismissProgressDialog();
            }

            @Override
            public void logoutStart() {
                FileUtils.fileDelete(mViewModel.getLocalImageFilePath(mContext));
                showProgressDialog();
            }
        });
    }

    private void myProfileMemberShipWithdrawal() {
        Intent intent = new Intent(mContext, MembershipWithdrawalActivity.class);
        startActivity(intent);
    }

    /**
     * Runs on a worker thread from onCreate. A null or empty URL resets the profile image to the
     * default.
     */
    private void fetchUserImageFromServer() {
        String url = mViewModel.getUserImagePathFromServer(mContext);
        decodeAndSaveUserImage(url);
    }

    public static MyProfileFragment newInstance() {
        return new MyProfileFragment();
    }

    private void inquireHomeInfo() {
        HomeInfoRepository homeInfoRepository = InjectorUtils.getHomeInfoRepository(mContext);
        String homeId = homeInfoRepository.getCurrentHomeId();
        homeInfoRepository.inquiryHomeInfo(homeId);
    }

    /**
     * Both rationale branches send the same request. The choice only matters if a rationale UI is
     * added.
     */
    private void permissionCheckCamera() {
        if (getActivity() == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
            }
        } else {
            myProfileImageCamera();
        }
    }

    private void permissionCheckGallery() {
        if (getActivity() == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            }
        } else {
            myProfileImageGallery();
        }
    }

    private void createProgressDialog() {
        SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(mContext);
        builder.setType("fullscreen_progress").setCancelable(false);
        mProgressDialog = builder.make();
        mProgressDialog.show();
    }

    /**
     * Two-pass decode. First it reads only the bounds. Then it decodes at a power-of-two sample
     * size so that both sides fit within width x height. Example: 1600x1200 into 400x400 halves to
     * 800x600, then 400x300, so inSampleSize = 4. If the bounds read fails, the sizes are -1, the
     * loop does not run, and the sample size stays 1.
     */
    private Bitmap resizeUserImage(String userImage, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(userImage, options);

        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        int defaultWidth = width;
        int defaultHeight = height;
        int tempSize = 1;

        Timber.e("getImageFromAsset originalWidth : " + originalWidth);
        Timber.e("getImageFromAsset originalHeight : " + originalHeight);
        // halve until the image fits into the requested size
        while (defaultWidth < originalWidth || defaultHeight < originalHeight) {
            originalWidth /= 2;
            originalHeight /= 2;
            tempSize *= 2;
        }

        options.inSampleSize = tempSize;
        Timber.e("getImageFromAsset inSampleSize : " + options.inSampleSize);

        options.inJustDecodeBounds = false;
        // Returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(userImage, options);
    }

    /**
     * Writes the bitmap as JPEG at quality 100 into files/MyProfile/, after deleting everything
     * else there. It then saves the path in the view model and returns the absolute path.
     */
    private String saveUserImage(Context context, Bitmap imageBitmap) {
        String path = context.getFilesDir().getAbsolutePath() + "/MyProfile/";

        makeDirectoryFileReplace(path);

        // A file name is chosen here only when no path is set yet. Otherwise the path set by
        // decodeAndSaveUserImage or loaded from the view model is reused.
        if (localUserImagePath == null) {
            localUserImagePath = path + "myprofile_image.jpg";
        }

        File file = new File(localUserImagePath);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mViewModel.saveLocalImageFilePath(context, localUserImagePath);
        return file.getAbsolutePath();
    }

    private void setCurrentHomeToServer() {
        AsyncTask.execute(this::inquireHomeInfo);
    }

    /**
     * Shows the SIM-reported number formatted for the current country, or hides the field when
     * none is available.
     */
    private void setCurrentPhoneNum() {
        String myPhoneNum = mViewModel.getCurrentPhoneNum();

        if (myPhoneNum == null) {
            mUserPhoneNum.setVisibility(View.GONE);
        } else {
            mUserPhoneNum.setVisibility(View.VISIBLE);
            String countryCode = getCountryCode();
            mUserPhoneNum.setText(PhoneNumberUtils.formatNumber(myPhoneNum, countryCode));
        }
    }

    /**
     * Skipped once the activity is finishing or destroyed, because Glide rejects loads for a
     * destroyed activity. Clearing the saved path makes the next start show the default image.
     */
    private void setDefaultImage() {
        if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
            mViewModel.saveLocalImageFilePath(mContext, null);

            if (mProfileImg != null) {
                Glide.with(mContext)
                        .load(R.drawable.home_img_profile_default)
                        .circleCrop()
                        .into(mProfileImg);
            }
        }
    }

    private void setUserAccountIcon(String accountType){
        if(TextUtils.isEmpty(accountType)){
            return;
        }

        switch (accountType) {
            case "LGE":
                mAccountIcon.setImageResource(R.drawable.home_ic_setting_profile_account_lg);
                break;
            case "AMZ":
                mAccountIcon.setImageResource(R.drawable.home_ic_setting_profile_account_amazon);
                break;
            case "FBK":
                mAccountIcon.setImageResource(R.drawable.home_ic_setting_profile_account_facebook);
                break;
            case "GGL":
                mAccountIcon.setImageResource(R.drawable.home_ic_setting_profile_account_google);
                break;
            case "NAV":
                mAccountIcon.setImageResource(R.drawable.home_ic_setting_profile_account_naver);
                break;
            case "LINE":
                mAccountIcon.setImageResource(R.drawable.home_ic_setting_profile_account_line);
                break;
            default:
                mAccountIcon.setImageResource(R.drawable.setting_img_appinfo_nor);
                break;
        }

    }

    private void setUserAccountName(String name) {
        mUserAccount.setText(name);
    }

    private void setUserImage(String imagePath) {
        this.setUserImage(mContext, imagePath);
    }

    private void setUserName(String name, String myName) {
        if (!TextUtils.isEmpty(name)) {
            mNickName.setText(name);
        } else {
            mNickName.setText(getResources().getString(R.string.CP_UX30_NICK_NAME));
        }

        if (!TextUtils.isEmpty(myName)) {
            mUserName.setText(myName);
        } else {
            mUserName.setText(getResources().getString(R.string.CP_UX30_APP_NAME));
        }
    }

    /**
     * A stored number is formatted for the country. If formatting gives an empty result, the raw
     * number is shown instead. An empty number falls back to the device's own number through
     * checkPermission.
     */
    private void setUserPhoneNum(String myPhoneNum) {
        if (!TextUtils.isEmpty(myPhoneNum)) {
            mUserPhoneNum.setVisibility(View.VISIBLE);
            String formatPhoneNum = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    PhoneNumberUtils.formatNumber(myPhoneNum, getCountryCode()) : PhoneNumberUtils.formatNumber(myPhoneNum);
            if (TextUtils.isEmpty(formatPhoneNum)) {
                formatPhoneNum = myPhoneNum;
            }
            mUserPhoneNum.setText(formatPhoneNum);
        } else {
            checkPermission();
        }
    }

    /**
     * The dialog is always built on the UI thread, whatever thread calls this. A dialog that is
     * already showing is not duplicated.
     */
    private void showProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }
        mActivity.runOnUiThread(() -> createProgressDialog());
    }

    private void startNoticeCICertActivity() {
        Intent intent = new Intent(mActivity, NoticeCICertActivity.class);
        // These extras let the certification screen know it was opened from the profile rather
        // than from login.
        intent.putExtra("fromMyprofile", true);
        intent.putExtra("fromLoginActivity", false);
        this.startActivityForResult(intent, REQUEST_CODE_CI_CERT);
    }

    private void uploadMyProfileImage(String imagePath) {
        mViewModel.updateMyProfileImage(imagePath);
    }

    /**
     * Downscales the picked image to fit within 400x400 and applies its EXIF rotation. It saves
     * the result locally and shows it at once. The server upload happens only for the NextSolnoLia
     * feature, on its own thread.
     */
    private void updateUserImageToServer(String userInputPath) {
        Bitmap bitmap = resizeUserImage(userInputPath, 400, 400);
        int orientationDegree = getOrientationDegree(userInputPath);

        String path;
        // Rotation is done on the pixels before saving, because the saved JPEG keeps no EXIF
        // orientation.
        if (orientationDegree == 0) {
            // no rotation
            path = saveUserImage(mContext, bitmap);
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientationDegree);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            path = saveUserImage(mContext, rotatedBitmap);
        }

        this.setUserImage(path);
        if (FeatureUtils.isNextSolnoLia(mContext)) {
            String finalPath = path;
            new Thread(() -> uploadMyProfileImage(finalPath)).start();
        }
    }

    /**
     * Downloads and stores the server image. The fragment is detached when mContext is null, and
     * then nothing happens. An empty URL resets to the default image on the UI thread.
     */
    public void decodeAndSaveUserImage(String encodedImage) {
        if (this.mContext == null) {
            return;
        }
        if (TextUtils.isEmpty(encodedImage)) {
            mActivity.runOnUiThread(this::resetDefaultImage);
        } else {
            String path = mViewModel.makeLocalPath(mContext, encodedImage);
            // Skips the download when the image for this URL is already saved locally.
            if (path != null && path.equals(localUserImagePath) && FileUtils.isExists(localUserImagePath)) {
                return;
            }
            // The old file is removed before the path is switched, so a failed download does not
            // leave the old image under the new path.
            FileUtils.fileDelete(localUserImagePath);
            localUserImagePath = path;
            new DownloadEncodedImageTask(mContext, mProfileImg)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, encodedImage);
        }
    }

    public void myProfileBottomSheet() {
        ArrayList<BottomSheetController.ListItem> listItems = new ArrayList<>();
        listItems.add(new BottomSheetController.ListItem(getResources().getString(R.string.OV_POPUP_SHOOT_PHOTO_W)));
        listItems.add(new BottomSheetController.ListItem(getResources().getString(R.string.CP_UX30_POPUP_SELETE_ALBUM)));
        listItems.add(new BottomSheetController.ListItem(getResources().getString(R.string.CP_UX30_REMOVE_PROFILE_IMAGE)));

        BottomSheetListDialog.Builder builder = new BottomSheetListDialog.Builder();
        builder.setItemList(listItems).setTitle(getResources().getString(R.string.CP_UX30_SET_PROFILE_IMAGE)).setExpandable(true)
                .setItemClickListener(position -> {
                    onBottomSheetItemSelected(position);
                });
        BottomSheetListDialog bottomSheetDialog = builder.build();

        // Assumes the host is an AppCompatActivity, as onCreateView does for the action bar.
        bottomSheetDialog.show(((AppCompatActivity) mActivity).getSupportFragmentManager(), "bottomSheetDialog");
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observing with the view lifecycle stops updates when the view is destroyed while the
        // fragment stays alive on the back stack.
        mViewModel.getUserLiveData().observe(getViewLifecycleOwner(), this::bindUserInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_GALLERY) {
            if(resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri imageUri = data.getData();
                String userInputPath = mViewModel.getPathFromUri(mContext, imageUri);

                if (userInputPath == null) {
                    Timber.e("gallery activity result error not found image path");
                    return;
                }

                updateUserImageToServer(userInputPath);
            } else {
                Timber.e("gallery activity result error, resultCode = " + resultCode);
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            if(resultCode == Activity.RESULT_OK && mCacheFile != null) {
                // mCacheFile is the file passed as EXTRA_OUTPUT. The camera writes there, and the
                // result intent may carry no data.
                updateUserImageToServer(mCacheFile.getAbsolutePath());
            } else {
                Timber.e("camera activity result error, resultCode = " + resultCode);
            }
        } else if(requestCode == REQUEST_CODE_CI_CERT){
            if(resultCode == Activity.RESULT_OK){
                Timber.d("Success name or phoneNumber changed Result OK");
                // Keys returned by NoticeCICertActivity on success.
                String updatedName = data.getStringExtra("key_result_first_name");
                String updatedPhoneNumber = data.getStringExtra("key_result_mobile_num");
                setUserPhoneNum(updatedPhoneNumber);
                if (!TextUtils.isEmpty(updatedName)) {
                    mUserName.setText(updatedName);
                } else {
                    mUserName.setText(getResources().getString(R.string.CP_UX30_APP_NAME));
                }
            }else{
                Timber.e("Fail change CI Cert on MyProfileFragment");
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Context and activity are stored before super.onAttach so they are available to every
        // later callback.
        mContext = context;
        if (context instanceof Activity)
            mActivity = (Activity) context;
        super.onAttach(context);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getParentFragmentManager();
        fm.popBackStack();
    }

    @Override
    public void onClick(View v) {
        Bundle bundle;
        switch (v.getId()) {
            case R.id.myprofile_img:
                myProfileBottomSheet();
                break;
            case R.id.myprofile_nick_name_edit_btn:
                bundle = new Bundle();
                bundle.putString(USER_INFO, mUserNickName);
                myProfileEditFragment(EDIT_NICK_NAME_FRAGMENT, getResources().getString(R.string.CP_UX30_NICK_NAME), bundle);
                break;
            case R.id.myprofile_phone_layout:
                // In Korea the phone number changes only through certification. Elsewhere it uses
                // the plain edit screen.
                if (isSupportCountryCICert()) {
                    AlertDialog dialog = buildAskCICertDialog();
                    dialog.show();
                } else {
                    bundle = new Bundle();
                    bundle.putString(USER_INFO, mUserPhoneNumber);
                    myProfileEditFragment(EDIT_PHONENUM_FRAGMENT, getResources().getString(R.string.CP_UX30_PHONENUMBER), bundle);
                }
                break;
            case R.id.myprofile_logout:
                // Refreshes the current home from the server before logout starts. It runs on a
                // background task.
                setCurrentHomeToServer();
                myProfileLogOut();
                break;
            case R.id.myprofile_delete_account:
                myProfileMemberShipWithdrawal();
                break;
            case R.id.myprofile_name_layout:
                if (isSupportCountryCICert()) {
                    buildAskCICertDialog().show();
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(MyProfileViewModel.class);
        mViewModel.updateMyProfileInfo();

        // The server image fetch starts before the view exists. Results reach the view through
        // runOnUiThread or the AsyncTask's onPostExecute.
        new Thread(this::fetchUserImageFromServer).start();
        if (savedInstanceState != null && savedInstanceState.getString(STATE_CACHE_FILE_PATH) != null) {
            mCacheFile = new File(savedInstanceState.getString(STATE_CACHE_FILE_PATH));
        }
        if (mCacheFile == null) {
            clearCacheImageFile();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCacheFile != null) {
            outState.putString(STATE_CACHE_FILE_PATH, mCacheFile.getAbsolutePath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myprofile_fragment, container, false);
        ButterKnife.bind(this, view);

        actionBar = ((AppCompatActivity) mActivity).getSupportActionBar();

        mProfileImg.setOnClickListener(this);
        // Shows the previously saved image at once, while the server fetch runs.
        localUserImagePath = mViewModel.getLocalImageFilePath(mContext);
        setUserImage(localUserImagePath);

        mCountry = InjectorUtils.getConfigurationRepository(getContext()).getAppConfigurationOrDefault().country();
        // The name row, its divider and its edit icon exist only where certification editing is
        // supported.
        mNameSetting.setVisibility(isSupportCountryCICert() ? View.VISIBLE : View.GONE);
        mDivider.setVisibility(isSupportCountryCICert() ? View.VISIBLE : View.GONE);
        mPhoneNumSetting.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        mDeleteAccount.setOnClickListener(this);
        mNickNameEditBtn.setOnClickListener(this);
        mNameSetting.setOnClickListener(this);
        mNameEditBtn.setVisibility(isSupportCountryCICert() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dialogs are closed here so they do not outlive the attached activity.
        dismissProgressDialog();
        HomeUtils.dismissFailDialog(mFailDialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_READ_EXTERNAL_STORAGE) {
            // An empty result array means the request was cancelled. That is treated like a
            // denial.
            if (!(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            myProfileImageGallery();
        } else if (requestCode == REQUEST_PERMISSION_CAMERA) {
            if (!(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            myProfileImageCamera();
        } else if (requestCode == REQUEST_PERMISSION_PHONE_STATE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setCurrentPhoneNum();
            } else {
                // When the phone permission is denied, the number row is hidden instead of left
                // empty.
                mUserPhoneNum.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionBar != null)
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
    }

    /**
     * Memory and disk caches are skipped because the local file keeps the same path while its
     * contents change. A cached copy would show the old photo.
     */
    public void setUserImage(Context context, String userImage) {
        if (TextUtils.isEmpty(userImage))
            return;

        if (mProfileImg != null) {
            Glide.with(context)
                    .load(userImage)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(R.drawable.home_img_profile_default)
                    .circleCrop()
                    .into(mProfileImg);
        }
    }

    /**
     * Downloads the encrypted image bytes, decrypts them through the view model, decodes them,
     * saves them as the local profile JPEG, and shows them.
     */
    public class DownloadEncodedImageTask extends AsyncTask<String, Void, byte[]> {
        Context context;
        ImageView bmImage;

        public DownloadEncodedImageTask(Context context, ImageView bmImage) {
            this.context = context;
            this.bmImage = bmImage;
        }

        @Override
        protected byte[] doInBackground(String... urls) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            InputStream inputStream = null;
            try {
                URL image = new URL(urls[0]);
                inputStream = FirebasePerfUrlConnection.openStream(image);
                byte[] data = new byte[1024];
                int read;

                while(-1 != (read = inputStream.read(data))) {
                    buffer.write(data, 0, read);
                }
            } catch (Exception e) {
                Timber.e(e.toString());
                return null;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Timber.e(e.toString());
                }
            }

            return buffer.toByteArray();
        }

        @Override
        protected void onPostExecute(byte[] result) {
            Timber.d("Read data from server");
            if (result == null) {
                return;
            }
            byte[] dbytes = mViewModel.getDecryptData(result);
            // decodeByteArray returns null when the decrypted bytes are not a decodable image.
            Bitmap bitmap = BitmapFactory.decodeByteArray(dbytes, 0, dbytes.length);
            // The application context is used so saving and loading do not depend on the activity
            // that started the task.
            String userImagePath = saveUserImage(this.context.getApplicationContext(), bitmap);
            setUserImage(this.context.getApplicationContext(), userImagePath);
        }
    }
}
