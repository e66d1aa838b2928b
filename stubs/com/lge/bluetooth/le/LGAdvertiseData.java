/*
 * Stand-in for LG's advertise data (com.lge.bluetooth.le, part of LG's device framework, which no registry
 * serves). It builds the platform's AdvertiseData; the device address flag is kept but the platform
 * advertiser cannot send it.
 */
package com.lge.bluetooth.le;

import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

public class LGAdvertiseData {
    final AdvertiseData mData;
    final boolean mIncludeDeviceAddress;

    private LGAdvertiseData(AdvertiseData data, boolean includeDeviceAddress) {
        mData = data;
        mIncludeDeviceAddress = includeDeviceAddress;
    }

    public static final class Builder {
        private final AdvertiseData.Builder mBuilder = new AdvertiseData.Builder();
        private boolean mIncludeDeviceAddress = false;

        public Builder addManufacturerData(int manufacturerId, byte[] manufacturerSpecificData) {
            mBuilder.addManufacturerData(manufacturerId, manufacturerSpecificData);
            return this;
        }

        public Builder addServiceUuid(ParcelUuid serviceUuid) {
            mBuilder.addServiceUuid(serviceUuid);
            return this;
        }

        public Builder setIncludeDeviceAddress(boolean includeDeviceAddress) {
            mIncludeDeviceAddress = includeDeviceAddress;
            return this;
        }

        public Builder setIncludeDeviceName(boolean includeDeviceName) {
            mBuilder.setIncludeDeviceName(includeDeviceName);
            return this;
        }

        public LGAdvertiseData build() {
            return new LGAdvertiseData(mBuilder.build(), mIncludeDeviceAddress);
        }
    }
}
