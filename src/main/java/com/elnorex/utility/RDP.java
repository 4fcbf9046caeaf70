/*
 * Simplifies a polyline by recursive splitting: each call measures every inner point's distance to
 * the chord from the first to the last point. If the farthest exceeds e, it splits there and
 * simplifies both halves; otherwise it keeps only the two end points. Distances come from
 * MyMath.shortestDistanceToSegment on projected points. simplifyLocations runs the same scheme on
 * Locs, carrying elevation and time with each kept point.
 */
package com.elnorex.utility;

import com.google.android.gms.maps.model.LatLng;
import com.elnorex.type.PointF;

import java.util.ArrayList;
import java.util.Arrays;

public class RDP {
    public static PointF[] simplify(ArrayList<PointF> points, double e) {
        return simplify(points.toArray(new PointF[points.size()]), e);
    }
    
    public static PointF[] simplify(PointF[] points, double e) {
        double dmax = 0;
        int index = 0;
        int end = points.length - 1;
        
        // Only inner points 1 to end-1 are measured, so with fewer than three points the loop is
        // skipped, dmax stays 0 and the else branch runs.
        for (int i = 1; i < end; i++) {
            double d = MyMath.shortestDistanceToSegment(points[i], new PointF[] { points[0], points[end] });
            if (d > dmax) {
                index = i;
                dmax = d;
            }
        }
        
        PointF[] res;
        if (dmax > e) {
            // The split point goes only to the second half: for a,b,c,d with index 2 the halves
            // are {a,b} and {c,d}, so the joined result repeats no point.
            PointF[] recResults1 = simplify(Arrays.copyOfRange(points, 0, index), e);
            PointF[] recResults2 = simplify(Arrays.copyOfRange(points, index, points.length), e);
            res = concat(recResults1, recResults2);
        }
        else {
            // An empty array makes end -1 and arrives here with dmax 0.
            if (points.length <= 0) return new PointF[0];
            if (points.length < 2) return new PointF[] { points[0] };
            res = new PointF[] { points[0], points[end] };
        }
        return res;
    }
    
    
    
    
    public static Locs[] simplifyLocations(ArrayList<Locs> locations, double e) {
    	return simplifyLocations(locations.toArray(new Locs[locations.size()]), e);
    }
    
    public static Locs[] simplifyLocations(Locs[] locations, double e) {
    	PointF[] points = new PointF[locations.length];
    	ArrayList<PointF> pointList = new ArrayList<PointF>();
    	ArrayList<Double> eleList = new ArrayList<Double>();
    	ArrayList<Double> timeList = new ArrayList<Double>();
    	
    	for (int i=0; i<locations.length; i++) {
    		pointList.add(MyMath.coordToPoint(new LatLng(locations[i].lat, locations[i].lng)));
    		eleList.add(locations[i].ele);
    		timeList.add(locations[i].locTime);
    	}
    	
    	// points was sized to locations.length, so toArray fills it in place and index i still
    	// matches locations[i], eleList and timeList.
    	points = pointList.toArray(points);
    	
        double dmax = 0;
        int index = 0;
        int end = locations.length - 1;
        
        for (int i = 1; i < end; i++) {
            double d = MyMath.shortestDistanceToSegment(points[i], new PointF[] { points[0], points[end] });
            if (d > dmax) {
                index = i;
                dmax = d;
            }
        }
        
        Locs[] res;
        if (dmax > e) {
            Locs[] recResults1 = simplifyLocations(Arrays.copyOfRange(locations, 0, index), e);
            Locs[] recResults2 = simplifyLocations(Arrays.copyOfRange(locations, index, locations.length), e);
            System.out.println("loop: max:" + dmax + " i:" + index);
            res = concat(recResults1, recResults2);
        }
        else {
            if (points.length <= 0) return new Locs[0];
            if (points.length < 2) {
            	LatLng position = MyMath.pointToCoord(points[0]);
            	
            	return new Locs[] { new Locs(position.latitude, position.longitude, eleList.get(0), timeList.get(0)) };
            }
            
            // Kept ends are rebuilt from projected points through pointToCoord, while elevation
            // and time come from the same indices.
            LatLng position1 = MyMath.pointToCoord(points[0]);
            LatLng position2 = MyMath.pointToCoord(points[end]);
            
            res = new Locs[] { 
            		new Locs(position1.latitude, position1.longitude, eleList.get(0), timeList.get(0)),
            		new Locs(position2.latitude, position2.longitude, eleList.get(end), timeList.get(end))
            };
        }
        return res;
    }
    
    
    private static <T> T[] concat(T[] first, T[] second) {
        // Arrays.copyOf keeps the runtime element type of first, so the result is a real PointF[]
        // or Locs[].
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
