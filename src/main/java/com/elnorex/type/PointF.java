package com.elnorex.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * POJO for a flat point, such as a track point projected to world pixels
 *
 *
 */
public class PointF implements Parcelable {
    public double x, y;

    public PointF(double x, double y) {
        this.x = x;
        this.y = y;
    }

    // -----------------------------------------------------------------------------
    // Parcelable implementation
    // -----------------------------------------------------------------------------
    public static final Parcelable.Creator<PointF> CREATOR = new Parcelable.Creator<PointF>() {
        public PointF createFromParcel(Parcel in) {
            // The read order mirrors writeToParcel: x, then y.
            return new PointF(in.readDouble(), in.readDouble());
        }

        public PointF[] newArray(int size) {
            return new PointF[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(x);
        out.writeDouble(y);
    }
}
