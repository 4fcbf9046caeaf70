package com.elnorex.create;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elnorex.R;
import com.elnorex.location.LocManager;
import com.elnorex.type.Run;
import com.elnorex.utility.Distance;
import com.elnorex.utility.DistanceFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity for the Create Route screen. Contains a Map Fragment.
 */
public class CreateRouteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_route);
		// Only on first creation; after recreation the fragment manager restores the existing map
		// fragment, and adding another would stack a second map.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new MapFragmentActivity()).commit();
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_route, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
	    finish();	
	}

	/**
	 * Map Fragment for Create Route screen.
	 * 
	 */
	public static class MapFragmentActivity extends Fragment {

		GoogleMap mMap;
		MapFragment mapFragment;
		View rootView;
		TextView create_distance;
		Polyline polyline = null;
		ArrayList<Anchor> anchors = new ArrayList<Anchor>();
		ArrayList<Marker> waypoints = new ArrayList<Marker>();
		public static final int MODE_ADD = 0;
		public static final int MODE_EDIT = 1;
		public static final int MODE_REMOVE = 2;
		int currentMode = MODE_ADD;
		/**
		 * New anchors ask for walking-route segments by default; regular mode keeps straight
		 * lines.
		 */
		int currentAnchorType = Anchor.TYPE_SNAPPED;
		private boolean inSatelliteMode = false;

		public MapFragmentActivity() {
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Inflate the layout for this fragment
			rootView = inflater.inflate(R.layout.fragment_create_route,
					container, false);
			setupMap();
			setupButtons();
			// Looked up under the map fragment's view, so setupMap must run first to set
			// mapFragment.
			create_distance = (TextView) mapFragment.getView().findViewById(
					R.id.create_distance);
			return rootView;
		}

		/**
		 * Set up map buttons and listeners.
		 */
		private void setupButtons() {
			Button create_clear = (Button) rootView
					.findViewById(R.id.create_clear);
			create_clear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clearAll();
				}
			});

			Button create_save = (Button) rootView
					.findViewById(R.id.create_save);
			create_save.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					System.out.println("Save route");
					SaveRouteToParse.setupPopup(getActivity(), new Run(),
							getAllCoords(), mMap);
				}
			});
		}

		/**
		 * Set up the map
		 */
		private void setupMap() {
			if (mMap == null) {
				mapFragment = (MapFragment) getChildFragmentManager()
						.findFragmentById(R.id.map);
				final MapFragmentActivity fragment = this;
				mapFragment.getMapAsync(new OnMapReadyCallback() {

					@Override
					public void onMapReady(GoogleMap mMap_in) {
						// mMap is only set here, asynchronously; the map listeners below are
						// registered only after it exists.
						fragment.mMap = mMap_in;
						if(LocManager.latLngLocation != null){
							// Zoom 14 around the last known location, when one is known.
							fragment.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LocManager.latLngLocation, 14.0f));
						}
						
						if (fragment.mMap != null) {

							// Set up map listeners
							fragment.mMap
									.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

										@Override
										public void onMapClick(LatLng point) {
											// A map tap always appends: index equals the current
											// anchor count.
											fragment.addPoint(point,
													anchors.size());
										}
									});

							fragment.mMap
									.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
										@Override
										public boolean onMarkerClick(
												Marker marker) {
											marker.showInfoWindow();
											fragment.markerClick(marker);
											// Returning true consumes the click, which skips the
											// map's default marker handling; the info window is
											// shown explicitly above.
											return true;
										}
									});

							fragment.mMap
									.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

										@Override
										public void onMarkerDragEnd(
												Marker marker) {
											fragment.movePoint(marker);
										}

										@Override
										public void onMarkerDrag(Marker marker) {
										}

										@Override
										public void onMarkerDragStart(
												Marker marker) {
										}
									});

							fragment.mMap
									.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
										@Override
										public void onInfoWindowClick(
												Marker marker) {
											// Markers carry the title "delete", so tapping their
											// info window removes that anchor.
											fragment.removePoint(marker);
											fragment.update();
										}
									});
							if (ContextCompat.checkSelfPermission(fragment.getContext(),android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
								fragment.mMap.setMyLocationEnabled(true);
							}
							else if (ContextCompat.checkSelfPermission(fragment.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
								
								fragment.mMap.setMyLocationEnabled(true);

							}
							// The satellite toggle works with or without the location permission.
							satelliteButtonSetup();

						} else {
							Toast.makeText(
									fragment.getActivity(),
									fragment.getString(R.string.unableToCreate),
									Toast.LENGTH_SHORT).show();
						}

					}
				});

			}
		}

		/**
		 * Update the polyline on the map and the distance
		 */
		final void update() {

			// Always rebuilt from every anchor, so the line and distance follow any add, move,
			// remove or late segment result.
			ArrayList<LatLng> allCoords = getAllCoords();
			drawPolyline(allCoords);
			updateDistance(allCoords);
		}

		/**
		 * Draws the route as a polyline through all lat,lng coordinates.
		 * 
		 * @param allCoords
		 */
		private void drawPolyline(ArrayList<LatLng> allCoords) {
			// Drop the previous line so only one route line is ever on the map.
			if (polyline != null) {
				polyline.remove();
			}
			polyline = mMap.addPolyline(new PolylineOptions().addAll(allCoords)
					.width(8).color(Color.BLUE));
		}

		/**
		 * Updates the distance in the text view of the screen
		 * 
		 * @param allCoords
		 */
		private void updateDistance(ArrayList<LatLng> allCoords) {
			double distance = 0;
			// Sums consecutive legs: 3 coords give 2 legs; 0 or 1 coords give a distance of 0.
			for (int i = 0; i < allCoords.size() - 1; i++) {
				distance += Distance.getDistanceBetweenCoords(allCoords.get(i),
						allCoords.get(i + 1));
			}
			create_distance.setVisibility(View.VISIBLE);
			create_distance.setText(DistanceFormatter.formatDistance(distance));
		}

		/**
		 * 
		 * @return a List of all coordinates that make up the route
		 */
		private ArrayList<LatLng> getAllCoords() {
			ArrayList<LatLng> retval = new ArrayList<LatLng>();
			for (Anchor a : anchors) {

				retval.addAll(a.coords);
			}
			return retval;
		}

		/**
		 * Called when user clicks on a marker.
		 * 
		 * @param m
		 */
		public void markerClick(Marker m) {
			if (currentMode == MODE_REMOVE) {
				removePoint(m);
			} else if (currentMode == MODE_EDIT) {
				
			}
			update();
		}

		/**
		 * Adds a new point
		 * 
		 * @param loc
		 */
		public void addPoint(final LatLng loc, int index) {

			// Add Marker
			final Marker m = mMap
					.addMarker(new MarkerOptions().position(loc)
							.title("delete")
							.draggable(true));

			// getSegmentCoords runs before the insert, so it reads the old list. Its fetch indices
			// refer to the list after the insert. The segment starts as just the tapped point and
			// may be replaced when a fetch finishes.
			anchors.add(index, new Anchor(loc, m, getSegmentCoords(loc, index),
					Anchor.TYPE_REGULAR));
			update();

		}

		/**
		 * Returns coordinates that mark the trip from currentAnchor to the
		 * previous anchor. If no snapped route, returns the current
		 * coordinates. Does not add anything to the lat/long list, need to be
		 * added when the information is retrieved off Google maps
		 * 
		 */
		private ArrayList<LatLng> getSegmentCoords(LatLng currentAnchor,
				int index) {
			ArrayList<LatLng> retval = new ArrayList<LatLng>();
			retval.add(currentAnchor);
			// The very first anchor, or any anchor in regular mode, keeps only its own point.
			if (anchors.size() > 0 && currentAnchorType == Anchor.TYPE_SNAPPED) {
				// Made the first anchor, need snapped go from starting point
				// to first anchor
				if (index == 0) {
					// The result goes to the anchor that moves from 0 to 1, the segment leading
					// into it.
					fetchSnappedSegment(currentAnchor, anchors.get(index).anchorCoord, index+1);
				}

				// Put between the previous and the next anchor
				else if(index < anchors.size()){
					// With anchors [A, B] and insert at 1: A to new goes to index 1, new to B goes
					// to index 2, where B ends up.
					fetchSnappedSegment(anchors.get(index-1).anchorCoord, currentAnchor, index);
					fetchSnappedSegment(currentAnchor, anchors.get(index).anchorCoord, index + 1);

				}
				// At end of anchor list
				else {

					fetchSnappedSegment(anchors.get(index-1).anchorCoord, currentAnchor, index);
				}
			}
			return retval;
		}

		/**
		 * Fetch a walking route between two coordinates
		 * 
		 * @param from
		 * @param to
		 * @param index
		 */
		private void fetchSnappedSegment(LatLng from, LatLng to, int index) {
			Map<String, String> directionOptions = new HashMap<String, String>();
			directionOptions.put(GetDirectionsAsyncTask.USER_CURRENT_LAT,
					String.valueOf(from.latitude));
			directionOptions.put(GetDirectionsAsyncTask.USER_CURRENT_LONG,
					String.valueOf(from.longitude));
			directionOptions.put(GetDirectionsAsyncTask.DESTINATION_LAT,
					String.valueOf(to.latitude));
			directionOptions.put(GetDirectionsAsyncTask.DESTINATION_LONG,
					String.valueOf(to.longitude));
			GetDirectionsAsyncTask getDirection = new GetDirectionsAsyncTask(
					index);
			getDirection.execute(directionOptions);

		}

		/**
		 * Move a point on the route
		 * 
		 * @param marker
		 */
		final void movePoint(Marker marker) {
			// Remove, then re-add at the same index so the anchor keeps its place in the route.
			// addPoint places a new marker, because removePoint removed this one.
			int index = removePoint(marker);
			if (index >= 0) {
				addPoint(marker.getPosition(), index);
			}
		}

		/**
		 * Remove a point on the route
		 * 
		 * @param marker
		 */
		final int removePoint(Marker marker) {
			for (int i = 0; i < anchors.size(); i++) {
				Anchor a = anchors.get(i);
				if (a.marker.equals(marker)) {
					// Remove coords
					marker.remove();
					// The next anchor's segment led from the removed anchor, so it is cut back to the
					// next anchor's own point, and a new one is fetched from the previous anchor.
					if (i + 1 < anchors.size()) {
						Anchor next = anchors.get(i + 1);
						next.coords = new ArrayList<LatLng>();
						next.coords.add(next.anchorCoord);
						if (i > 0 && currentAnchorType == Anchor.TYPE_SNAPPED) {
							fetchSnappedSegment(anchors.get(i - 1).anchorCoord, next.anchorCoord, i);
						}
					}
					anchors.remove(anchors.get(i));
					// Index of the removed anchor, or -1 below when the marker belongs to no
					// anchor.
					return i;
				}
			}
			return -1;
		}

		/**
		 * Turn on/off snapping to route
		 * 
		 * @param isChecked
		 */
		@SuppressWarnings("unused")
		private void switchToSnap(boolean isChecked) {
			if (isChecked) {
				currentAnchorType = Anchor.TYPE_SNAPPED;
			} else {
				currentAnchorType = Anchor.TYPE_REGULAR;
			}

		}

		/**
		 * Clears the map. Used by Clear button
		 */
		private void clearAll() {
			System.out.println("Clear run");
			// clear() also takes the polyline off the map. Resetting the reference stops
			// drawPolyline from removing a line that is already gone.
			mMap.clear();
			polyline = null;
			create_distance.setVisibility(View.GONE);
			anchors = new ArrayList<Anchor>();
			waypoints = new ArrayList<Marker>();
		}

		/**
		 * Helper class - gets the snapped route between two coordinates
		 * 
		 * 
		 */
		private class GetDirectionsAsyncTask extends
				AsyncTask<Map<String, String>, Object, ArrayList<LatLng>> {
			public static final String USER_CURRENT_LAT = "user_current_lat";
			public static final String USER_CURRENT_LONG = "user_current_long";
			public static final String DESTINATION_LAT = "destination_lat";
			public static final String DESTINATION_LONG = "destination_long";
			private int anchorIndex;
			private LatLng fromPosition, toPosition;

			public GetDirectionsAsyncTask(int anchorIndex_in) {
				anchorIndex = anchorIndex_in;
			}

			@Override
			public void onPostExecute(ArrayList<LatLng> result) {
				if (result != null) {
					// Skip results whose anchors are no longer at this index and the one before
					// it, because anchors may have been moved, removed or cleared while the
					// request ran.
					if (anchorIndex < anchors.size()
							&& anchors.get(anchorIndex - 1).anchorCoord.equals(fromPosition)
							&& anchors.get(anchorIndex).anchorCoord.equals(toPosition)) {
						anchors.get(anchorIndex).coords = result;
						update();
					}
				}
			}

			@Override
			protected ArrayList<LatLng> doInBackground(
					Map<String, String>... params) {
				// Coordinates come back as strings from fetchSnappedSegment and are parsed to
				// doubles here.
				Map<String, String> paramMap = params[0];
				try {

					fromPosition = new LatLng(Double.valueOf(paramMap
							.get(USER_CURRENT_LAT)), Double.valueOf(paramMap
							.get(USER_CURRENT_LONG)));
					toPosition = new LatLng(Double.valueOf(paramMap
							.get(DESTINATION_LAT)), Double.valueOf(paramMap
							.get(DESTINATION_LONG)));
					GMapV2Direction md = new GMapV2Direction();

					ArrayList<LatLng> directionPoint = md.getDirection(md.getDocument(fromPosition, toPosition,
							"walking"));
					
				return directionPoint;
				} catch (Exception e) {
				return null;	
				}

			}

		}
		/**
		 * Set up the satellite button to toggle between map and satellite view.
		 */
		public void satelliteButtonSetup() {
			final ImageView satellite_button = (ImageView) mapFragment.getView().findViewById(R.id.satellite_button);
				satellite_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// The icon shows the view a tap will switch to.
						if(inSatelliteMode){
								inSatelliteMode = false;
								satellite_button.setImageResource(R.drawable.btn_map_satellite);
								satellite_button.setContentDescription("Satellite View");
								
								mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}
						
						else{
							inSatelliteMode = true;
							satellite_button.setImageResource(R.drawable.btn_map_street);
							satellite_button.setContentDescription("Map View");
							mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						}
					}
				});
				

		}
	}

	
}
