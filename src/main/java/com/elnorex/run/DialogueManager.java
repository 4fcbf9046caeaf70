package com.elnorex.run;

import android.location.Location;

import com.elnorex.R;
import com.elnorex.RGPreferences;
import com.elnorex.ElnoRexApplication;
import com.elnorex.location.NavigationManager;
import com.elnorex.location.VoiceManager;
import com.elnorex.type.Route;
import com.elnorex.type.Run;
import com.elnorex.utility.Distance;
import com.elnorex.utility.DistanceFormatter;
import com.elnorex.utility.MyMath;
import com.elnorex.utility.Utility;

import java.util.Map;

public class DialogueManager {

    VoiceManager voiceManager;
/**
 * The last whole kilometre or mile announced. It starts at 0, so nothing is spoken until the first
 * whole unit is completed.
 */
double previousKilometerOrMile = 0;

    public DialogueManager(VoiceManager VM){
        voiceManager = VM;
        previousKilometerOrMile = 0;
    }
    
    
    /**
	 * Speaks distance, pace and remaining time updates each time a new
	 * kilometre or mile is reached
	 * 
	 * @param dist
	 *        The distance run so far
	 * @param distForDisplay
	 *        The distance for display
	 * @param location
	 *        The current location
	 */
	
	public void updateLocation(double dist, double distForDisplay, Location location, int currentWaypoint, Route route, Run run) {
		
		
	


	
		if (RGPreferences.allSpeechOn == true) { // Speech is on.
			
			
			// A waypoint index at or past the waypoint count means the route is finished, and no
			// update is spoken.
			if(route != null && currentWaypoint >= route.waypoints.size()){
				// Don't speak, as we are at the end;
			}else{
			
			
			int kilometerOrMile = DistanceFormatter.getKmOrMileInt(dist);
			
			// This speaks once per unit. Later location updates within the same kilometre or mile
			// are silent until the whole-unit count rises again.
			if(kilometerOrMile > previousKilometerOrMile){
				
				previousKilometerOrMile = kilometerOrMile;
			
				if (RGPreferences.distanceSpeechOn == true) { // Speech is on for completed distance.
					VoiceManager.speakOut(kilometerOrMile + " " + DistanceFormatter.getUnitSuffixVerbose(kilometerOrMile) + " "	+ ElnoRexApplication.getAppResources().getString(R.string.completed) + " ");
				}
				
				if (RGPreferences.paceSpeechOn == true) { // Speech is on for current pace.
					
					String paceText = Utility.getPaceText(run.getCurrentTime(), run.dist);
					
						if (RGPreferences.distanceSpeechOn == true) {
							// The pace is joined onto the distance sentence when that sentence was
							// spoken.
							paceText = ", " + ElnoRexApplication.getAppResources().getString(R.string.at_a) + " " + paceText;
						}
					VoiceManager.speakOut(paceText);
					
				}
				
				if (RGPreferences.routepaceSpeechOn) {
					
					// To work we need the current route, the current waypoint and the location.
					if(run.route != null && NavigationManager.startingTrackDistance != null){
					
					int currentTrackpoint = run.route.waypoints.get(currentWaypoint).trackIndex;
				
					int nextTrackpoint = currentTrackpoint;
					// At the last waypoint there is no next one, so the search range collapses to
					// the current trackpoint.
					if(currentWaypoint+1 < run.route.waypoints.size()){
						nextTrackpoint = run.route.waypoints.get(currentWaypoint+1).trackIndex;
					}
					
					// Find the closest point on the path between the current and the next waypoint.
					Map<String, Object> info = MyMath.getLocationOnPath(
							location,
							run.route.points,
							
							currentTrackpoint,
							nextTrackpoint);
					
					int pathIndex = (Integer) info.get("closestIndex");
					
					
					
					double speed = 0;
				

				// Distance along the route from where this run started to the trackpoint nearest
				// the runner.
				double trackpointsDistance = Distance.getDistanceAtTrackpoint(pathIndex, run.route.coords) - NavigationManager.startingTrackDistance;
				// Worked example: 2000 m covered gives 0.5 ms per metre. At 600000 ms elapsed,
				// speed becomes 300000 ms per km. With 3000 m left, that is 900000 ms, so timeLeft
				// is 900 s.
				double msPerMeter = 1000 / trackpointsDistance;
				
				speed = run.getCurrentTime() * msPerMeter;
				
				
				// First calculate distance
				double distanceLeft = run.route.distance - trackpointsDistance;
				speed = speed * (distanceLeft / 1000);
				
				// Now convert to a time
				int timeLeft = (int) (speed / 1000);
				
				 // Skipped once the runner is past the route's end or under one second remains.
				 if(run.route.distance > trackpointsDistance && timeLeft > 0){
				
				String paceText = "";
				
				// Split into hours, minutes and seconds, leaving out zero parts. For example, 3725
				// s is spoken as 1 hour 2 minutes 5 seconds.
				int timeLeftMinutes = timeLeft/60;
				
				int hoursLeft = timeLeftMinutes/60;
				if(hoursLeft > 0){
					paceText += hoursLeft + " " + ElnoRexApplication.getAppResources().getString(R.string.hour)+ " ";
				}
				
				int minutesLeft = timeLeftMinutes%60;
				if(minutesLeft > 0){
					paceText  += minutesLeft + " " + ElnoRexApplication.getAppResources().getString(R.string.minutes)+ " ";
					
				}
				
				int secondsLeft = timeLeft%60;
			
				if(secondsLeft>0 ){
					paceText += secondsLeft + " " + ElnoRexApplication.getAppResources().getString(R.string.seconds)+ " ";
				}
					
				
				paceText = paceText + ElnoRexApplication.getAppResources().getString(R.string.to_go)+".";
				
				// Only prepend if distance or pace has been spoken.
				if (RGPreferences.distanceSpeechOn == true || RGPreferences.paceSpeechOn == true) {
					paceText = ", " + ElnoRexApplication.getAppResources().getString(R.string.with) + " " + paceText;
				}
				
				VoiceManager.speakOut(paceText);
				 }
			}
			}// End of if possible for the routepace
			}
				
			}
			
			}
		
	}
    
}
