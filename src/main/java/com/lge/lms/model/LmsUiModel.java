package com.lge.lms.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LmsUiModel {
    /**
     * A null id or name travels as "" and is read back as null, so an empty string does not
     * survive a round trip.
     */
    public static class RegistrationDeviceInfo implements Parcelable {
        public String id = null;
        public String name = null;

        public RegistrationDeviceInfo() {
        }

        public RegistrationDeviceInfo(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Read order must match writeToParcel exactly.
         */
        private void readFromParcel(Parcel in) {
            id = in.readString();
            id = id.equals("") ? null : id;
            name = in.readString();
            name = name.equals("") ? null : name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id == null ? "" : id);
            dest.writeString(name == null ? "" : name);
        }

        public static final Parcelable.Creator<RegistrationDeviceInfo> CREATOR
                = new Parcelable.Creator<RegistrationDeviceInfo>() {
            public RegistrationDeviceInfo createFromParcel(Parcel in) {
                return new RegistrationDeviceInfo(in);
            }
            public RegistrationDeviceInfo[] newArray(int size) {
                return new RegistrationDeviceInfo[size];
            }
        };
    }

    public static class RegistrationInfo implements Parcelable {
        public LmsModel.ApInfo apInfo = null;
        public List<RegistrationDeviceInfo> deviceInfos = new ArrayList<>();

        public RegistrationInfo() {
        }

        public RegistrationInfo(Parcel in) {
            readFromParcel(in);
        }

        /**
         * readParcelable needs the app class loader to rebuild ApInfo. A null apInfo written by
         * writeParcelable reads back as null.
         */
        private void readFromParcel(Parcel in) {
            apInfo = in.readParcelable(LmsModel.ApInfo.class.getClassLoader());

            // Entries are appended to the list the field initializer created, keeping the written
            // order. Each element must be a RegistrationDeviceInfo or the cast throws.
            Parcelable[] parcelables = in.readParcelableArray(RegistrationDeviceInfo.class.getClassLoader());

            if (parcelables != null) {
                for (Parcelable parcelable : parcelables) {
                    deviceInfos.add((RegistrationDeviceInfo) parcelable);
                }
            }
        }
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(apInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            // toArray with an empty typed array yields a right-sized RegistrationDeviceInfo[], so
            // an empty list writes a zero-length array.
            dest.writeParcelableArray(deviceInfos.toArray(new RegistrationDeviceInfo[0]),
                    Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }

        public static final Parcelable.Creator<RegistrationInfo> CREATOR
                = new Parcelable.Creator<RegistrationInfo>() {
            public RegistrationInfo createFromParcel(Parcel in) {
                return new RegistrationInfo(in);
            }
            public RegistrationInfo[] newArray(int size) {
                return new RegistrationInfo[size];
            }
        };
    }

    public static class RegistrationPrepareInfo implements Parcelable {
        public LmsModel.ApInfo apInfo = null;
        public String passwordInfo = null;
        public String name = null;
        public boolean isOk = false;

        public RegistrationPrepareInfo() {
        }

        public RegistrationPrepareInfo(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Same order as writeToParcel: ApInfo, password, name, then isOk as an int.
         */
        private void readFromParcel(Parcel in) {
            apInfo = in.readParcelable(LmsModel.ApInfo.class.getClassLoader());
            passwordInfo = in.readString();
            passwordInfo = passwordInfo.equals("") ? null : passwordInfo;
            name = in.readString();
            name = name.equals("") ? null : name;
            isOk = in.readInt() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(apInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            dest.writeString(passwordInfo == null ? "" : passwordInfo);
            dest.writeString(name == null ? "" : name);
            // isOk goes as 1 or 0 and is read back as true for any non-zero int.
            dest.writeInt(isOk ? 1 : 0);
        }

        public static final Parcelable.Creator<RegistrationPrepareInfo> CREATOR
                = new Parcelable.Creator<RegistrationPrepareInfo>() {
            public RegistrationPrepareInfo createFromParcel(Parcel in) {
                return new RegistrationPrepareInfo(in);
            }
            public RegistrationPrepareInfo[] newArray(int size) {
                return new RegistrationPrepareInfo[size];
            }
        };
    }

    /**
     * Progress is step out of maxStep, 1 of 4 by default, though the STEP constants go up to 7.
     * reason starts at -1, which matches no REASON_ code.
     */
    public static class RegistrationStep implements Parcelable {
        public static final int REASON_REQUEST_CONFIRMATION = 0;
        public static final int REASON_COMPLETE_CONFIRMATION = 1;
        public static final int REASON_INTERRUPT_OTHER_USER = 2;
        public static final int REASON_WRONG_PINCODE = 3;
        public static final int REASON_SHOW_TOAST = 4;
        public static final int REASON_FOUND_DEVICE = 5;
        public static final int REASON_NOT_FOUND_DEVICE = 6;
        public static final int REASON_CONNECTION_FAIL = 7;
        public static final int REASON_CONNECTED_OTHER_AP = 8;
        public static final int REASON_WRONG_DATA = 9;

        public static final int STEP1 = 1;
        public static final int STEP2 = 2;
        public static final int STEP3 = 3;
        public static final int STEP4 = 4;
        public static final int STEP5 = 5;
        public static final int STEP6 = 6;
        public static final int STEP7 = 7;

        public int step = STEP1;
        public int maxStep = STEP4;
        public int reason = -1;
        /**
         * Starts as an empty Bundle rather than null, so callers can put extras without a check.
         */
        public Bundle data = new Bundle();

        public RegistrationStep() {
        }

        public RegistrationStep(Parcel in) {
            readFromParcel(in);
        }

        private void readFromParcel(Parcel in) {
            step = in.readInt();
            maxStep = in.readInt();
            reason = in.readInt();
            data = in.readParcelable(LmsModel.ApInfo.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here is the contract readFromParcel reads back.
            dest.writeInt(step);
            dest.writeInt(maxStep);
            dest.writeInt(reason);
            dest.writeParcelable(data, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }

        public static final Parcelable.Creator<RegistrationStep> CREATOR
                = new Parcelable.Creator<RegistrationStep>() {
            public RegistrationStep createFromParcel(Parcel in) {
                return new RegistrationStep(in);
            }
            public RegistrationStep[] newArray(int size) {
                return new RegistrationStep[size];
            }
        };

    }
}
