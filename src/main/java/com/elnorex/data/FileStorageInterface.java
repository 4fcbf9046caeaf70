/*
 * Callback receiving a route and the text saved or read for it.
 */
package com.elnorex.data;

import com.elnorex.type.Route;

public interface FileStorageInterface {
	
	public void onComplete(Route route,String result);
}
