/*
 * Records one run: its timestamp id, creation time, the route followed or a free-run label,
 * distance, elevation, timing, calories, and passed waypoints. It also keeps recorded coordinates
 * with per-point elevation and time, plus the names and ids of its stored data. A run is built
 * fresh when started, rebuilt from a database row through the Cursor constructor, or restored from
 * a Parcel, and writeToParcel and CREATOR share one fixed order. startTime and timePaused are
 * measured against SystemClock.elapsedRealtime, so they hold milliseconds on that clock, and total
 * time, pace and formatted figures are derived from them on demand. Runs are equal when their ids
 * match.
 */
package com.elnorex.type;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.elnorex.R;
import com.elnorex.ElnoRexApplication;
import com.elnorex.utility.DistanceFormatter;
import com.elnorex.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * POJO for run object
 * 
 */
public class Run implements Parcelable {

    // -----------------------------------------------------------------------------
    // Initialization
    // -----------------------------------------------------------------------------
    public String id, createdAt, routeID = "", routeName = ""; // ID is the
    // timestamp
    // ID for the
    // run
    public double dist = 0.0, elevation = 0.0, startTime = 0.0, endTime = 0.0, timePaused = 0.0, timeInMilliseconds, timePausedStart;
    /**
     * routePointsSize is set only by the cursor constructor here. While it is 0,
     * getWaypointsHitPercentage returns -1.
     */
    public int calories = 0, routePointsSize;
    /**
     * This holds each passed waypoint index followed by a comma; for example, it reads "0,2,5,"
     * after passing waypoints 0, 2 and 5.
     */
    public String pointsCompleted = "";
    /**
     * This stays null until a data file name is supplied by the field-by-field constructor or a
     * parcel.
     */
    public String jsonFileName = null;
    public String parseId = ""; // Holds the ID for the parse data
    /**
     * On a fresh run these lists start empty rather than null, so writeToParcel always has lists
     * to write.
     */
    public ArrayList<LatLng> coords = new ArrayList<LatLng>();
    public ArrayList<Double> elevations = new ArrayList<Double>();
	public ArrayList<Double> timeAtLocation = new ArrayList<Double>();
    /**
     * route stays null for a free run and is filled only by setRoute or a parcel.
     */
    public Route route = null;

