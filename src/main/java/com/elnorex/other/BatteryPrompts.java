/*
 * Watches battery broadcasts on the given activity and speaks a low-battery prompt each time the
 * charge falls into a lower band: above 14 percent is good, 8 to 14 is the first warning, and 7 or
 * below is the second. The band last seen is kept in batteryPrompt, so a prompt is not repeated
 * while the level stays within one band.
 */
package com.elnorex.other;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.elnorex.location.VoiceManager;

public class BatteryPrompts {
	// Battery constants
	private static final int BATTERY_SECOND_WARNING = 0;
	private static final int BATTERY_FIRST_WARNING = 1;
	private static final int BATTERY_GOOD = 2;
	private int batteryPrompt = BATTERY_GOOD;
	
	public BatteryPrompts(Activity activity) {
		setupBatteryChecker(activity);
	}
	
	private void setupBatteryChecker(Activity activity) {
	    activity.registerReceiver (new BroadcastReceiver () {
	        // BroadcastReceiver for Battery changes
	        @Override
	        public void onReceive (Context context, Intent batteryStatus) {
	            int currentLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	            if (currentLevel >= 0 && scale > 0) {
					// Integer percent: level 45 of scale 50 gives 90, while 149 of 1000 truncates
					// to 14, which is already a warning.
					int level = (currentLevel * 100) / scale;
					if (level > 14) {
						batteryPrompt = BATTERY_GOOD;
					} else if (level > 7){
						// Below 15%
						if (batteryPrompt > BATTERY_FIRST_WARNING) {
							VoiceManager.batteryLevelLow();
						}
						batteryPrompt = BATTERY_FIRST_WARNING;
					} else {
						// 7% or below
						if (batteryPrompt > BATTERY_SECOND_WARNING) {
							VoiceManager.batteryLevelLow();
						}
						batteryPrompt = BATTERY_SECOND_WARNING;
					}
				}
	        }
	    }, new IntentFilter (Intent.ACTION_BATTERY_CHANGED));
	}
}
