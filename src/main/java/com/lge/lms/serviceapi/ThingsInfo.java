package com.lge.lms.serviceapi;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.InputEvent;
import android.view.Surface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * The parcelable types of the things binder API (IThingsService). They mirror the model types of
 * com.lge.lms.things.model, which ThingsModelUtil converts to and from.
 */
public class ThingsInfo {

    private static final ClassLoader LOADER = ThingsInfo.class.getClassLoader();

    /** A Bundle inside a Serializable value travels as the bytes of a Parcel. */
    static void writeBundle(ObjectOutputStream out, Bundle bundle) throws IOException {
        byte[] bytes = null;
        if (bundle != null) {
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(bundle);
            bytes = parcel.marshall();
            parcel.recycle();
        }
        out.writeObject(bytes);
    }

    static Bundle readBundle(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte[] bytes = (byte[]) in.readObject();
        if (bytes == null) return null;
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle(LOADER);
        parcel.recycle();
        return bundle;
    }

    public static class ThingsAccount implements Parcelable {
        private final int mAccountType, mAccountStatus;
        private final String mUserNo, mUserId, mDisplayName, mUserName, mCountryCode;

        public ThingsAccount(int accountType, int accountStatus, String userNo, String userId,
                String displayName, String userName, String countryCode) {
            mAccountType = accountType;
            mAccountStatus = accountStatus;
            mUserNo = userNo;
            mUserId = userId;
            mDisplayName = displayName;
            mUserName = userName;
            mCountryCode = countryCode;
        }

        public int getAccountType() { return mAccountType; }
        public int getAccountStatus() { return mAccountStatus; }
        public String getUserNo() { return mUserNo; }
        public String getUserId() { return mUserId; }
        public String getDisplayName() { return mDisplayName; }
        public String getUserName() { return mUserName; }
        public String getCountryCode() { return mCountryCode; }

