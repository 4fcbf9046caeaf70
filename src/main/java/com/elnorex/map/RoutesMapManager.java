/*
 * Draws route start markers and a route's polyline on a Google map. Each marker is switched
 * between a pin, a small dot and a selected pin, depending on whether its route is downloaded and
 * on its cost. The selection lives in lastMarker: changeCurrentMarker turns every marker of a
 * RouteDisplay into a dot, gives the pressed one the selected pin and records it, and
 * unselectLastMarker turns it back and clears it. setPolyline draws the line and frames the camera
 * on the bounds of the first polyline it receives.
 */
package com.elnorex.map;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elnorex.R;
import com.elnorex.type.Route;
import com.elnorex.type.RouteDisplay;
import com.elnorex.utility.RouteParser;

import java.util.ArrayList;

public class RoutesMapManager extends RouteMapManager {

	private static final String UDBUG = "User DL Bug";

	/**
	 * Clears lastSearchLocation and lastMarker, so a new manager starts with no selected marker.
	 */
	public RoutesMapManager(MapFragment frag, MapCallback Map) {
		super(frag, Map);

		lastSearchLocation = null;
		lastMarker = null;

	}

	/**
	 * Add the route polyline and move the camera to it.
	 */
	@Override
	public void setPolyline(Route route, ArrayList<LatLng> poly) {

		// An empty list does nothing; a single point draws no line but still sets the bounds and
		// moves the camera.
		if (poly.size() > 0) {

			if (poly.size() > 1) {
				polyline = googleMap.addPolyline(
						new PolylineOptions().addAll(poly).width(8)
								.color(getPolylineColor(route)));

			}

			// Only take the bounds of the first poly added...
			if (bounds == null) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (LatLng point : poly) {
					builder.include(point);
				}
				bounds = builder.build();
			}

			CameraUpdate cu;
			// With 75 px padding on each side, a 150 px tall view would have no height left for
			// the bounds, so short or missing views just centre on the first point.
			if (mapFragment.getView() != null
					&& mapFragment.getView().getHeight() > 150) {
				cu = CameraUpdateFactory.newLatLngBounds(bounds, 75);
			} else {

				cu = CameraUpdateFactory.newLatLng(poly.get(0));
			}

			if (lastMarker == null) {
				// Without a selected marker, move the camera immediately
				// instead of animating.
				moveCameraAuto(cu);
			} else {
				animateCameraAuto(cu);
			}

		}

	}

	/**
	 * Add marker to map. Adding selects nothing, so lastMarker stays as it is.
	 */
	public Marker addMarker(Route route, boolean icon) {

		// The marker sits at route.start with the route name as its title, and its pin comes from
		// getMarkerIcon.
		return googleMap.addMarker(new MarkerOptions()
				.position(route.start).title(route.name)
				.icon(getMarkerIcon(route)));
	}

	public void removeMarker(Marker marker) {
		marker.remove();

	}

	/**
	 * Reset the last pressed marker and then display the pressed marker.
	 */
	public void changeCurrentMarker(Marker marker, Route route,
			RouteDisplay display) {
		// Cancels any running RouteParser.getPointsTask and turns off followLocation before the
		// camera jumps to the pressed marker.
		if (RouteParser.getPointsTask != null) {
			RouteParser.getPointsTask.cancel(true);
		}

		followLocation = false;

		moveCameraAuto(CameraUpdateFactory.newLatLng(marker.getPosition()));

		// Every marker in the display becomes a centred dot first, so the pressed marker is the
		// only selected pin among them.
		setMarkersDots(display);// dots

		marker.setIcon(getSelectedMarkerIcon(route));
		marker.setVisible(true);
		// The (0.5, 1) anchor puts the pin's bottom tip on the position, while dots use the centre
		// (0.5, 0.5).
		marker.setAnchor(0.5f, 1f);

		marker.showInfoWindow();

		// Recorded for unselectLastMarker and changeMarkerIcon.
		lastMarker = marker;

	}

	public void hideAllMarkers(RouteDisplay display) {
		for (Marker m : display.getAllMarkers()) {
			m.setVisible(false);
		}
	}

	public void showAllMarkers(RouteDisplay display) {
		for (Marker m : display.getAllMarkers()) {
			m.setVisible(true);
		}
	}

	public void removeAllMarkers(RouteDisplay display) {
		for (Marker m : display.getAllMarkers()) {
			m.remove();
		}
	}

	public void alphaAllMarkers(RouteDisplay display) {
		for (Marker m : display.getAllMarkers()) {
			// Alpha 0.3 leaves each marker 30% opaque.
			m.setAlpha(0.3f);
		}
	}

	public void setMarkersDots(RouteDisplay routeDisplays) {
		for (Marker m : routeDisplays.getAllMarkers()) {
			m.setIcon(getDotIcon(routeDisplays.getRoute(m)));
			m.setAnchor(0.5f, 0.5f);
		}
	}

	public void setMarkersToRegular(RouteDisplay routeDisplays) {
		for (Marker m : routeDisplays.getAllMarkers()) {
			m.setIcon(getMarkerIcon(routeDisplays.getRoute(m)));
			m.setAnchor(0.5f, 1f);
		}
	}

	public void unselectLastMarker(RouteDisplay routeDisplays) {
		try {
			// Only a visible marker is turned back into a dot, but the selection is cleared either
			// way, also when something throws.
			if (lastMarker != null && lastMarker.isVisible()) {
				// getRoute may return null here, and getDotIcon then gives the download dot.
				Route r = routeDisplays.getRoute(lastMarker);

				lastMarker.setIcon(getDotIcon(r));
				lastMarker.setAnchor(0.5f, 0.5f);

				if (r != null) {
					lastMarker.setIcon(getDotIcon(r));
					lastMarker.setAnchor(0.5f, 0.5f);
				}

			}
			lastMarker = null;
		} catch (Exception e) {
			// Any exception is logged and the selection is still cleared.
			System.out.println("Unselect Expection");
			lastMarker = null;
		}

	}

	public void resetMarkerColor(Marker marker, Route route) {
		marker.setIcon(getMarkerIcon(route));
		marker.setAnchor(0.5f, 1f);
	}

	public void changeMarkerIcon(Route route) {
		// Needs lastMarker to be set by changeCurrentMarker since the last unselect, or this
		// throws NullPointerException.
		lastMarker.setIcon(getSelectedMarkerIcon(route));

	}

	private BitmapDescriptor getDotIcon(Route route) {

		final BitmapDescriptor marker_route = BitmapDescriptorFactory
				.fromResource(R.drawable.dot_run);
		final BitmapDescriptor marker_route_paid = BitmapDescriptorFactory
				.fromResource(R.drawable.dot_buy);
		final BitmapDescriptor marker_route_download = BitmapDescriptorFactory
				.fromResource(R.drawable.dot_download);

		// Order of checks: downloaded gives the run dot, then any non-null cost other than "free"
		// gives the buy dot, else the download dot. For example, cost "paid" not downloaded gives
		// dot_buy, and cost null or "free" gives dot_download.
		if (route == null) {
			return marker_route_download;
		}

		if (route.isDownloaded) {
			return marker_route;
		} else if (route.cost != null && !route.cost.equals("free")) {
			return marker_route_paid;
		} else {
			return marker_route_download;
		}

	}

	/**
	 * Create icon based on route status
	 */
	private BitmapDescriptor getMarkerIcon(Route route) {

		final BitmapDescriptor marker_route = BitmapDescriptorFactory
				.fromResource(R.drawable.marker_map_run);
		final BitmapDescriptor marker_route_paid = BitmapDescriptorFactory
				.fromResource(R.drawable.marker_map_buy);
		final BitmapDescriptor marker_route_download = BitmapDescriptorFactory
				.fromResource(R.drawable.marker_map_download);

		// A null cost gives the download pin even for a downloaded route. Only a cost of exactly
		// "paid" gives the buy pin, so "free" or any other value falls to the download pin.
		if (route == null || route.cost == null) {
			return marker_route_download;
		}

		if (route.isDownloaded) {

			return marker_route;
		} else if (route.cost != null && route.cost.equals("paid")) {
			return marker_route_paid;
		} else {
			return marker_route_download;
		}

	}

	/**
	 * Create selected icon based on route status
	 */
	private BitmapDescriptor getSelectedMarkerIcon(Route route) {

		final BitmapDescriptor marker_route = BitmapDescriptorFactory
				.fromResource(R.drawable.marker_map_run_selected);
		final BitmapDescriptor marker_route_paid = BitmapDescriptorFactory
				.fromResource(R.drawable.marker_map_buy_selected);
		final BitmapDescriptor marker_route_download = BitmapDescriptorFactory
				.fromResource(R.drawable.marker_map_download_selected);

		// Unlike getMarkerIcon, a null cost does not block the downloaded pin here; only a null
		// route does.
		if (route == null) {
			return marker_route_download;
		}

		if (route.isDownloaded) {
			return marker_route;
		} else if (route.cost != null && route.cost.equals("paid")) {
			System.out.println("Paid " + route.cost);
			return marker_route_paid;
		} else {

			return marker_route_download;
		}

	}

}
