/*
 * Holds a point of interest: its position, numeric id, name, type, address, description and
 * occurrence text, and carries them through Parcel. writeToParcel writes the position's latitude
 * and longitude first, then the id and the five strings. CREATOR reads them back in that same
 * order. The string fields start as empty strings, and getOutputText returns the name for display.
 */
package com.elnorex.type;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * POJO for Point of interest
 *
 *
 */
public class POI implements Parcelable {
    public LatLng pos;
    public int pid;
    public String Poiname = "", pType = "", Address = "", Description = "", occurrence = "";

    public POI() {
    }

    /**
     * Type, address, description and occurrence keep their empty-string defaults here.
     */
    public POI(LatLng pos, int pid, String poiName) {
        this.pos = pos;
        this.pid = pid;
        Poiname = poiName;
    }

    public String getOutputText() {
        return Poiname;
    }

    // -----------------------------------------------------------------------------
    // Parcelable implementation
    // -----------------------------------------------------------------------------
    public static final Parcelable.Creator<POI> CREATOR = new Parcelable.Creator<POI>() {
        public POI createFromParcel(Parcel in) {
            POI poi = new POI();
            // Arguments are evaluated left to right, so latitude is read before longitude, as they
            // are written in writeToParcel.
            poi.pos = new LatLng(in.readDouble(), in.readDouble());
            poi.pid = in.readInt();
            poi.Poiname = in.readString();
            poi.pType = in.readString();
            poi.Address = in.readString();
            poi.Description = in.readString();
            poi.occurrence = in.readString();
            return poi;
        }

        public POI[] newArray(int size) {
            return new POI[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // pos must be set before writing, because the no-argument constructor leaves it null.
        out.writeDouble(pos.latitude);
        out.writeDouble(pos.longitude);
        out.writeInt(pid);
        out.writeString(Poiname);
        out.writeString(pType);
        out.writeString(Address);
        out.writeString(Description);
        out.writeString(occurrence);
    }
}
