package com.misalor.nuts.home;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A home wallpaper as the home screens pass it on: id, thumbnail and image URLs, gradient colours.
 */
public class HomeBackgroundData implements Parcelable {
    public final String bgId;
    public final String bgThumbUrl;
    public final String bgUrl;
    public final String startColor;
    public final String endColor;

    public HomeBackgroundData(String bgId, String bgThumbUrl, String bgUrl, String startColor, String endColor) {
        this.bgId = bgId;
        this.bgThumbUrl = bgThumbUrl;
        this.bgUrl = bgUrl;
        this.startColor = startColor;
        this.endColor = endColor;
    }

    /**
     * Reads the five strings in the order writeToParcel writes them; changing one order without
     * the other swaps the fields.
     */
    protected HomeBackgroundData(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null fields survive: writeString and readString carry null through.
        dest.writeString(bgId);
        dest.writeString(bgThumbUrl);
        dest.writeString(bgUrl);
        dest.writeString(startColor);
        dest.writeString(endColor);
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no contents flag is set.
        return 0;
    }

    public static final Creator<HomeBackgroundData> CREATOR = new Creator<HomeBackgroundData>() {
        @Override
        public HomeBackgroundData createFromParcel(Parcel in) {
            return new HomeBackgroundData(in);
        }

        @Override
        public HomeBackgroundData[] newArray(int size) {
            return new HomeBackgroundData[size];
        }
    };
}
