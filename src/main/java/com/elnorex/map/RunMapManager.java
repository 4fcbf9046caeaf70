/*
 * Places markers for a route's waypoints and for the runner on the run map. addRouteMarkers
 * returns the start marker, then one marker per middle waypoint, then the end marker. Titles it
 * builds for turns begin with the waypoint type and turn, and changeRouteMarkerIconToPassed reads
 * them back by prefix to swap in the passed icon. The runner marker is made once by
 * addRunnerMarker and then moved by updateRunnerLocation.
 */
package com.elnorex.map;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elnorex.R;
import com.elnorex.RGPreferences;
import com.elnorex.ElnoRexApplication;
import com.elnorex.type.Route;

import java.util.ArrayList;

/**
 * Draws route waypoints and the runner's location on the run map.
 */
public class RunMapManager extends MapManager {

	public RunMapManager(MapFragment frag, MapCallback Map) {
		super(frag, Map);

	}

	/**
	 * These descriptors load once per manager instance, after the superclass constructor has run.
	 */
	private final BitmapDescriptor marker_route_start = BitmapDescriptorFactory
			.fromResource(R.drawable.marker_route_start);
	private final BitmapDescriptor marker_route_end = BitmapDescriptorFactory
			.fromResource(R.drawable.marker_route_end);
	private final BitmapDescriptor marker_route_turn = BitmapDescriptorFactory
			.fromResource(R.drawable.marker_route_turn);
	private final BitmapDescriptor marker_route_turned = BitmapDescriptorFactory
			.fromResource(R.drawable.marker_route_turned);

	private final BitmapDescriptor marker_route_turn_straight = BitmapDescriptorFactory
			.fromResource(R.drawable.dot_turn_straight);
	private final BitmapDescriptor marker_route_turned_straight = BitmapDescriptorFactory
			.fromResource(R.drawable.dot_turned_straight);
	private final BitmapDescriptor marker_route_turn_right = BitmapDescriptorFactory
			.fromResource(R.drawable.dot_turn_right);
	private final BitmapDescriptor marker_route_turned_right = BitmapDescriptorFactory
			.fromResource(R.drawable.dot_turned_right);
	private final BitmapDescriptor marker_route_turn_left = BitmapDescriptorFactory
			.fromResource(R.drawable.dot_turn_left);
	private final BitmapDescriptor marker_route_turned_left = BitmapDescriptorFactory
			.fromResource(R.drawable.dot_turned_left);
	private final BitmapDescriptor marker_route_turnaround = BitmapDescriptorFactory
			.fromResource(R.drawable.dot_turnaround);
	private final BitmapDescriptor marker_route_turnedaround = BitmapDescriptorFactory
			.fromResource(R.drawable.dot_turnedaround);
	private final BitmapDescriptor marker_route_custom = BitmapDescriptorFactory
			.fromResource(R.drawable.dot_msg);
	private final BitmapDescriptor marker_route_poi = BitmapDescriptorFactory
			.fromResource(R.drawable.dot_poi);

