/*
 * Holds a race's name, id, city, country and a custom title and text, and carries them through
 * Parcel as six strings. CREATOR passes the six strings read from the parcel straight into the
 * constructor. Because of that, the constructor's parameter order and the write order in
 * writeToParcel must stay the same.
 */
package com.elnorex.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * POJO for race object
 * 
 */
public final class Race implements Parcelable {
    public String raceName, raceId, city, country;
    /**
     * The empty defaults are always overwritten by the single constructor, which stores whatever
     * it is given, including null.
     */
    public String customTitle = "", customText = "";

    public Race(String raceName, String raceId, String city, String country, String customTitle, String customText) {
        this.raceName = raceName;
        this.raceId = raceId;
        this.city = city;
        this.country = country;
        this.customTitle = customTitle;
        this.customText = customText;
    }

    // -----------------------------------------------------------------------------
    // Parcelable implementation
    // -----------------------------------------------------------------------------
    public static final Parcelable.Creator<Race> CREATOR = new Parcelable.Creator<Race>() {
        public Race createFromParcel(Parcel in) {
            return new Race(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        public Race[] newArray(int size) {
            return new Race[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(raceName);
        out.writeString(raceId);
        out.writeString(city);
        out.writeString(country);
        // Same order as the constructor arguments read in CREATOR
        out.writeString(customTitle);
        out.writeString(customText);
    }
}
