package com.elnorex.utility;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.elnorex.type.PointF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is for mathematical helper functions 
 *
 */
public class MyMath {

	/**
	 * Returns its information as a map<br/>
	 * @return map contains String "point" and "closestIndex". point is the PointF object of the closest value and closestIndex is the index found
	 */
	private static Map<String, Object> getClosestPointOnLines(PointF P, ArrayList<PointF> Points, int startIndex, int finishIndex) {
		// Segments run from Points[i-1] to Points[i] for i from startIndex+1 to finishIndex, so
		// finishIndex is itself the last point used. Fewer than two points, or a finishIndex past
		// the last point, gives null. If finishIndex is not above startIndex, Points[startIndex]
		// itself is returned.
		Map<String, Object> map	      = new HashMap<String, Object>();
		
		Double smallestDistance		  = null;
		// closestPos is the fraction along the chosen segment, from Points[i-1] at 0 to Points[i]
		// at 1.
		double closestPos			  = 0;
		int closestIndex			  = 0;
		int i = 0;
		
		if (Points.size() > 1 && Points.size() > finishIndex) {
			if (finishIndex > startIndex) {
				for (i=startIndex+1; i<finishIndex+1; i++) {
					
					double currentDistance		  = 0; 
					
					// This is the distance to the infinite line y = gradient*x + const. A vertical
					// segment has no gradient, so its distance is the x difference alone.
					if (Points.get(i).x != Points.get(i-1).x) {
					    double point_gradient = (Points.get(i).y - Points.get(i-1).y)/(Points.get(i).x - Points.get(i-1).x);
						double point_const = Points.get(i).y - Points.get(i).x * point_gradient;
						
					    currentDistance = Math.abs(P.x * point_gradient + point_const - P.y) / Math.sqrt(Math.pow(point_gradient, 2) + 1);
					} else {
						currentDistance = Math.abs(P.x - Points.get(i).x);
					}
					
					// These are squared lengths: totalDistance is the segment, and secondDistance
					// and thirdDistance run from P to Points[i] and Points[i-1].
					double totalDistance = (Math.pow((Points.get(i).y - Points.get(i-1).y), 2)) + Math.pow((Points.get(i).x - Points.get(i-1).x),2);
					
					double secondDistance = (Math.pow((Points.get(i).y - P.y), 2)) + Math.pow((Points.get(i).x - P.x), 2);
					double thirdDistance  = (Math.pow((Points.get(i - 1).y - P.y), 2) + Math.pow((Points.get(i - 1).x - P.x), 2));
					// Removing the squared perpendicular distance leaves the squared distance
					// along the line to each end. Their sum exceeds the squared segment length
					// only when the foot falls outside the segment. Example: for segment
					// (0,0)-(2,0) and P at (3,1), 1 + 9 = 10 > 4, so the distance becomes sqrt(2),
					// measured to (2,0).
					double squareSum      = Math.pow(currentDistance, 2);
					
					// projection falls outside the segment, so use the nearer end point
					if ((secondDistance - squareSum + thirdDistance - squareSum) > (totalDistance)) {
						currentDistance = Math.sqrt(Math.min(secondDistance, thirdDistance));
					}
										
					// The strict comparison keeps the earliest segment on a tie.
					if (smallestDistance == null || smallestDistance > currentDistance) {
						
						if ((secondDistance - squareSum + thirdDistance - squareSum) > (totalDistance)) {
							// Snap to whichever end is nearer; a tie goes to Points[i].
							if (thirdDistance < secondDistance) {
								closestPos = 0;
							} else {
								closestPos = 1;
							}
						} else {	
							// This is the along-line distance from Points[i-1] divided by the
							// segment length. For example, 1 along a segment of 2 gives 0.5, the
							// midpoint.
							closestPos = Math.sqrt(thirdDistance - squareSum)/Math.sqrt(totalDistance);
						}
						
						smallestDistance = currentDistance;
						closestIndex	 = i;
					}
				}
				
				// distanceX and distanceY are previous minus current. Subtracting them scaled by
				// closestPos therefore moves from Points[closestIndex-1] toward
				// Points[closestIndex].
				double distanceX = Points.get(closestIndex -1).x - Points.get(closestIndex).x;
				double distanceY = Points.get(closestIndex -1).y - Points.get(closestIndex).y;
				
				double closestX	 = (Points.get(closestIndex -1).x) - (distanceX*closestPos);
				double closestY	 = (Points.get(closestIndex -1).y) - (distanceY*closestPos);
				
				map.put("point", new PointF(closestX, closestY));
				map.put("closestIndex", closestIndex);
			} else {
				map.put("point", Points.get(startIndex));
				map.put("closestIndex", startIndex);
			}
		} else {
			return null;
		}
		return map;
	}
	
	
	
