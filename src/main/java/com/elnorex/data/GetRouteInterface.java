/*
 * Callback that receives a single Route result.
 */
package com.elnorex.data;

import com.elnorex.type.Route;

public interface GetRouteInterface {
	public void onComplete(Route routeResult);
}
