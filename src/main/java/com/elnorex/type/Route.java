/*
 * Describes a route, with its id, name, distance, location, start point, description, data-file
 * URL, update time, cost, official status, groups and creator. It also holds optional loaded
 * geometry (coords, points, POIs and waypoints) and carries the route through Parcel. The
 * constructors chain into the eight-argument one, and the Parse-object constructor pulls each
 * field out of a stored record. writeToParcel and CREATOR share one fixed order. isUser,
 * isDownloading, officialStatus, polyline and active are not written, so they return to their
 * defaults after unparceling. Two routes are equal when their ids match.
 */
package com.elnorex.type;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.parse.ParseObject;
import com.elnorex.utility.Utility;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * POJO for Parse Route object
 * 
 * 
 */
public class Route implements Parcelable {
    public String id, name, description, location = "", url, lastUpdated = "", creator, cost = "";
    public Double distance;
    /**
     * These are boxed Booleans that default to false; of the three, only isDownloaded is carried
     * through the parcel.
     */
    public Boolean isUser = false, isDownloaded = false, isDownloading = false;
    public int officialStatus = 0;
    public LatLng start;
    /**
     * groups starts as an empty array rather than null, and the JSONArray constructors keep that
     * empty array when they are given null.
     */
    public String[] groups = {};
    public Polyline polyline = null;
    /**
     * These lists stay null until loaded. writeList and readArrayList carry a null list back as
     * null and a filled list item by item.
     */
    public ArrayList<LatLng> coords = null;
    public ArrayList<PointF> points = null;
    public ArrayList<POI> pois = null;
    public ArrayList<Waypoint> waypoints = null;
    public boolean active = true;

    public Route() {
    }

    public Route(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Route(String id, String name, Double distance, String location, String description, LatLng start, String url, String lastUpdated) {
        this.id = id;
        this.name = name;
        this.distance = distance;
        this.location = location;
        this.start = start;
        this.description = description;
        this.url = url;
        this.lastUpdated = lastUpdated;
    }

    public Route(String id, String name, Double distance, String location, String description, Double lat, Double lng, String url, Boolean isUser, String lastUpdated) {
        // lat and lng are unboxed into a new LatLng here, so both must be non-null.
        this(id, name, distance, location, description, new LatLng(lat, lng), url, lastUpdated);
        this.isUser = isUser;
    }

    public Route(String id, String name, Double distance, String location, LatLng start, String description, String url, String lastUpdated, int officialStatus, String cost, String[] groups) {
        this(id, name, distance, location, description, start, url, lastUpdated);
        this.officialStatus = officialStatus;
        this.cost = cost;
        this.groups = groups;
    }

    /**
     * This matches the String[] overload except that groups arrive as a JSONArray and are
     * converted with Utility.getStringArray.
     */
    public Route(String id, String name, Double distance, String location, LatLng start, String description, String url, String lastUpdated, int officialStatus, String cost, JSONArray groups) {
        this(id, name, distance, location, description, start, url, lastUpdated);
        this.officialStatus = officialStatus;
        this.cost = cost;
        if (groups != null)
            this.groups = Utility.getStringArray(groups);
    }

    public Route(String id, String name, Double distance, String location, LatLng start, String description, String url, String lastUpdated, int officialStatus, String cost, JSONArray groups, String creator) {
        this(id, name, distance, location, description, start, url, lastUpdated);
        this.officialStatus = officialStatus;
        this.cost = cost;
        if (groups != null)
            this.groups = Utility.getStringArray(groups);
        this.creator = creator;
    }

    public Route(ParseObject po) {
        // This reads the keys name, distance, location, start (a geo point split into a LatLng),
        // the jsonFile file's URL, the update time as text, officialStatus, cost, group and
        // creator. Because start, jsonFile and the update time are dereferenced, the object must
        // have them.
        this(po.getObjectId(), po.getString("name"), po.getDouble("distance"), po.getString("location"), new LatLng(po.getParseGeoPoint("start").getLatitude(), po.getParseGeoPoint("start").getLongitude()), po.getString("description"), po.getParseFile("jsonFile").getUrl(), po.getUpdatedAt().toString(), po.getInt("officialStatus"), po.getString("cost"), po.getJSONArray("group"), po.getString("creator"));
    }

    // -----------------------------------------------------------------------------
    // Parcelable implementation
    // -----------------------------------------------------------------------------
    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {
        public Route createFromParcel(Parcel in) {
            Route r = new Route();
            r.id = in.readString();
            r.name = in.readString();
            // readDouble returns a primitive that is autoboxed into the Double field.
            r.distance = in.readDouble();
            r.description = in.readString();
            r.location = in.readString();
            r.lastUpdated = in.readString();
            r.start = new LatLng(in.readDouble(), in.readDouble());
            r.url = in.readString();
            r.isDownloaded = (in.readByte() != 0);
            r.cost = in.readString();
            r.groups = in.createStringArray();
            r.creator = in.readString();
            // The class loader lets the parcel rebuild the parcelable items stored in each list.
            r.coords = in.readArrayList(LatLng.class.getClassLoader());
            r.points = in.readArrayList(PointF.class.getClassLoader());
            r.pois = in.readArrayList(POI.class.getClassLoader());
            r.waypoints = in.readArrayList(Waypoint.class.getClassLoader());
            return r;
        }

        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        // distance is unboxed here and start is dereferenced below, so both must be set before a
        // route is parceled.
        out.writeDouble(distance);
        out.writeString(description);
        out.writeString(location);
        out.writeString(lastUpdated);
        out.writeDouble(start.latitude);
        out.writeDouble(start.longitude);
        out.writeString(url);
        out.writeByte((byte) (isDownloaded ? 1 : 0));
        out.writeString(cost);
        // writeStringArray pairs with createStringArray in CREATOR; the array length is written
        // first, so any number of groups round-trips.
        out.writeStringArray(groups);
        out.writeString(creator);
        out.writeList(coords);
        out.writeList(points);
        out.writeList(pois);
        out.writeList(waypoints);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Route))
            return false;
        // Equality rests on id alone, so copies of a route with different loaded geometry still
        // compare equal.
        if (((Route) o).id.equals(this.id))
            return true;
        return false;
    }

}
