package com.lge.lms.things.model;

import java.io.Serializable;

/**
 * Plain value holder for one signed-in account; only the status can change after construction,
 * every other field is fixed by the constructor and may be null.
 */
public class ThingsAccount implements Serializable {
    public static final String TAG = ThingsAccount.class.getSimpleName();

    private ThingsModel.AccountType mAccountType;
    private ThingsModel.AccountStatus mAccountStatus;
    private String mUserNo = null;
    private String mUserId = null;
    private String mDisplayName = null;
    private String mUserName = null;
    private String mCountryCode = null;
    private String mUserType = null;

    public ThingsAccount(ThingsModel.AccountType accountType, ThingsModel.AccountStatus accountStatus,
            String userNo, String userId, String displayName, String userName,
            String countryCode, String userType) {
        mAccountType = accountType;
        mAccountStatus = accountStatus;
        mUserNo = userNo;
        mUserId = userId;
        mDisplayName = displayName;
        mUserName = userName;
        mCountryCode = countryCode;
        mUserType = userType;
    }

    public ThingsModel.AccountStatus getAccountStatus() {
        return mAccountStatus;
    }

    public ThingsModel.AccountType getAccountType() {
        return mAccountType;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserNo() {
        return mUserNo;
    }

    public String getUserType() {
        return mUserType;
    }

    /**
     * Only mutator, so a status change updates this instance in place for every holder of the
     * reference.
     */
    public void setAccountStatus(ThingsModel.AccountStatus accountStatus) {
        this.mAccountStatus = accountStatus;
    }
}
