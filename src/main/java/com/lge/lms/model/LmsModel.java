package com.lge.lms.model;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class LmsModel {
    /**
     * Each constant carries an explicit code, so getValue() stays fixed if constants are
     * reordered; ordinal() does not, and UNKNOWN here has ordinal 0 but value -1.
     */
    public enum ConnectionState {
        UNKNOWN(-1),
        DISCONNECTED(0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTING(3);

        private int mValue;
        ConnectionState(int value) {mValue = value;}
        public int getValue() {return mValue;}
    }

    public enum ConnectionCause {
        UNKNOWN(-1),
        DISCONNECTED_DATA(0);

        private int mValue;
        ConnectionCause(int value) {mValue = value;}
        public int getValue() {return mValue;}
    }

    public enum EnableStatus {
        DISABLED(0),
        DISABLING(1),
        ENABLED(2),
        ENABLING(3);

        private int mValue;
        EnableStatus(int value) {mValue = value;}
        public int getValue() {return mValue;}
    }

    public enum InOutStatus {
        UNKNOWN(-1),
        IN(0),
        OUT(1);

        private int mValue;
        InOutStatus(int value) {mValue = value;}
        public int getValue() {return mValue;}
    }

    /**
     * WIFI is 1 here but 2 in ScanNetworkType, so codes from the two enums are not
     * interchangeable.
     */
    public enum NetworkType {
        UNKNOWN(-1),
        BT(0),
        WIFI(1),
        P2P(2),
        TETHER(3),
        MOBILE(4);

        private int mValue;
        NetworkType(int value) {mValue = value;}
        public int getValue() {return mValue;}
    }

    /**
     * A Parcel carries only SSID, PSK and security; BSSID, the hidden flag and RSSI come back at
     * their field defaults.
     */
    public static class ApInfo implements Parcelable {
        private String mSsid = null;
        private String mBssid = null;
        private String mPsk = null;
        private boolean mHiddenSsid = false;
        private int mSecurity = SECURITY_UNKNOWN;
        private int mRssi = 0;

        public static final int SECURITY_UNKNOWN = -1;
        public static final int SECURITY_NONE = 0;
        public static final int SECURITY_WEP = 1;
        public static final int SECURITY_PSK = 2;
        public static final int SECURITY_EAP = 3;
        public static final int SECURITY_PSK2 = 4;

        public ApInfo(ScanResult scanResult, String psk) {
            int security = getSecurity(scanResult);
            mSsid = scanResult.SSID;
            mBssid = scanResult.BSSID;
            mPsk = psk;
            mSecurity = security;
            mHiddenSsid = false;
        }

        public ApInfo(@NonNull String ssid, String bssid, String psk, int security) {
            mSsid = ssid;
            mBssid = bssid;
            mPsk = psk;
            mSecurity = security;
            mHiddenSsid = false;
        }

        public ApInfo(Parcel parcel) {
            readFromParcel(parcel);
        }

        /**
         * PSK is tested first, so a capabilities string naming both PSK and EAP maps to
         * SECURITY_PSK. This never returns SECURITY_PSK2 or SECURITY_UNKNOWN, and anything without
         * the three tags is SECURITY_NONE.
         */
        public static int getSecurity(ScanResult result) {
            if (result.capabilities.contains("PSK")) {
                return SECURITY_PSK;
            } else if (result.capabilities.contains("WEP")) {
                return SECURITY_WEP;
            } else if (result.capabilities.contains("EAP")) {
                return SECURITY_EAP;
            } else {
                return SECURITY_NONE;
            }
        }

        public String getBssid() {
            return mBssid;
        }

        public boolean getHiddenSsid() {
            return mHiddenSsid;
        }

        public String getPsk() {
            return mPsk;
        }

        public String getSsid() {
            return mSsid;
        }

        public void setHiddenSsid(boolean value) {
            mHiddenSsid = value;
        }

        public void setPsk(String value) {
            mPsk = value;
        }

        public int getSecurity() {
            return mSecurity;
        }

        /**
         * Must read in the order writeToParcel writes. A null string is written as "", so an empty
         * SSID or PSK also comes back as null.
         */
        private void readFromParcel(Parcel in) {
            mSsid = in.readString();
            mSsid = mSsid.equals("") ? null : mSsid;
            mPsk = in.readString();
            mPsk = mPsk.equals("") ? null : mPsk;
            mSecurity = in.readInt();
        }

        @Override
        public String toString() {
            return mSsid;
        }

        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mSsid == null ? "" : mSsid);
            dest.writeString(mPsk == null ? "" : mPsk);
            dest.writeInt(mSecurity);
        }

        public static final Parcelable.Creator<ApInfo> CREATOR
                = new Parcelable.Creator<ApInfo>() {
            public ApInfo createFromParcel(Parcel in) {
                return new ApInfo(in);
            }
            public ApInfo[] newArray(int size) {
                return new ApInfo[size];
            }
        };
    }

    public enum Service {
        UNKNOWN(-1),
        THINGS(0);

        private int mValue;
        Service(int value) {mValue = value;}
        public int getValue() {return mValue;}
    }

    public enum ScanNetworkType {
        BT(0),
        BLE(1),
        WIFI(2),
        P2P(3),
        UPNP(4);

        private int mValue;
        ScanNetworkType(int value) {mValue = value;}
        public int getValue() {return mValue;}
    }

    public enum OnOffStatus {
        UNKNOWN(-1),
        OFF(0),
        TURNING_ON(1),
        ON(2),
        TURNING_OFF(3);

        private int mValue;
        OnOffStatus(int value) {mValue = value;}
        public int getValue() {return mValue;}
    }

    public interface IResult {
        void onResult(boolean result, int errCode, Object object);
    }
}
