package com.elnorex.type;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.elnorex.utility.DistanceFormatter;

/**
 * POJO for a route waypoint: a turn, or a point with its own dialogue
 *
 *
 */
public class Waypoint implements Parcelable {
    /**
     * dist is the distance along the route in metres; trackIndex is the track point the waypoint
     * sits on.
     */
    public double dist;
    public LatLng pos;
    public String type;
    public int trackIndex;
    public POI poi;
    /**
     * Turn stays null for a waypoint that is not a turn. The other texts start as empty strings.
     */
    public String Turn = null, Street1 = "", Street2 = "", Dialogue = "";
    public boolean isContinue = false;
    public double heading, angle;

    public Waypoint(double dist, LatLng pos, String type, int trackIndex, POI poi) {
        this.dist = dist;
        this.pos = pos;
        this.type = type;
        this.trackIndex = trackIndex;
        this.poi = poi;
    }

    /**
     * A turn reads as its type and turn, e.g. "Turn left"; any other waypoint as its dialogue and
     * the name of its POI. withDistance adds where the waypoint is along the route, e.g. " at 3.2
     * km".
     */
    public String getOutputText(boolean withDistance) {
        String text;
        if (Turn != null) {
            text = type + " " + Turn;
        } else {
            text = Dialogue + ((poi != null) ? " " + poi.Poiname : "");
        }
        if (withDistance) {
            text += " at " + DistanceFormatter.formatDistanceSmallWithUnits(dist);
        }
        return text;
    }

    // -----------------------------------------------------------------------------
    // Parcelable implementation
    // -----------------------------------------------------------------------------
    public static final Parcelable.Creator<Waypoint> CREATOR = new Parcelable.Creator<Waypoint>() {
        public Waypoint createFromParcel(Parcel in) {
            // The read order mirrors writeToParcel: the constructor's fields, then the rest.
            Waypoint w = new Waypoint(in.readDouble(), new LatLng(in.readDouble(), in.readDouble()), in.readString(), in.readInt(), (POI) in.readParcelable(POI.class.getClassLoader()));
            w.Turn = in.readString();
            w.Street1 = in.readString();
            w.Street2 = in.readString();
            w.Dialogue = in.readString();
            w.isContinue = (in.readByte() != 0);
            w.heading = in.readDouble();
            w.angle = in.readDouble();
            return w;
        }

        public Waypoint[] newArray(int size) {
            return new Waypoint[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // pos must be set before parcelling, because its coordinates are read here. poi may be
        // null.
        out.writeDouble(dist);
        out.writeDouble(pos.latitude);
        out.writeDouble(pos.longitude);
        out.writeString(type);
        out.writeInt(trackIndex);
        out.writeParcelable(poi, flags);
        out.writeString(Turn);
        out.writeString(Street1);
        out.writeString(Street2);
        out.writeString(Dialogue);
        out.writeByte((byte) (isContinue ? 1 : 0));
        out.writeDouble(heading);
        out.writeDouble(angle);
    }
}
