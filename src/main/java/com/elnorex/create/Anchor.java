package com.elnorex.create;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * A point placed on a route that is being created, together with the
 * coordinates of the segment that leads to it.
 *
 */
public class Anchor {
	public LatLng anchorCoord;
	public com.google.android.gms.maps.model.Marker marker;
	/**
	 * Segment that ends at anchorCoord. The route is every anchor's coords joined in list order,
	 * so this list's order matters.
	 */
	public ArrayList<LatLng> coords = new ArrayList<LatLng>();
	public int type = TYPE_REGULAR;
	public static final int TYPE_REGULAR = 0;
	public static final int TYPE_SNAPPED = 1;
	
	public Anchor(LatLng ll, Marker m, ArrayList<LatLng> ps, int type_in) {
		anchorCoord = ll;
		marker = m;
		coords = ps;
		type = type_in;
	}
}
