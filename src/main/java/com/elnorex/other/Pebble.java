/*
 * Drives the sports app on a Pebble watch through PebbleKit. The constructor stores the context in
 * a static field and records whether a watch is connected. Only when one is connected does it
 * register the button handler and the connect and disconnect receivers that keep the static
 * connected flag current. startWatchApp, stopWatchApp and the update, turn and unit methods do
 * nothing while connected is false. If no watch is connected when the constructor runs, no
 * receiver is registered, so the flag stays false and those methods stay silent.
 */
package com.elnorex.other;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.elnorex.R;
import com.elnorex.RGPreferences;
import com.elnorex.run.RunManager;
import com.elnorex.type.Waypoint;
import com.elnorex.utility.DistanceFormatter;
import com.elnorex.utility.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pebble {
	private PebbleKit.PebbleDataReceiver sportsDataHandler = null;
	/**
	 * Shared by all instances and the static methods; the receivers below flip it as the watch
	 * connects or drops.
	 */
	private static boolean connected;
	/**
	 * Set by the constructor; every static method that talks to the watch uses it, so one instance
	 * must be built first.
	 */
	private static Context context;

	public Pebble(Activity activity, Context context) {
		Pebble.context = context;
		// Determine if there is a Pebble watch connected
		connected = PebbleKit.isWatchConnected(Pebble.context);
		if (connected) {
			// Register handler
			setupHandler(activity);
			// If watch disconnects/reconnects
			PebbleKit.registerPebbleConnectedReceiver(Pebble.context, new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					System.out.println("Pebble connected!");
					connected = true;
				}
			});
			PebbleKit.registerPebbleDisconnectedReceiver(Pebble.context, new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					System.out.println("Pebble disconnected!");
					connected = false;
				}
			});
			// Make sure units are set on the watch
			changeUnitsOnWatch();
		}
	}
	
	private void setupHandler(Activity activity) {
		sportsDataHandler = new PebbleKit.PebbleDataReceiver(Constants.SPORTS_UUID) {
			@Override
			public void receiveData(Context context, int transactionId, PebbleDictionary data) {
				// Button pressed on the watch
				int buttonPress = data.getUnsignedIntegerAsLong(Constants.SPORTS_STATE_KEY).intValue();
				// Change units on watch
				changeUnitsOnWatch();
				if (buttonPress == 1) {
					// Pause run
					RunManager.getInstance().pauseRun(true);
				} else if (buttonPress == 2) {
					// Start run
					RunManager.getInstance().startRun();
				}

				// Confirm we received the data
				PebbleKit.sendAckToPebble(context, transactionId);
			}
		};

		// Finally, register the receiver
		PebbleKit.registerReceivedDataHandler(activity, sportsDataHandler);
	}

	public static void startWatchApp() {
		if (connected) {
			// Update units
			changeUnitsOnWatch();
			// Update time, distance, and pace before starting
			PebbleDictionary data = new PebbleDictionary();
			// Time
			data.addString(Constants.SPORTS_TIME_KEY, "00:00");
			// Distance
			data.addString(Constants.SPORTS_DISTANCE_KEY, "0");
			// Pace
			data.addString(Constants.SPORTS_DATA_KEY, "0:00");
			// Zeroed time, distance and pace go out before the app is launched, so it opens on
			// fresh values.
			PebbleKit.sendDataToPebble(context, Constants.SPORTS_UUID, data);
			// Start the watchapp
			PebbleKit.startAppOnPebble(context, Constants.SPORTS_UUID);
			// customizeApp then sets the app's name and icon on the watch.
			customizeApp();
		}
	}

	public static void stopWatchApp() {
		if (connected) {
			PebbleKit.closeAppOnPebble(context, Constants.SPORTS_UUID);
		}
	}

	public static void updateTime(double time) {
		if (connected) {
			String timeText = Utility.getTimeShort(time);
			PebbleDictionary data = new PebbleDictionary();
			// Each update sends a dictionary with a single key, so the other fields on the watch
			// keep their values.
			data.addString(Constants.SPORTS_TIME_KEY, timeText);
			PebbleKit.sendDataToPebble(context, Constants.SPORTS_UUID, data);
		}
	}

	public static void updateDistance(double distance) {
		if (connected) {
			String distanceText = DistanceFormatter.formatDistanceSimple(distance);
			PebbleDictionary data = new PebbleDictionary();
			data.addString(Constants.SPORTS_DISTANCE_KEY, distanceText);
			PebbleKit.sendDataToPebble(context, Constants.SPORTS_UUID, data);
		}
	}

	public static void updatePace(String pace) {
		if (connected) {
			PebbleDictionary data = new PebbleDictionary();
			data.addString(Constants.SPORTS_DATA_KEY, pace);
			PebbleKit.sendDataToPebble(context, Constants.SPORTS_UUID, data);
		}
	}
	
	public static void displayTurn(Waypoint waypoint) {
		if (connected) {
			// Turn directions go as a generic Pebble notification broadcast rather than through
			// the sports app, with a JSON array holding one title and body object.
			final Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");

			final Map<String, String> data = new HashMap<String, String>();
			data.put("title", "Direction");
			data.put("body", waypoint.getOutputText(false));
			final JSONObject jsonData = new JSONObject(data);
			final String notificationData = new JSONArray().put(jsonData).toString();

			i.putExtra("messageType", "PEBBLE_ALERT");
			i.putExtra("sender", "MyAndroidApp");
			i.putExtra("notificationData", notificationData);

			context.sendBroadcast(i);
		}
	}

	public static void changeUnitsOnWatch() {
		if (connected) {
			PebbleDictionary data = new PebbleDictionary();
			// The preference is read at each call, so calling this again after the setting changes
			// brings the watch up to date.
			data.addUint8(Constants.SPORTS_UNITS_KEY, (byte) (RGPreferences.isMiles ? Constants.SPORTS_UNITS_IMPERIAL : Constants.SPORTS_UNITS_METRIC));
			PebbleKit.sendDataToPebble(context, Constants.SPORTS_UUID, data);
		}
	}
	
	public static void customizeApp() {
		// Not guarded by connected; it needs the static context set by the constructor.
		Bitmap buttons = BitmapFactory.decodeResource(context.getResources(), R.drawable.pebble_icon_small);
		PebbleKit.customizeWatchApp(context, Constants.PebbleAppType.SPORTS, "TrackRun", buttons);
	}

}