	/**
	 * Middle waypoints below cmdIndex skip the icon, title and heading work and reuse the starting
	 * values. For example, cmdIndex 3 gives waypoints 1 and 2 the turned icon, an empty title and
	 * heading 0.
	 */
	public ArrayList<Marker> addRouteMarkers(Route route, int cmdIndex) {

		ArrayList<Marker> m = new ArrayList<Marker>();
		if (route != null && route.waypoints != null
				&& route.waypoints.size() > 0) {

			// The end marker is created first but appended last, so the list runs start, middle,
			// end. A single waypoint gives start and end markers at the same spot and no middle
			// ones.
			Marker markerend = getMap()
					.addMarker(new MarkerOptions()
							.position(
									route.waypoints.get(
											route.waypoints.size() - 1).pos)
							.title(ElnoRexApplication.getAppResources()
									.getString(R.string.waypoint)
									+ " "
									+ route.waypoints.size()
									+ " - "
									+ (int) route.waypoints
											.get(route.waypoints.size() - 1).dist
									+ "m").icon(marker_route_end));
			m.add(getMap().addMarker(new MarkerOptions()
					.position(route.waypoints.get(0).pos)
					.title(ElnoRexApplication.getAppResources().getString(
							R.string.waypoint)
							+ " 1 - "
							+ (int) route.waypoints.get(0).dist + "m")
					.icon(marker_route_start)));

			BitmapDescriptor icon = marker_route_turned;
			String title = "";
			float heading = 0;

			for (int i = 1; i < route.waypoints.size() - 1; i++) {

				if (i >= cmdIndex) {

					String turn = route.waypoints.get(i).Turn;
					String type = route.waypoints.get(i).type;

					String distanceText = "";

					if (!RGPreferences.isMiles) {
						// Example: dist 2400 gives "2.40 km", or "1.50 miles" with 1600 per mile.
						// The default locale sets the decimal sign.
						distanceText = String.format("%.2f",
								route.waypoints.get(i).dist / 1000.0)
								+ " km";

					} else {
						distanceText = String.format("%.2f",
								route.waypoints.get(i).dist / 1600.0)
								+ " miles";
					}
					if (turn != null) {

						// Rotation is the waypoint heading plus 90 degrees, so heading 30 draws at
						// 120.
						heading = (float) route.waypoints.get(i).heading + 90;

						// Matching ignores case, so "Sharp Left" also picks the left icon.
						if (turn.toLowerCase().equals("left")
								|| turn.toLowerCase().equals("sharp left")
								|| turn.toLowerCase().equals("slight left")) {
							icon = marker_route_turn_left;
							// With type "Turn" and turn "left" the title reads "Turn left at 0.50
							// km", which changeRouteMarkerIconToPassed later matches by prefix.
							title = type + " " + turn + " at " + distanceText;

						} else if (turn.toLowerCase().equals("right")
								|| turn.toLowerCase().equals("sharp right")
								|| turn.toLowerCase().equals("slight right")) {
							icon = marker_route_turn_right;
							title = type + " " + turn + " at " + distanceText;

						} else if (turn.toLowerCase().equals("straight")) {
							icon = marker_route_turn_straight;
							title = type + " " + turn + " at " + distanceText;

						} else if (turn.toLowerCase().equals("around")) {
							icon = marker_route_turnaround;
							title = type + " " + turn + " at " + distanceText;

						}

					} else {
						// A waypoint without a turn becomes a message marker titled "At <distance>
						// <Dialogue>", plus the POI name when present, and it is not rotated.
						icon = marker_route_custom;
						String poi = "";
						if (route.waypoints.get(i).poi != null) {
							poi = " " + route.waypoints.get(i).poi.Poiname;
						}
						title = "At " + distanceText + " "
								+ route.waypoints.get(i).Dialogue + poi;

						heading = 0;
					}

				}

				/*
				 * To centre to marker to the centre of the intersection. You
				 * want to anchor it at the middle, both horizontally and
				 * vertically.
				 */

				// get waypoint latlng, create and add marker to map
				m.add(getMap()
						.addMarker(new MarkerOptions()
								.position(route.waypoints.get(i).pos)
								.title(title).icon(icon).rotation(heading)
								.anchor(0.5f, 0.5f)));
			}

			m.add(markerend);
		}

		return m;
	}

	private final BitmapDescriptor marker_runner = BitmapDescriptorFactory
			.fromResource(R.drawable.dot_runblue);

	/* Adds the runners location to the map */
	public Marker addRunnerMarker(LatLng location) {

		return getMap()
				.addMarker(new MarkerOptions()
						.position(location)
						.title(ElnoRexApplication.getAppResources().getString(
								R.string.runnerLoc)).icon(marker_runner));

	}

	/* Updates the runners location to the map */
	public void updateRunnerLocation(Marker runnerMarker, LatLng location) {

		// Moves the existing marker instead of adding a new one.
		runnerMarker.setPosition(location);
	}

	/* Switches a turn marker to its passed icon, based on its title */
	public void changeRouteMarkerIconToPassed(Marker marker) {

		String title = marker.getTitle();

		System.out.println("Marker title =" + title);
		// Only titles that start with "turn" and a known direction, in any case, are switched; "At
		// ..." message titles fall through, are logged and keep their icon.
		if (title.toLowerCase().startsWith("turn left")
				|| title.toLowerCase().startsWith("turn sharp left")
				|| title.toLowerCase().startsWith("turn slight left")) {

			marker.setIcon(marker_route_turned_left);

		} else if (title.toLowerCase().startsWith("turn right")
				|| title.toLowerCase().startsWith("turn sharp right")
				|| title.toLowerCase().startsWith("turn slight right")) {

			marker.setIcon(marker_route_turned_right);

		} else if (title.toLowerCase().startsWith("turn straight")) {
			marker.setIcon(marker_route_turned_straight);

		} else if (title.toLowerCase().startsWith("turn around")) {
			marker.setIcon(marker_route_turnedaround);

		} else {
			System.out.println("Unknowen marker title =" + title);
		}

	}

}
