/*
 * Reads routes from the local route database, filters them by group, and fetches a single route by
 * id. The by-id lookup checks the local database first and asks ParseManager only when the route
 * is not stored locally. Either way, the result reaches the caller only through the
 * GetRouteInterface callback.
 */
package com.elnorex.route;

import android.app.Activity;

import com.parse.ParseObject;
import com.elnorex.data.GetRouteInterface;
import com.elnorex.data.ParseInterface;
import com.elnorex.data.ParseManager;
import com.elnorex.data.RouteDBHandler;
import com.elnorex.type.Route;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoutesGetter {

    //get all downloadable routes form local db
    private static ArrayList<Route> getDownloadedRoutes(final Activity activity) {
        return new RouteDBHandler(activity).getAllRoutes(null);
    }

    //get all downloadable routes filtered by group
    public static ArrayList<Route> getDownloadRoutesByGroup(final Activity activity, String group) {
        ArrayList<Route> routeList = new ArrayList<>();
        ArrayList<Route> parseRoutes = getDownloadedRoutes(activity);
        for(Route route : parseRoutes){
            // Membership is decided by List.contains on the route's groups array, so the group
            // must match an entry exactly.
            if(Arrays.asList(route.groups).contains(group)){
                routeList.add(route);
            }
        }
        return routeList;
    }

    //get route by id
    public static void getRoute(final Activity activity, String routeId, final GetRouteInterface routeCallback) {
        Route route = new RouteDBHandler(activity).getRoute(routeId);
        // A local hit calls the callback directly; otherwise it is called from the Parse query's
        // completion.
        if(route == null) {
            ParseManager.getParseRouteById(routeId, new ParseInterface() {
                @Override
                public void onComplete(List<ParseObject> list) {
                    // Only the first object of the Parse result list is turned into a Route.
                    routeCallback.onComplete(new Route(list.get(0)));
                }
            });
        }else{
            routeCallback.onComplete(route);
        }
    }
}
