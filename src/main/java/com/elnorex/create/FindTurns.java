package com.elnorex.create;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.elnorex.type.PointF;
import com.elnorex.utility.MyMath;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Finds the turns of a simplified route path and writes them as the route file's waypoints: the
 * start, one waypoint for each turn, then the end.
 */
public class FindTurns {

	/**
	 * The path bends at every point. Bends that lie within minTurnDistance metres of the first
	 * one of a group add up to one turn, so a corner cut into several short pieces counts once and
	 * a short jog that comes back to the same direction is no turn. A group is a turn when its
	 * total change of direction is at least turnAngle degrees; the turn sits at its sharpest bend.
	 *
	 * @param turnAngle the least change of direction, in degrees, that counts as a turn
	 * @param minTurnDistance the length, in metres, of path whose bends make one turn
	 * @param points the path as flat points
	 * @param latLngs the same path as coordinates
	 * @param distances the distance in metres along the path at each point
	 * @return the waypoints, as records of the route file
	 */
	public LinkedList<LinkedHashMap<String, Object>> findTurns(double turnAngle, double minTurnDistance, PointF[] points,
			LatLng[] latLngs, Double[] distances, GoogleMap map) {
		LinkedList<LinkedHashMap<String, Object>> waypoints = new LinkedList<LinkedHashMap<String, Object>>();
		int last = latLngs.length - 1;

		waypoints.add(waypoint(latLngs, distances, 0, "Start"));

		int i = 1;
		while (i < last) {
			// A point that repeats the one before it has no way in, so it is no bend (a created
			// route repeats each anchor where its next walking segment starts).
			if (distances[i] - distances[i - 1] == 0) {
				i++;
				continue;
			}
			// The group runs from bend i to bend j.
			int j = i;
			while (j + 1 < last && distances[j + 1] - distances[i] < minTurnDistance) {
				j++;
			}
			double angle = angleBetween(MyMath.getBearing(latLngs[i - 1], latLngs[i]), MyMath.getBearing(latLngs[j], latLngs[j + 1]));

			if (Math.abs(angle) >= turnAngle) {
				int corner = i;
				for (int k = i + 1; k <= j; k++) {
					if (distances[k] - distances[k - 1] > 0 && Math.abs(bend(latLngs, k)) > Math.abs(bend(latLngs, corner))) {
						corner = k;
					}
				}
				String turn = turnName(angle);
				LinkedHashMap<String, Object> w = waypoint(latLngs, distances, corner, "Turn");
				w.put("Turn", turn);
				w.put("Dialogue", "Turn " + turn);
				// The heading is the direction of travel into the turn on the flat map, in degrees
				// clockwise from east.
				w.put("heading", Math.toDegrees(Math.atan2(points[corner].y - points[corner - 1].y, points[corner].x - points[corner - 1].x)));
				w.put("angle", angle);
				waypoints.add(w);
			}
			i = j + 1;
		}

		if (last > 0) {
			LinkedHashMap<String, Object> end = waypoint(latLngs, distances, last, "End");
			end.put("Dialogue", "End of route");
			waypoints.add(end);
		}
		return waypoints;
	}

	private LinkedHashMap<String, Object> waypoint(LatLng[] latLngs, Double[] distances, int index, String type) {
		LinkedHashMap<String, Object> w = new LinkedHashMap<String, Object>();
		w.put("wLat", latLngs[index].latitude);
		w.put("wLon", latLngs[index].longitude);
		w.put("dist", distances[index]);
		w.put("type", type);
		w.put("trackIndex", index);
		return w;
	}

	// The change of direction at point k, in degrees.
	private double bend(LatLng[] latLngs, int k) {
		return angleBetween(MyMath.getBearing(latLngs[k - 1], latLngs[k]), MyMath.getBearing(latLngs[k], latLngs[k + 1]));
	}

	// From -180 to 180 degrees; positive turns clockwise, to the right.
	private double angleBetween(double bearingIn, double bearingOut) {
		double angle = (bearingOut - bearingIn) % 360;
		if (angle > 180) angle -= 360;
		if (angle <= -180) angle += 360;
		return angle;
	}

	// The names the run map knows: slight, plain and sharp turns, and turning around.
	private String turnName(double angle) {
		String side = angle > 0 ? "right" : "left";
		double size = Math.abs(angle);
		if (size >= 160) return "around";
		if (size >= 120) return "sharp " + side;
		if (size < 60) return "slight " + side;
		return side;
	}
}