    public Run() {
        Date date = new Date();
        // Both values come from the same Date: id is that instant as digits to the second, and
        // createdAt is the same instant in readable form.
        id = (new SimpleDateFormat("yyyyMMddHHmmss")).format(date);
        createdAt = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date);
    }

    /**
     * This leaves routePointsSize at 0 and route null; only the Cursor constructor also sets
     * routePointsSize.
     */
    public Run(String id, String createdAt, String routeID, String routeName, double dist, double elevation, double startTime, double endTime, double timePaused, int calories, String pointsCompleted, String jsonFileName, String parseId) {
        this.id = id;
        this.createdAt = createdAt;
        this.routeID = routeID;
        this.routeName = routeName;
        this.dist = dist;
        this.elevation = elevation;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timePaused = timePaused;
        this.calories = calories;
        this.pointsCompleted = pointsCompleted;
        this.jsonFileName = jsonFileName;
        this.parseId = parseId;
    }

    public Run(double startTime, double timePaused, double timeInMilliseconds, double timePausedStart) {
        // this() first stamps id and createdAt from the current time, and then the timing fields
        // are applied.
        this();
        this.startTime = startTime;
        this.timePaused = timePaused;
        this.timeInMilliseconds = timeInMilliseconds;
        this.timePausedStart = timePausedStart;
    }

    public Run(Route route, double startTime, double timePaused, double timeInMilliseconds, double timePausedStart) {
        this(startTime, timePaused, timeInMilliseconds, timePausedStart);
        // setRoute runs even when route is null, so a run without a route is labelled as a free
        // run.
        setRoute(route);
    }

    public Run(Cursor cursor) {
        // Columns are read by fixed index: 0 id, 1 createdAt, 2 routeID, 3 routeName, 4–8 dist,
        // elevation, startTime, endTime, timePaused, 9 calories, 10 pointsCompleted, 11
        // jsonFileName, 12 parseId, 13 routePointsSize.
        this(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getDouble(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getDouble(7), cursor.getDouble(8), cursor.getInt(9), cursor.getString(10), cursor.getString(11), cursor.getString(12));
        routePointsSize = cursor.getInt(13);
    }

    public void setRoute(Route route) {
        if (route != null) {
            this.route = route; // Sets the info for the route taken
            this.routeID = route.id;
            this.routeName = route.name;
        } else {
            // For a free run, route stays null and routeID keeps its previous value, which is an
            // empty string by default.
            this.routeName = ElnoRexApplication.getAppResources().getString(R.string.freeRun);
        }
    }

    // -----------------------------------------------------------------------------
    // Getter methods
    // -----------------------------------------------------------------------------
    public double getDistance() {
        return dist;
    }

    public double getTotalTime() {
        // For example, startTime 1000, endTime 61000 and timePaused 5000 give 55000.
        return endTime - startTime - timePaused;
    }

    public double getCurrentTime() {
        // This reads the live clock instead of endTime, so it gives the elapsed time while the run
        // is still in progress.
        return SystemClock.elapsedRealtime() - startTime - timePaused;
    }

    public String getTime() {
        return Utility.getTime(this.getTotalTime());
    }

    public String getFormattedDistance() {
        return DistanceFormatter.formatDistance(this.dist);
    }

    public String getFinalElevation() {
        return DistanceFormatter.formatElevation(this.elevation);
    }

    public String getFinalCalories() {
        return this.calories + " cal";
    }

    public String getPaceSimple() {
        return Utility.getPaceSimple(this.getTotalTime(), this.getDistance());
    }

    public String getPace() {
        return Utility.getPace(this.getTotalTime(), this.getDistance());
    }

    public void addPassedWaypointIndex(int index) {
        // Each call appends the index and a comma: "" becomes "3," and then "3,7,".
        pointsCompleted = pointsCompleted + index + ",";
    }

    public double getWaypointsHitPercentage() {
        if (routePointsSize < 1) return -1;
        // Each passed waypoint adds one comma to pointsCompleted
        return Math.round(((double) pointsCompleted.replaceAll("[^,]", "").length() / routePointsSize) * 100);
    }

    // -----------------------------------------------------------------------------
    // Parcelable implementation
    // -----------------------------------------------------------------------------
    public static final Parcelable.Creator<Run> CREATOR = new Parcelable.Creator<Run>() {
        public Run createFromParcel(Parcel in) {
            // new Run() stamps id and createdAt from the current time; the next two reads
            // overwrite them.
            Run run = new Run();
            run.id = in.readString();
            run.createdAt = in.readString();
            run.routeID = in.readString();
            run.routeName = in.readString();
            run.dist = in.readDouble();
            run.elevation = in.readDouble();
            run.startTime = in.readDouble();
            run.endTime = in.readDouble();
            run.timePaused = in.readDouble();
            run.calories = in.readInt();
            run.pointsCompleted = in.readString();
            run.jsonFileName = in.readString();
            run.coords = in.readArrayList(LatLng.class.getClassLoader());
            run.elevations = in.readArrayList(Double.class.getClassLoader());
            run.timeAtLocation = in.readArrayList(Double.class.getClassLoader());
            run.timeInMilliseconds = in.readDouble();
            run.timePausedStart = in.readDouble();
            run.routePointsSize = in.readInt();
            // The route is nested with its own writeToParcel and CREATOR; a null route written by
            // writeParcelable is read back as null.
            run.route = in.readParcelable(Route.class.getClassLoader());
            run.parseId = in.readString();
            return run;
        }

        public Run[] newArray(int size) {
            return new Run[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The order must match CREATOR read for read. parseId comes last here, even though it is a
     * middle parameter of the field-by-field constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(createdAt);
        out.writeString(routeID);
        out.writeString(routeName);
        out.writeDouble(dist);
        out.writeDouble(elevation);
        out.writeDouble(startTime);
        out.writeDouble(endTime);
        out.writeDouble(timePaused);
        out.writeInt(calories);
        out.writeString(pointsCompleted);
        out.writeString(jsonFileName);
        out.writeList(coords);
        out.writeList(elevations);
		out.writeList(timeAtLocation);
        out.writeDouble(timeInMilliseconds);
        out.writeDouble(timePausedStart);
        out.writeInt(routePointsSize);
        // Route.writeToParcel runs here on a non-null route, so that route's distance and start
        // must be set.
        out.writeParcelable(route, flags);
        out.writeString(parseId);
    }

    public boolean equals(Object object) {
        if (!(object instanceof Run))
            return false;
        Run run = (Run) object;
        // Equality rests on id alone, and the id has one-second resolution, so two runs created in
        // the same second compare equal.
        if (run.id.equals(this.id))
            return true;
        return false;
    }

}