        @Override public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mAccountType);
            dest.writeInt(mAccountStatus);
            dest.writeString(mUserNo);
            dest.writeString(mUserId);
            dest.writeString(mDisplayName);
            dest.writeString(mUserName);
            dest.writeString(mCountryCode);
        }

        public static final Creator<ThingsAccount> CREATOR = new Creator<ThingsAccount>() {
            public ThingsAccount createFromParcel(Parcel in) {
                return new ThingsAccount(in.readInt(), in.readInt(), in.readString(), in.readString(),
                        in.readString(), in.readString(), in.readString());
            }
            public ThingsAccount[] newArray(int size) { return new ThingsAccount[size]; }
        };
    }

    public static class ThingsDevice implements Parcelable {
        private final String mDeviceId, mServiceId, mName, mModelName, mModelCode, mAlias;
        private final int mServiceType, mDeviceType;
        private boolean mIsLocal, mIsRemote, mIsOnline, mIsSupportRegister, mIsRegistered;
        private int mConnectionState, mDetailState;
        private Bundle mData = new Bundle();
        private final List<ThingsFeature> mFeatures = new ArrayList<>();
        private final List<ThingsFeature> mSupportedFeatures = new ArrayList<>();
        private final List<ThingsSubDevice> mSubDevices = new ArrayList<>();
        private List<String> mServiceIds = new ArrayList<>();

        public ThingsDevice(String deviceId, int serviceType, String serviceId, int deviceType,
                String name, String modelName, String modelCode, String alias) {
            mDeviceId = deviceId;
            mServiceType = serviceType;
            mServiceId = serviceId;
            mDeviceType = deviceType;
            mName = name;
            mModelName = modelName;
            mModelCode = modelCode;
            mAlias = alias;
        }

        public String getDeviceId() { return mDeviceId; }
        public int getServiceType() { return mServiceType; }
        public String getServiceId() { return mServiceId; }
        public int getDeviceType() { return mDeviceType; }
        public String getName() { return mName; }
        public String getModelName() { return mModelName; }
        public String getModelCode() { return mModelCode; }
        public String getAlias() { return mAlias; }
        public boolean isLocal() { return mIsLocal; }
        public boolean isRemote() { return mIsRemote; }
        public boolean isOnline() { return mIsOnline; }
        public boolean isSupportRegister() { return mIsSupportRegister; }
        public boolean isRegistered() { return mIsRegistered; }
        public int getConnectionState() { return mConnectionState; }
        public int getDetailState() { return mDetailState; }
        public Bundle getData() { return mData; }
        public Collection<ThingsFeature> getFeatures() { return mFeatures; }
        public Collection<ThingsFeature> getSupportedFeatures() { return mSupportedFeatures; }
        public Collection<ThingsSubDevice> getThingsSubDevices() { return mSubDevices; }
        public List<String> getServiceIds() { return mServiceIds; }

        public void setIsLocal(boolean isLocal) { mIsLocal = isLocal; }
        public void setIsRemote(boolean isRemote) { mIsRemote = isRemote; }
        public void setIsOnline(boolean isOnline) { mIsOnline = isOnline; }
        public void setIsSupportRegister(boolean isSupportRegister) { mIsSupportRegister = isSupportRegister; }
        public void setIsRegistered(boolean isRegistered) { mIsRegistered = isRegistered; }
        public void setConnectionState(int connectionState) { mConnectionState = connectionState; }
        public void setDetailState(int detailState) { mDetailState = detailState; }
        public void setServiceIds(List<String> serviceIds) { mServiceIds = serviceIds; }
        public void addFeature(ThingsFeature feature) { mFeatures.add(feature); }
        public void addSupportedFeature(ThingsFeature feature) { mSupportedFeatures.add(feature); }
        public void addThingsSubDevice(ThingsSubDevice subDevice) { mSubDevices.add(subDevice); }

        @Override
        public String toString() {
            return "ThingsDevice[" + mDeviceId + ", " + mName + ", online: " + mIsOnline + "]";
        }

        @Override public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mDeviceId);
            dest.writeInt(mServiceType);
            dest.writeString(mServiceId);
            dest.writeInt(mDeviceType);
            dest.writeString(mName);
            dest.writeString(mModelName);
            dest.writeString(mModelCode);
            dest.writeString(mAlias);
            dest.writeBooleanArray(new boolean[] {mIsLocal, mIsRemote, mIsOnline, mIsSupportRegister, mIsRegistered});
            dest.writeInt(mConnectionState);
            dest.writeInt(mDetailState);
            dest.writeBundle(mData);
            dest.writeTypedList(mFeatures);
            dest.writeTypedList(mSupportedFeatures);
            dest.writeTypedList(mSubDevices);
            dest.writeStringList(mServiceIds);
        }

        public static final Creator<ThingsDevice> CREATOR = new Creator<ThingsDevice>() {
            public ThingsDevice createFromParcel(Parcel in) {
                ThingsDevice device = new ThingsDevice(in.readString(), in.readInt(), in.readString(),
                        in.readInt(), in.readString(), in.readString(), in.readString(), in.readString());
                boolean[] flags = new boolean[5];
                in.readBooleanArray(flags);
                device.mIsLocal = flags[0];
                device.mIsRemote = flags[1];
                device.mIsOnline = flags[2];
                device.mIsSupportRegister = flags[3];
                device.mIsRegistered = flags[4];
                device.mConnectionState = in.readInt();
                device.mDetailState = in.readInt();
                device.mData = in.readBundle(LOADER);
                in.readTypedList(device.mFeatures, ThingsFeature.CREATOR);
                in.readTypedList(device.mSupportedFeatures, ThingsFeature.CREATOR);
                in.readTypedList(device.mSubDevices, ThingsSubDevice.CREATOR);
                device.mServiceIds = in.createStringArrayList();
                return device;
            }
            public ThingsDevice[] newArray(int size) { return new ThingsDevice[size]; }
        };

        public static class ThingsSubDevice implements Parcelable {
            private final String mDeviceId, mName;
            private final int mSubDeviceType;
            private final List<ThingsFeature> mFeatures = new ArrayList<>();

            public ThingsSubDevice(String deviceId, String name, int subDeviceType) {
                mDeviceId = deviceId;
                mName = name;
                mSubDeviceType = subDeviceType;
            }

            public String getDeviceId() { return mDeviceId; }
            public String getName() { return mName; }
            public int getSubDeviceType() { return mSubDeviceType; }
            public List<ThingsFeature> getFeatures() { return mFeatures; }
            public void addFeature(ThingsFeature feature) { mFeatures.add(feature); }

            @Override public int describeContents() { return 0; }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(mDeviceId);
                dest.writeString(mName);
                dest.writeInt(mSubDeviceType);
                dest.writeTypedList(mFeatures);
            }

            public static final Creator<ThingsSubDevice> CREATOR = new Creator<ThingsSubDevice>() {
                public ThingsSubDevice createFromParcel(Parcel in) {
                    ThingsSubDevice subDevice = new ThingsSubDevice(in.readString(), in.readString(), in.readInt());
                    in.readTypedList(subDevice.mFeatures, ThingsFeature.CREATOR);
                    return subDevice;
                }
                public ThingsSubDevice[] newArray(int size) { return new ThingsSubDevice[size]; }
            };
        }
    }

    public static class ThingsSupportedDevice implements Parcelable {
        private final String mModelName;
        private final int mServiceType, mDeviceType;

        public ThingsSupportedDevice(String modelName, int serviceType, int deviceType) {
            mModelName = modelName;
            mServiceType = serviceType;
            mDeviceType = deviceType;
        }

        public String getModelName() { return mModelName; }
        public int getServiceType() { return mServiceType; }
        public int getDeviceType() { return mDeviceType; }

        @Override public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mModelName);
            dest.writeInt(mServiceType);
            dest.writeInt(mDeviceType);
        }

        public static final Creator<ThingsSupportedDevice> CREATOR = new Creator<ThingsSupportedDevice>() {
            public ThingsSupportedDevice createFromParcel(Parcel in) {
                return new ThingsSupportedDevice(in.readString(), in.readInt(), in.readInt());
            }
            public ThingsSupportedDevice[] newArray(int size) { return new ThingsSupportedDevice[size]; }
        };
    }

    public static class ThingsGroup implements Parcelable {
        private final String mId, mName;
        private final List<String> mDeviceIds;
        private final Bundle mData;

        public ThingsGroup(String id, String name, List<String> deviceIds, Bundle data) {
            mId = id;
            mName = name;
            mDeviceIds = deviceIds;
            mData = data;
        }

        public String getId() { return mId; }
        public String getName() { return mName; }
        public List<String> getDeviceIds() { return mDeviceIds; }
        public Bundle getData() { return mData; }

        @Override public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mId);
            dest.writeString(mName);
            dest.writeStringList(mDeviceIds);
            dest.writeBundle(mData);
        }

        public static final Creator<ThingsGroup> CREATOR = new Creator<ThingsGroup>() {
            public ThingsGroup createFromParcel(Parcel in) {
                return new ThingsGroup(in.readString(), in.readString(), in.createStringArrayList(),
                        in.readBundle(LOADER));
            }
            public ThingsGroup[] newArray(int size) { return new ThingsGroup[size]; }
        };
    }

    public static class ThingsStatus implements Parcelable {
        private final Bundle mData;

        public ThingsStatus(Bundle data) {
            mData = data;
        }

        public Bundle getData() { return mData; }

        @Override public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(mData);
        }

        public static final Creator<ThingsStatus> CREATOR = new Creator<ThingsStatus>() {
            public ThingsStatus createFromParcel(Parcel in) { return new ThingsStatus(in.readBundle(LOADER)); }
            public ThingsStatus[] newArray(int size) { return new ThingsStatus[size]; }
        };
    }

    /**
     * One feature of a device: it holds exactly one of the feature kinds below, the one it was
     * made with, and its getter of that kind returns it (the others return null).
     */
    public static class ThingsFeature implements Parcelable {
        private final Base mFeature;

        public ThingsFeature(Base feature) {
            mFeature = feature;
        }

        public String getId() { return mFeature == null ? null : mFeature.getId(); }

        private <T extends Base> T get(Class<T> type) {
            return type.isInstance(mFeature) ? type.cast(mFeature) : null;
        }

        public Power getPower() { return get(Power.class); }
        public Range getRange() { return get(Range.class); }
        public Direction getDirection() { return get(Direction.class); }
        public Time getTime() { return get(Time.class); }
        public StringList getStringList() { return get(StringList.class); }
        public Error getError() { return get(Error.class); }
        public Operation getOperation() { return get(Operation.class); }
        public UpDown getUpDown() { return get(UpDown.class); }
        public Channel getChannel() { return get(Channel.class); }
        public Door getDoor() { return get(Door.class); }
        public KeyControl getKeyControl() { return get(KeyControl.class); }
        public EnableFeature getEnableFeature() { return get(EnableFeature.class); }
        public Launch getLaunch() { return get(Launch.class); }
        public Session getSession() { return get(Session.class); }
        public MagicLink getMagicLink() { return get(MagicLink.class); }
        public TextSearch getTextSearch() { return get(TextSearch.class); }
        public MouseControl getMouseControl() { return get(MouseControl.class); }
        public AccountSync getAccountSync() { return get(AccountSync.class); }
        public RunState getRunState() { return get(RunState.class); }
        public Mode getMode() { return get(Mode.class); }
        public Run getRun() { return get(Run.class); }
        public AppInfo getAppInfo() { return get(AppInfo.class); }
        public Connection getConnection() { return get(Connection.class); }
        public SendData getSendData() { return get(SendData.class); }
        public DataChannel getDataChannel() { return get(DataChannel.class); }
        public RegisterFeature getRegisterFeature() { return get(RegisterFeature.class); }
        public WifiSync getWifiSync() { return get(WifiSync.class); }
        public KeyboardInput getKeyboardInput() { return get(KeyboardInput.class); }
        public NfcTag getNfcTag() { return get(NfcTag.class); }
        public WirelessChargeTag getWirelessChargeTag() { return get(WirelessChargeTag.class); }

        @Override
        public String toString() {
            return "ThingsFeature[" + getId() + "]";
        }

        @Override public int describeContents() { return 0; }

        /** The surface and the input event of a connection are parcelables: they go beside it. */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(mFeature);
            Connection connection = getConnection();
            ConnectionValue value = connection != null ? connection.getValue() : null;
            dest.writeParcelable(value != null ? value.mSurface : null, flags);
            dest.writeParcelable(value != null ? value.mInputEvent : null, flags);
        }

        public static final Creator<ThingsFeature> CREATOR = new Creator<ThingsFeature>() {
            public ThingsFeature createFromParcel(Parcel in) {
                ThingsFeature feature = new ThingsFeature((Base) in.readSerializable());
                Surface surface = in.readParcelable(LOADER);
                InputEvent inputEvent = in.readParcelable(LOADER);
                Connection connection = feature.getConnection();
                if (connection != null && connection.getValue() != null) {
                    connection.getValue().mSurface = surface;
                    connection.getValue().mInputEvent = inputEvent;
                }
                return feature;
            }
            public ThingsFeature[] newArray(int size) { return new ThingsFeature[size]; }
        };

        /** What every feature kind has: its id and whether it can be set. */
        public abstract static class Base implements Serializable {
            private final String mId;
            private final boolean mIsConfigurable;

            Base(String id, boolean isConfigurable) {
                mId = id;
                mIsConfigurable = isConfigurable;
            }

            public String getId() { return mId; }
            public boolean isConfigurable() { return mIsConfigurable; }
        }

        /** A feature kind whose value is one object. */
        abstract static class Valued<T> extends Base {
            private final T mValue;

            Valued(String id, boolean isConfigurable, T value) {
                super(id, isConfigurable);
                mValue = value;
            }

            public T getValue() { return mValue; }
        }

        public static class Power extends Base {
            private final int mValue;
            private int mDirection = -1, mSubCategory = -1, mReason;
            private boolean mIsShowTerm;

            public Power(String id, boolean isConfigurable, int value) {
                super(id, isConfigurable);
                mValue = value;
            }

            public int getValue() { return mValue; }
            public int getDirectionValue() { return mDirection; }
            public void setDirection(int direction) { mDirection = direction; }
            public int getSubCategoryValue() { return mSubCategory; }
            public void setSubCategory(int subCategory) { mSubCategory = subCategory; }
            public boolean getIsShowTerm() { return mIsShowTerm; }
            public void setIsShowTerm(boolean isShowTerm) { mIsShowTerm = isShowTerm; }
            public int getReason() { return mReason; }
            public void setReason(int reason) { mReason = reason; }
        }

        public static class Range extends Base {
            private final int mValue, mMin, mMax, mStep;
            private int mStatus;

            public Range(String id, boolean isConfigurable, int value, int min, int max, int step) {
                super(id, isConfigurable);
                mValue = value;
                mMin = min;
                mMax = max;
                mStep = step;
            }

            public int getValue() { return mValue; }
            public int getMin() { return mMin; }
            public int getMax() { return mMax; }
            public int getStep() { return mStep; }
            public int getStatus() { return mStatus; }
            public void setStatus(int status) { mStatus = status; }
        }

        public static class Direction extends Base {
            private final int mValue;

            public Direction(String id, boolean isConfigurable, int value) {
                super(id, isConfigurable);
                mValue = value;
            }

            public int getValue() { return mValue; }
        }

        public static class Time extends Base {
            private final int mHour, mMin, mSecond;
            private int mStatus;

            public Time(String id, boolean isConfigurable, int hour, int min, int second) {
                super(id, isConfigurable);
                mHour = hour;
                mMin = min;
                mSecond = second;
            }

            public int getHour() { return mHour; }
            public int getMin() { return mMin; }
            public int getSecond() { return mSecond; }
            public int getStatus() { return mStatus; }
            public void setStatus(int status) { mStatus = status; }
        }

        public static class StringList extends Valued<String> {
            private final ArrayList<String> mList;

            public StringList(String id, boolean isConfigurable, String value, List<String> list) {
                super(id, isConfigurable, value);
                mList = list == null ? null : new ArrayList<>(list);
            }

            public List<String> getList() { return mList; }
        }

        public static class Error extends Base {
            private final boolean mValue;
            private final int mStatus;

            public Error(String id, boolean isConfigurable, boolean value, int status) {
                super(id, isConfigurable);
                mValue = value;
                mStatus = status;
            }

            public boolean getValue() { return mValue; }
            public int getStatus() { return mStatus; }
        }

        public static class Operation extends Base {
            private final int mValue;
            private final int[] mAvailableValues;

            public Operation(String id, boolean isConfigurable, int value, int[] availableValues) {
                super(id, isConfigurable);
                mValue = value;
                mAvailableValues = availableValues;
            }

            public int getValue() { return mValue; }
            public int[] getAvailableValues() { return mAvailableValues; }
        }

        /** Channel up/down carries its current value as text, volume up/down as a number. */
        public static class UpDown extends Base {
            private final int mValue, mCurrentIntValue;
            private final String mCurrentStringValue;

            public UpDown(String id, boolean isConfigurable, int value, int currentIntValue, String currentStringValue) {
                super(id, isConfigurable);
                mValue = value;
                mCurrentIntValue = currentIntValue;
                mCurrentStringValue = currentStringValue;
            }

            public int getUpDownValue() { return mValue; }
            public int getCurrentIntValue() { return mCurrentIntValue; }
            public String getCurrentStringValue() { return mCurrentStringValue; }
        }

        public static class Channel extends Base {
            private final String mChannelId, mDisplayNumber, mName, mLogo, mDescription, mChannelMode, mChannelType;
            private final int mStatus;
            private final boolean mIsSupportProgram;

            public Channel(String id, boolean isConfigurable, String channelId, String displayNumber, String name,
                    String logo, String description, String channelMode, String channelType, int status,
                    boolean isSupportProgram) {
                super(id, isConfigurable);
                mChannelId = channelId;
                mDisplayNumber = displayNumber;
                mName = name;
                mLogo = logo;
                mDescription = description;
                mChannelMode = channelMode;
                mChannelType = channelType;
                mStatus = status;
                mIsSupportProgram = isSupportProgram;
            }

            public String getChannelId() { return mChannelId; }
            public String getDisplayNumber() { return mDisplayNumber; }
            public String getName() { return mName; }
            public String getLogo() { return mLogo; }
            public String getDescription() { return mDescription; }
            public String getChannelMode() { return mChannelMode; }
            public String getChannelType() { return mChannelType; }
            public int getStatus() { return mStatus; }
            public boolean isSupportProgram() { return mIsSupportProgram; }
        }

        public static class Door extends Base {
            private final int mValue;

            public Door(String id, boolean isConfigurable, int value) {
                super(id, isConfigurable);
                mValue = value;
            }

            public int getValue() { return mValue; }
        }

        public static class KeyControl extends Base {
            private final int mValue;

            public KeyControl(String id, boolean isConfigurable, int value) {
                super(id, isConfigurable);
                mValue = value;
            }

            public int getValue() { return mValue; }
        }

        public static class EnableValue implements Serializable {
            private final String mFeatureId;
            private final boolean mIsEnable;

            public EnableValue(String featureId, boolean isEnable) {
                mFeatureId = featureId;
                mIsEnable = isEnable;
            }

            public String getFeatureId() { return mFeatureId; }
            public boolean isEnable() { return mIsEnable; }
        }

        public static class EnableFeature extends Valued<EnableValue> {
            private final ArrayList<EnableValue> mAvailableValues;

            public EnableFeature(String id, boolean isConfigurable, EnableValue value, List<EnableValue> availableValues) {
                super(id, isConfigurable, value);
                mAvailableValues = new ArrayList<>(availableValues);
            }

            public List<EnableValue> getAvailableValues() { return mAvailableValues; }
        }

        public static class Launch extends Base {
            private final boolean mValue;
            private final String mAppName;
            private final int mStatus;

            public Launch(String id, boolean isConfigurable, boolean value, String appName, int status) {
                super(id, isConfigurable);
                mValue = value;
                mAppName = appName;
                mStatus = status;
            }

            public boolean getValue() { return mValue; }
            public String getAppName() { return mAppName; }
            public int getStatus() { return mStatus; }
        }

        public static class Session extends Valued<String> {
            public Session(String id, boolean isConfigurable, String value) {
                super(id, isConfigurable, value);
            }
        }

        public static class RelatedVideo implements Serializable {
            private final String mImageUri, mTitle, mLinkUri;
            private final long mPublishedTime;

            public RelatedVideo(String imageUri, String title, String linkUri, long publishedTime) {
                mImageUri = imageUri;
                mTitle = title;
                mLinkUri = linkUri;
                mPublishedTime = publishedTime;
            }

            public String getImageUri() { return mImageUri; }
            public String getTitle() { return mTitle; }
            public String getLinkUri() { return mLinkUri; }
            public long getPublishedTime() { return mPublishedTime; }
        }

        public static class Genre implements Serializable {
            private final String mImageUri, mChannelId, mChannelName, mChannelNumber, mProgramName;
            private final long mStartTime, mEndTime;
            private final int mGenreCode;

            public Genre(String imageUri, String channelId, String channelName, String channelNumber,
                    String programName, long startTime, long endTime, int genreCode) {
                mImageUri = imageUri;
                mChannelId = channelId;
                mChannelName = channelName;
                mChannelNumber = channelNumber;
                mProgramName = programName;
                mStartTime = startTime;
                mEndTime = endTime;
                mGenreCode = genreCode;
            }

            public String getImageUri() { return mImageUri; }
            public String getChannelId() { return mChannelId; }
            public String getChannelName() { return mChannelName; }
            public String getChannelNumber() { return mChannelNumber; }
            public String getProgramName() { return mProgramName; }
            public long getStartTime() { return mStartTime; }
            public long getEndTime() { return mEndTime; }
            public int getGenreCode() { return mGenreCode; }
        }

        public static class Keyword implements Serializable {
            private final String mUri, mText, mSite;

            public Keyword(String uri, String text, String site) {
                mUri = uri;
                mText = text;
                mSite = site;
            }

            public String getUri() { return mUri; }
            public String getText() { return mText; }
            public String getSite() { return mSite; }
        }

        public static class Cast implements Serializable {
            private final String mImageUri, mName, mSite, mLinkUri;
            private final Hashtable<String, String> mValues;

            public Cast(String imageUri, String name, String site, String linkUri, Hashtable<String, String> values) {
                mImageUri = imageUri;
                mName = name;
                mSite = site;
                mLinkUri = linkUri;
                mValues = values;
            }

            public String getImageUri() { return mImageUri; }
            public String getName() { return mName; }
            public String getSite() { return mSite; }
            public String getLinkUri() { return mLinkUri; }
            public Hashtable<String, String> getValues() { return mValues; }
        }

        public static class Ost implements Serializable {
            private final String mImageUri, mTitle, mLinkUri;

            public Ost(String imageUri, String title, String linkUri) {
                mImageUri = imageUri;
                mTitle = title;
                mLinkUri = linkUri;
            }

            public String getImageUri() { return mImageUri; }
            public String getTitle() { return mTitle; }
            public String getLinkUri() { return mLinkUri; }
        }

        public static class Vod implements Serializable {
            private final int mType;
            private final String mTitle, mThumbnailUrl;
            private final ArrayList<CpInfo> mCpInfos;

            public Vod(int type, String title, String thumbnailUrl, List<CpInfo> cpInfos) {
                mType = type;
                mTitle = title;
                mThumbnailUrl = thumbnailUrl;
                mCpInfos = new ArrayList<>(cpInfos);
            }

            public int getType() { return mType; }
            public String getTitle() { return mTitle; }
            public String getThumbnailUrl() { return mThumbnailUrl; }
            public List<CpInfo> getCpInfos() { return mCpInfos; }

            public static class CpInfo implements Serializable {
                private final String mCpId, mCpContentId, mCpName, mCpThumbnailUrl;
                private transient Bundle mData;

                public CpInfo(String cpId, String cpContentId, String cpName, String cpThumbnailUrl) {
                    mCpId = cpId;
                    mCpContentId = cpContentId;
                    mCpName = cpName;
                    mCpThumbnailUrl = cpThumbnailUrl;
                }

                public String getCpId() { return mCpId; }
                public String getCpContentId() { return mCpContentId; }
                public String getCpName() { return mCpName; }
                public String getCpThumbnailUrl() { return mCpThumbnailUrl; }
                public Bundle getData() { return mData; }
                public void setData(Bundle data) { mData = data; }

                private void writeObject(ObjectOutputStream out) throws IOException {
                    out.defaultWriteObject();
                    writeBundle(out, mData);
                }

                private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
                    in.defaultReadObject();
                    mData = readBundle(in);
                }
            }
        }

        public static class MagicLinkValue implements Serializable {
            private final ArrayList<Integer> mSupportedCategories;
            private final int mCurrentRequestCategory;
            private final ArrayList<RelatedVideo> mRelatedVideos;
            private final ArrayList<Genre> mGenres;
            private final ArrayList<Keyword> mKeywords;
            private final ArrayList<Cast> mCasts;
            private final ArrayList<Ost> mOsts;
            private final ArrayList<Vod> mVods;

            public MagicLinkValue(List<Integer> supportedCategories, int currentRequestCategory,
                    List<RelatedVideo> relatedVideos, List<Genre> genres, List<Keyword> keywords,
                    List<Cast> casts, List<Ost> osts, List<Vod> vods) {
                mSupportedCategories = supportedCategories == null ? null : new ArrayList<>(supportedCategories);
                mCurrentRequestCategory = currentRequestCategory;
                mRelatedVideos = new ArrayList<>(relatedVideos);
                mGenres = new ArrayList<>(genres);
                mKeywords = new ArrayList<>(keywords);
                mCasts = new ArrayList<>(casts);
                mOsts = new ArrayList<>(osts);
                mVods = new ArrayList<>(vods);
            }

            public List<Integer> getSupportedCategories() { return mSupportedCategories; }
            public int getCurrentRequestCategory() { return mCurrentRequestCategory; }
            public List<RelatedVideo> getRelatedVideos() { return mRelatedVideos; }
            public List<Genre> getGenres() { return mGenres; }
            public List<Keyword> getKeywords() { return mKeywords; }
            public List<Cast> getCasts() { return mCasts; }
            public List<Ost> getOsts() { return mOsts; }
            public List<Vod> getVods() { return mVods; }
        }

        public static class MagicLink extends Valued<MagicLinkValue> {
            private final boolean mIsShowTerm;

            public MagicLink(String id, boolean isConfigurable, MagicLinkValue value, boolean isShowTerm) {
                super(id, isConfigurable, value);
                mIsShowTerm = isShowTerm;
            }

            public boolean getIsShowTerm() { return mIsShowTerm; }
        }

        public static class TextSearch extends Valued<String> {
            private final int mMode;

            public TextSearch(String id, boolean isConfigurable, String value, int mode) {
                super(id, isConfigurable, value);
                mMode = mode;
            }

            public int getMode() { return mMode; }
        }

        public static class MouseControlValue implements Serializable {
            private final double mMoveX, mMoveY, mScrollX, mScrollY;
            private final boolean mIsClick, mUseGyro;

            public MouseControlValue(double moveX, double moveY, double scrollX, double scrollY, boolean isClick, boolean useGyro) {
                mMoveX = moveX;
                mMoveY = moveY;
                mScrollX = scrollX;
                mScrollY = scrollY;
                mIsClick = isClick;
                mUseGyro = useGyro;
            }

            public double getMoveX() { return mMoveX; }
            public double getMoveY() { return mMoveY; }
            public double getScrollX() { return mScrollX; }
            public double getScrollY() { return mScrollY; }
            public boolean isClick() { return mIsClick; }
            public boolean isUseGyro() { return mUseGyro; }
        }

        public static class MouseControl extends Valued<MouseControlValue> {
            public MouseControl(String id, boolean isConfigurable, MouseControlValue value) {
                super(id, isConfigurable, value);
            }
        }

        public static class AccountValue implements Serializable {
            private final String mUserNo, mUserId, mDisplayName, mUserName, mCountryCode;

            public AccountValue(String userNo, String userId, String displayName, String userName, String countryCode) {
                mUserNo = userNo;
                mUserId = userId;
                mDisplayName = displayName;
                mUserName = userName;
                mCountryCode = countryCode;
            }

            public String getUserNo() { return mUserNo; }
            public String getUserId() { return mUserId; }
            public String getDisplayName() { return mDisplayName; }
            public String getUserName() { return mUserName; }
            public String getCountryCode() { return mCountryCode; }
        }

        public static class AccountSync extends Valued<AccountValue> {
            private final boolean mIsSupportAISpeaker, mIsRegisteredAISpeaker;
            private final int mRequestType;

            public AccountSync(boolean isConfigurable, AccountValue value, boolean isSupportAISpeaker,
                    boolean isRegisteredAISpeaker, int requestType) {
                super("feature.account.sync", isConfigurable, value);
                mIsSupportAISpeaker = isSupportAISpeaker;
                mIsRegisteredAISpeaker = isRegisteredAISpeaker;
                mRequestType = requestType;
            }

            public boolean getIsSupportAISpeaker() { return mIsSupportAISpeaker; }
            public boolean getIsRegisteredAISpeaker() { return mIsRegisteredAISpeaker; }
            public int getRequestType() { return mRequestType; }
        }

        public static class RunStateValue implements Serializable {
            private final int mDeviceType, mCommonValue, mDetailValue;

            public RunStateValue(int deviceType, int commonValue, int detailValue) {
                mDeviceType = deviceType;
                mCommonValue = commonValue;
                mDetailValue = detailValue;
            }

            public int getDeviceType() { return mDeviceType; }
            public int getCommonValue() { return mCommonValue; }
            public int getDetailValue() { return mDetailValue; }
        }

        public static class RunState extends Valued<RunStateValue> {
            public RunState(String id, boolean isConfigurable, RunStateValue value) {
                super(id, isConfigurable, value);
            }
        }

        /** The current mode or run state of a device with the ones it supports. */
        public static class ModeValue implements Serializable {
            private final int mDeviceType, mCurrentModeValue;
            private final ArrayList<Integer> mSupportedModeValues;

            public ModeValue(int deviceType, int currentModeValue, ArrayList<Integer> supportedModeValues) {
                mDeviceType = deviceType;
                mCurrentModeValue = currentModeValue;
                mSupportedModeValues = supportedModeValues;
            }

            public int getDeviceType() { return mDeviceType; }
            public int getCurrentModeValue() { return mCurrentModeValue; }
            public ArrayList<Integer> getSupportedModeValues() { return mSupportedModeValues; }
        }

        public static class Mode extends Valued<ModeValue> {
            public Mode(String id, boolean isConfigurable, ModeValue value) {
                super(id, isConfigurable, value);
            }
        }

        public static class RunValue extends ModeValue {
            public RunValue(int deviceType, int runValue, ArrayList<Integer> supportedRunValues) {
                super(deviceType, runValue, supportedRunValues);
            }
        }

        public static class Run extends Valued<RunValue> {
            public Run(String id, boolean isConfigurable, RunValue value) {
                super(id, isConfigurable, value);
            }
        }

        public static class AppValue implements Serializable {
            private final String mId, mName, mIconUri;
            private final boolean mVisible;
            private String mParam;

            public AppValue(String id, String name, String iconUri, boolean visible) {
                mId = id;
                mName = name;
                mIconUri = iconUri;
                mVisible = visible;
            }

            public String getId() { return mId; }
            public String getName() { return mName; }
            public String getIconUri() { return mIconUri; }
            public boolean getVisible() { return mVisible; }
            public String getParam() { return mParam; }
            public void setParam(String param) { mParam = param; }
        }

        public static class AppInfo extends Valued<AppValue> {
            private final ArrayList<AppValue> mAppList;

            public AppInfo(String id, boolean isConfigurable, AppValue value, List<AppValue> appList) {
                super(id, isConfigurable, value);
                mAppList = new ArrayList<>(appList);
            }

            public List<AppValue> getAppList() { return mAppList; }
        }

        public static class ConnectionValue implements Serializable {
            private final int mValue, mState, mDetailState;
            private int mWidth = -1, mHeight = -1, mOrientation = -1, mMode = -1;
            private transient Surface mSurface;
            private transient InputEvent mInputEvent;

            public ConnectionValue(int value, int state, int detailState) {
                mValue = value;
                mState = state;
                mDetailState = detailState;
            }

            public void setExtraValue(Surface surface, int width, int height, int orientation, int mode) {
                mSurface = surface;
                mWidth = width;
                mHeight = height;
                mOrientation = orientation;
                mMode = mode;
            }

            public void setExtraValue(InputEvent inputEvent) { mInputEvent = inputEvent; }

            public int getValue() { return mValue; }
            public int getState() { return mState; }
            public int getDetailState() { return mDetailState; }
            public Surface getSurface() { return mSurface; }
            public int getWidth() { return mWidth; }
            public int getHeight() { return mHeight; }
            public int getOrientation() { return mOrientation; }
            public int getMode() { return mMode; }
            public InputEvent getInputEvent() { return mInputEvent; }
        }

        public static class Connection extends Valued<ConnectionValue> {
            private final int mServiceType;
            private boolean mIsOsdOnly, mIsForceConnect;

            public Connection(String id, int serviceType, boolean isConfigurable, ConnectionValue value) {
                super(id, isConfigurable, value);
                mServiceType = serviceType;
            }

            public int getServiceType() { return mServiceType; }
            public boolean isOsdOnly() { return mIsOsdOnly; }
            public void setOsdOnly(boolean isOsdOnly) { mIsOsdOnly = isOsdOnly; }
            public boolean isForceConnect() { return mIsForceConnect; }
            public void setIsForceConnect(boolean isForceConnect) { mIsForceConnect = isForceConnect; }
        }

        public static class SendDataValue implements Serializable {
            private final int mType;
            private final String mValue;

            public SendDataValue(int type, String value) {
                mType = type;
                mValue = value;
            }

            public int getType() { return mType; }
            public String getValue() { return mValue; }
        }

        public static class SendData extends Valued<SendDataValue> {
            public SendData(String id, boolean isConfigurable, SendDataValue value) {
                super(id, isConfigurable, value);
            }
        }

        public static class DataChannelValue implements Serializable {
            private final int mType;
            private final String mUrl, mValue;

            public DataChannelValue(int type, String url, String value) {
                mType = type;
                mUrl = url;
                mValue = value;
            }

            public int getType() { return mType; }
            public String getUrl() { return mUrl; }
            public String getValue() { return mValue; }
        }

        public static class DataChannel extends Valued<DataChannelValue> {
            public DataChannel(String id, boolean isConfigurable, DataChannelValue value) {
                super(id, isConfigurable, value);
            }
        }

        public static class RegisterValue implements Serializable {
            private final int mRequestType, mNotifyType, mReason;
            private final String mPincode;
            private DirectData mDirectData;
            private ResultDirect mResultDirect;

            public RegisterValue(int requestType, int notifyType, int reason, String pincode) {
                mRequestType = requestType;
                mNotifyType = notifyType;
                mReason = reason;
                mPincode = pincode;
            }

            public int getRequestType() { return mRequestType; }
            public int getNotifyType() { return mNotifyType; }
            public int getReason() { return mReason; }
            public String getPincode() { return mPincode; }
            public DirectData getDirectData() { return mDirectData; }
            public ResultDirect getResultDirect() { return mResultDirect; }

            public void setDirectData(String appVer, String regionalCode, String timeZoneStr, String publicKey,
                    String otp, String svccode, String svcphase) {
                mDirectData = new DirectData();
                mDirectData.appVer = appVer;
                mDirectData.regionalCode = regionalCode;
                mDirectData.timeZoneStr = timeZoneStr;
                mDirectData.publicKey = publicKey;
                mDirectData.otp = otp;
                mDirectData.svccode = svccode;
                mDirectData.svcphase = svcphase;
            }

            public void setResultDirect(String deviceUuid, String deviceType, String modelName, String cipherText) {
                mResultDirect = new ResultDirect();
                mResultDirect.deviceUuid = deviceUuid;
                mResultDirect.deviceType = deviceType;
                mResultDirect.modelName = modelName;
                mResultDirect.cipherText = cipherText;
            }

            public static class DirectData implements Serializable {
                public String appVer, regionalCode, timeZoneStr, publicKey, otp, svccode, svcphase;
            }

            public static class ResultDirect implements Serializable {
                public String deviceUuid, deviceType, modelName, cipherText;
            }
        }

        public static class RegisterFeature extends Valued<RegisterValue> {
            public RegisterFeature(String id, boolean isConfigurable, RegisterValue value) {
                super(id, isConfigurable, value);
            }
        }

        public static class ApValue implements Serializable {
            private final String mSsid, mPassword;
            private final int mSecurity, mRssi;
            private final boolean mValueChanged;

            public ApValue(String ssid, String password, int security, boolean valueChanged, int rssi) {
                mSsid = ssid;
                mPassword = password;
                mSecurity = security;
                mValueChanged = valueChanged;
                mRssi = rssi;
            }

            public String getSsid() { return mSsid; }
            public String getPassword() { return mPassword; }
            public int getSecurity() { return mSecurity; }
            public boolean getValueChanged() { return mValueChanged; }
            public int getRssi() { return mRssi; }
        }

        public static class WifiSync extends Valued<ApValue> {
            private final ArrayList<ApValue> mApList;
            private int mType;

            public WifiSync(String id, boolean isConfigurable, ApValue value, List<ApValue> apList) {
                super(id, isConfigurable, value);
                mApList = new ArrayList<>(apList);
            }

            public List<ApValue> getApList() { return mApList; }
            public int getType() { return mType; }
            public void setType(int type) { mType = type; }
        }

        public static class KeyboardInput extends Valued<String> {
            private final int mMode;

            public KeyboardInput(String id, boolean isConfigurable, String value, int mode) {
                super(id, isConfigurable, value);
                mMode = mode;
            }

            public int getMode() { return mMode; }
        }

        public static class TagValue implements Serializable {
            private final int mValue;

            public TagValue(int value) {
                mValue = value;
            }

            public int getValue() { return mValue; }
        }

        /** What an NFC tag and a wireless-charge tag carry: the current action, the supported ones and a mode. */
        abstract static class Tag extends Valued<TagValue> {
            private final ArrayList<TagValue> mSupportedValues;
            private final int mMode;

            Tag(String id, boolean isConfigurable, TagValue value, ArrayList<TagValue> supportedValues, int mode) {
                super(id, isConfigurable, value);
                mSupportedValues = supportedValues;
                mMode = mode;
            }

            public List<TagValue> getSupportedValues() { return mSupportedValues; }
            public int getMode() { return mMode; }
        }

        public static class NfcTag extends Tag {
            public NfcTag(String id, boolean isConfigurable, TagValue value, ArrayList<TagValue> supportedValues, int mode) {
                super(id, isConfigurable, value, supportedValues, mode);
            }
        }

        public static class WirelessChargeTag extends Tag {
            public WirelessChargeTag(String id, boolean isConfigurable, TagValue value, ArrayList<TagValue> supportedValues, int mode) {
                super(id, isConfigurable, value, supportedValues, mode);
            }
        }
    }
}