	/**
	 * Shortest distance from a point to a line segment
	 * @param location is current location
	 * @param points is the ArrayList of points (line segments)
	 * @param finishIndex is the index of last line to calculate shortest distance to 
	 * @return Map is returned of the closest location on the line<br/>
	 * Map = "point" is the PointF object of the calculated closest point.</br> 
	 * Map = "closestIndex" is the index of closest line (before == given location)
	 */
	public static Map<String, Object> getLocationOnPath(Location location, ArrayList<PointF> points, int startIndex, int finishIndex) {
		if (points != null) {
			// The location is projected with coordToPoint, so points must already be in that flat
			// space, e.g. from coordListToPointList.
			PointF Point	  = coordToPoint(new LatLng(location.getLatitude(), location.getLongitude()));
			
			return getClosestPointOnLines(Point, points, startIndex, finishIndex);
		}
		return null;
	}

	
	
	
	/**
	 * Converts list of LatLng coords into corresponding PointF coords 
	 * @param coords list of gps coords as LatLng
	 * @return converted coord as PointF type coordinate
	 */
	public static ArrayList<PointF> coordListToPointList(ArrayList<LatLng> coords) {
		ArrayList<PointF> pointList = new ArrayList<PointF>();
		
		for (LatLng position : coords){
			pointList.add(coordToPoint(position));
		}
		return pointList;
	}
	
	
	
	
	
	/**
	 * Converts list of PointF coords into corresponding LatlLng coords 
	 * @param points list of flat coords as PointF
	 * @return converted coord as LatLng type coordinate
	 */
	public static LatLng[] pointArrayToCoordArray(PointF[] points) {
		LatLng[] coordList = new LatLng[points.length];
		
		for (int i=0; i<points.length; i++) {
			coordList[i] = pointToCoord(points[i]);
		}
		return coordList;
	}
	
	
	
	
	
	/**
	 * Converts an individual LatLng coord into corresponding PointF coords 
	 * @param coord LatLng coords
	 * @return converted coord as PointF type coordinate
	 */
	public static PointF coordToPoint(LatLng coord) {		
		GoogleMapsProjection2 gmp2 = new GoogleMapsProjection2();
		// coordToPoint and pointToCoord pass the same last argument, so their results can be
		// converted back and forth.
		return gmp2.fromLatLngToPoint(coord.latitude, coord.longitude, 1);
	}
	
	
	
	
	
	/**
	 * Converts an individual PointF coord into corresponding LatLng coords 
	 * @param point PointF coords
	 * @return converted coord as LatLng type coordinate
	 */
	public static LatLng pointToCoord(PointF point) {		
		GoogleMapsProjection2 gmp2 = new GoogleMapsProjection2();
		// The projection is given a copy, not the caller's point.
		PointF copy = new PointF(point.x, point.y);
		return gmp2.fromPointToLatLng(copy, 1);
	}
	
	
	
	
	
	/**
	 * Converts LatLng object into Location object 
	 * @param latLng location in the form of LatLng coords
	 * @return converted coord as Location type coordinate
	 */
	public static Location latLngToLocation(LatLng latLng) {
		Location newLoc = new Location("location");
		newLoc.setLatitude(latLng.latitude);
		newLoc.setLongitude(latLng.longitude);
		
		return newLoc;
	}

	
	
	
	
	/**
	 * Converts Location object into LatLng object [(lat, lng)] 
	 * @param location location in the form of Location coords
	 * @return converted coord as LatLng type coordinate
	 */
	public static LatLng locationToLatLng(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}
	
	/**
	 * Returns the initial great-circle bearing in degrees from start to finish, with 0 at north
	 * and 90 at east. atan2 gives -180 to 180, so westward bearings come out negative. Example:
	 * (0,0) to (0,1) gives 90.
	 */
	public static double getBearing(LatLng start, LatLng finish) {
		double lat1 = start.latitude * (Math.PI/180);
		double lon1 = start.longitude * (Math.PI/180);

		double lat2 = finish.latitude * (Math.PI/180);
		double lon2 = finish.longitude * (Math.PI/180);
				
		double y = Math.sin(lon2-lon1) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * 
								    Math.cos(lat2) * 
								    Math.cos(lon2-lon1);
		
		return Math.atan2(y, x) * 180/Math.PI;
	}
	
    /**
     * segment is a polyline of at least two points. The result is measured between lat/lng
     * coordinates by Distance, so it is in that method's units, not flat units.
     */
    public static double shortestDistanceToSegment(PointF point, PointF[] segment) {
        ArrayList<PointF> segmentList = new ArrayList<PointF>(Arrays.asList(segment));
        Map<String, Object> output = MyMath.getClosestPointOnLines(point, segmentList, 0, segmentList.size() - 1);
        return Distance.getDistanceBetweenCoords(MyMath.pointToCoord(point), MyMath.pointToCoord((PointF) output.get("point")));
    }
}
