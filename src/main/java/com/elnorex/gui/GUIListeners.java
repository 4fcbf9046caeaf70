/*
 * Holds helper checks for the routes screen: unwrap walks a context chain to its Activity, and
 * isNetworkAvailable reports whether an active network is connected.
 */
package com.elnorex.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.elnorex.route.RoutesFragment;

public class GUIListeners {
	RoutesFragment routesFragment;
	
	public GUIListeners(){}
	
	public GUIListeners(RoutesFragment routesFragment){
		this.routesFragment = routesFragment;
	}

	/**
	 * Follows getBaseContext through wrappers until an Activity appears; if the chain ends on a
	 * context that is not an Activity, the cast throws ClassCastException.
	 */
	private static Activity unwrap(Context context) {
		while(!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper)context).getBaseContext();
		}  

		return (Activity)context;
	}
	
	public boolean isNetworkAvailable(View view) {
		ConnectivityManager connectivityManager = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // When there is no active network the call returns null, which counts as unavailable.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
}
