/*
 * Holds a group's display details (name, description, image and icon links, address, website,
 * phone, official status, public and followed flags) and an optional start location, and carries
 * them between Android components through Parcel. The constructors set fields directly, and the
 * one taking lat and lng leaves start null when both are null. writeToParcel and CREATOR follow
 * one fixed order, and start travels behind a presence byte, so a group without a location comes
 * back with start null. Two groups count as equal when their names match.
 */
package com.elnorex.type;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * POJO for group object
 * 
 */
public class Group implements Parcelable {
    public String name, description, imageURL, iconURL, address, website, phoneNumber;
    public int officialStatus;
    /**
     * No constructor takes isFollowed, so it stays false unless assigned directly or read back
     * from a parcel.
     */
    public boolean isPublic = false, isFollowed = false;
    /**
     * start is null when the group has no location, and writeToParcel checks for that null before
     * writing any coordinates.
     */
    public LatLng start;
    /**
     * None of the constructors here set lat or lng; the coordinates they receive go into start
     * instead.
     */
    public Double lat, lng;

    public Group() {
    }

    public Group(String name, String description, String imageURL, String iconURL, String address, String website, String phoneNumber, int officialStatus, boolean isPublic) {
        this.name = name;
        this.description = description;
        this.imageURL = imageURL;
        this.iconURL = iconURL;
        this.address = address;
        this.website = website;
        this.phoneNumber = phoneNumber;
        this.officialStatus = officialStatus;
        this.isPublic = isPublic;
    }

    public Group(String name, String description, String imageURL, String iconURL, String address, String website, String phoneNumber, int officialStatus, boolean isPublic, Double lat, Double lng) {
        this(name, description, imageURL, iconURL, address, website, phoneNumber, officialStatus, isPublic);
        // With both coordinates null, start stays null, which writeToParcel encodes as a 0
        // presence byte followed by no doubles.
        if (lat == null && lng == null)
            return;
        this.start = new LatLng(lat, lng);
    }

    // -----------------------------------------------------------------------------
    // Parcelable implementation
    // -----------------------------------------------------------------------------
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match CREATOR read for read: seven strings, officialStatus, two flag
     * bytes, a byte that tells whether a start follows, then its latitude and longitude.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(description);
        out.writeString(imageURL);
        out.writeString(iconURL);
        out.writeString(address);
        out.writeString(website);
        out.writeString(phoneNumber);
        out.writeInt(officialStatus);
        out.writeByte((byte) (isPublic ? 1 : 0));
        out.writeByte((byte) (isFollowed ? 1 : 0));
        // This presence byte is 1 when two doubles follow and 0 when none do. CREATOR reads it
        // before deciding whether to read coordinates.
        out.writeByte((byte) (this.start == null ? 0 : 1));
        if (this.start == null)
            return;
        out.writeDouble(this.start.latitude);
        out.writeDouble(this.start.longitude);
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            Group group = new Group();
            group.name = in.readString();
            group.description = in.readString();
            group.imageURL = in.readString();
            group.iconURL = in.readString();
            group.address = in.readString();
            group.website = in.readString();
            group.phoneNumber = in.readString();
            group.officialStatus = in.readInt();
            group.isPublic = (in.readByte() != 0);
            group.isFollowed = (in.readByte() != 0);
            // Java evaluates arguments left to right, so the first double read becomes the
            // latitude, matching the write order.
            if (in.readByte() != 0)
                group.start = new LatLng(in.readDouble(), in.readDouble());
            return group;
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public boolean equals(Object object) {
        if (!(object instanceof Group))
            return false;
        Group group = (Group) object;
        // Equality rests on name alone: two groups with the same name but different descriptions
        // compare equal.
        if (group.name.equals(name))
            return true;
        return false;
    }

}
