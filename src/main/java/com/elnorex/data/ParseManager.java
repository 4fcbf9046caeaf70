package com.elnorex.data;

import com.google.android.gms.maps.model.LatLng;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.elnorex.Search;
import com.elnorex.groups.GroupActivity;
import com.elnorex.groups.GroupsFragment;
import com.elnorex.gui.GUIManager;
import com.elnorex.logbook.LogbookManager;
import com.elnorex.type.Group;
import com.elnorex.type.Route;
import com.elnorex.type.Run;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static queries and writes on the Parse classes: Route (saved by SaveRouteToParse, read by
 * new Route(ParseObject)), Group, Run (the logbook runs that the tracker server stores, with the
 * user's object id as text in userId), Subscription (read by MyPurchases), AppStart and RunFile.
 * Every answer arrives on the main thread. A failed route query shows in the routes header
 * through GUIManager, which offers to log in again when the session token is no longer valid.
 */
public class ParseManager {

	/**
	 * Routes this close to a point are the routes in its area. RoutesManager asks again only once
	 * the map has moved 25 km from where it last asked, so twice that covers every point within
	 * 25 km of any camera position in between.
	 */
	private static final double AREA_RADIUS_KM = 50;

	public static void getParseRouteById(String routeId, final ParseInterface callback) {
		ParseQuery.getQuery("Route").getInBackground(routeId, new GetCallback<ParseObject>() {
			public void done(ParseObject route, ParseException e) {
				if (e == null)
					callback.onComplete(Arrays.asList(route));
				else
					routesFailed(e);
			}
		});
	}

	/**
	 * The routes that the logged-in user created.
	 */
	public static void getMyRoutes(ParseInterface callback) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Route");
		query.whereEqualTo("creator", ParseUser.getCurrentUser().getObjectId());
		query.findInBackground(routesFound(callback));
	}

	/**
	 * Routes starting within AREA_RADIUS_KM of the point, nearest first.
	 */
	public static void getParseGeoPoints(LatLng center, ParseInterface callback) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Route");
		query.whereWithinKilometers("start", new ParseGeoPoint(center.latitude, center.longitude), AREA_RADIUS_KM);
		query.findInBackground(routesFound(callback));
	}

	/**
	 * Routes whose name contains the text in any case, nearest to the point first.
	 */
	public static void getParseResultsByQuery(String query, LatLng center, ParseInterface callback) {
		ParseQuery<ParseObject> routes = ParseQuery.getQuery("Route");
		routes.whereMatches("name", Pattern.quote(query), "i");
		routes.whereNear("start", new ParseGeoPoint(center.latitude, center.longitude));
		routes.findInBackground(routesFound(callback));
	}

	public static void DeleteParseRouteById(String routeId, final ParseInterface callback) {
		final ParseObject route = ParseObject.createWithoutData("Route", routeId);
		route.deleteInBackground(new DeleteCallback() {
			public void done(ParseException e) {
				if (e == null)
					callback.onComplete(Arrays.asList(route));
				else
					routesFailed(e);
			}
		});
	}

	/**
	 * Hands the routes whose group list holds the group to the group's screen.
	 */
	public static void getParseRoutesForGroup(String groupName, final GroupActivity activity) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Route");
		query.whereContainsAll("group", Arrays.asList(groupName));
		query.findInBackground(routesFound(new ParseInterface() {
			public void onComplete(List<ParseObject> objects) {
				ArrayList<Route> routes = new ArrayList<Route>();
				for (ParseObject p : objects) {
					if (p.has("jsonFile"))
						routes.add(new Route(p));
				}
				activity.displayRoutes(routes);
			}
		}));
	}

	private static FindCallback<ParseObject> routesFound(final ParseInterface callback) {
		return new FindCallback<ParseObject>() {
			public void done(List<ParseObject> routes, ParseException e) {
				if (e == null)
					callback.onComplete(routes);
				else
					routesFailed(e);
			}
		};
	}

	private static void routesFailed(ParseException e) {
		GUIManager.changeRoutesFoundFeedback(false, false, -1, e.getCode(), e.getMessage());
	}

	/**
	 * Adds every group on the server to the list; the groups already listed keep their place. An
	 * answer that arrives while a search is shown is dropped, as RoutesManager drops area routes.
	 */
	public static void getParseGroups(GroupsFragment fragment) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Group");
		query.orderByAscending("name");
		query.findInBackground(groupsFound(fragment, true));
	}

	/**
	 * Adds the groups whose name or description contains the text in any case, as the local
	 * search in GroupDBHandler matches them.
	 */
	public static void getParseGroupsFromQuery(String query, GroupsFragment fragment) {
		ParseQuery<ParseObject> byName = ParseQuery.getQuery("Group");
		byName.whereMatches("name", Pattern.quote(query), "i");
		ParseQuery<ParseObject> byDescription = ParseQuery.getQuery("Group");
		byDescription.whereMatches("description", Pattern.quote(query), "i");
		ParseQuery<ParseObject> groups = ParseQuery.or(Arrays.asList(byName, byDescription));
		groups.orderByAscending("name");
		groups.findInBackground(groupsFound(fragment, false));
	}

	private static FindCallback<ParseObject> groupsFound(final GroupsFragment fragment, final boolean all) {
		return new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				if (e != null) {
					System.out.println("groups query failed: " + e.getMessage());
					return;
				}
				if (all && Search.inSearchMode)
					return;
				ArrayList<Group> groups = new ArrayList<Group>();
				for (ParseObject p : objects)
					groups.add(toGroup(p));
				fragment.displayResults(groups, false);
			}
		};
	}

	/**
	 * Follows the group: stores the server's copy of it in the local group database.
	 */
	public static void addParseGroupFromNameList(String groupName) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Group");
		query.whereEqualTo("name", groupName);
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject group, ParseException e) {
				if (e == null)
					new GroupDBHandler(Parse.getApplicationContext()).addGroup(toGroup(group));
				else
					System.out.println("group not followed: " + e.getMessage());
			}
		});
	}

	/**
	 * The start point must be present, as GroupDBHandler.addGroup stores its coordinates.
	 */
	private static Group toGroup(ParseObject p) {
		ParseGeoPoint start = p.getParseGeoPoint("start");
		return new Group(p.getString("name"), p.getString("description"), p.getString("imageURL"), p.getString("iconURL"),
				p.getString("address"), p.getString("website"), p.getString("phoneNumber"), p.getInt("officialStatus"),
				p.getBoolean("isPublic"), start.getLatitude(), start.getLongitude());
	}

	/**
	 * The user's newest logbook runs on the server, at most first of them.
	 */
	public static void getParseRunsById(String userObjectId, int first, int last, final ParseInterface callback) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Run");
		query.whereEqualTo("userId", userObjectId);
		query.orderByDescending("startTime");
		query.setLimit(first);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> runs, ParseException e) {
				if (e == null)
					callback.onComplete(runs);
				else
					System.out.println("runs query failed: " + e.getMessage());
			}
		});
	}

	/**
	 * Gives LogbookManager the number of runs to download, at most last.
	 */
	public static void queryRunsCount(String userObjectId, final int last) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Run");
		query.whereEqualTo("userId", userObjectId);
		query.countInBackground(new CountCallback() {
			public void done(int count, ParseException e) {
				if (e == null)
					LogbookManager.setTotalCount(Math.min(count, last));
				else
					System.out.println("runs count failed: " + e.getMessage());
			}
		});
	}

	/**
	 * Keeps a copy of the run's JSON file on the server for the logged-in user, readable by that
	 * user only; without a user there is no one to keep it for.
	 */
	public static void saveJSONFile(Run run) {
		ParseUser user = ParseUser.getCurrentUser();
		if (user == null)
			return;
		ParseObject runFile = new ParseObject("RunFile");
		runFile.put("userId", user.getObjectId());
		runFile.put("runId", run.id);
		runFile.put("jsonFile", new ParseFile(Parse.getApplicationContext().getFileStreamPath(run.jsonFileName), "application/json"));
		runFile.setACL(new ParseACL(user));
		runFile.saveInBackground();
	}

	/**
	 * Records where the app started, with the user if one is logged in; only the master key reads
	 * it back.
	 */
	public static void sendStartAppLocationToParse(LatLng location) {
		ParseObject appStart = new ParseObject("AppStart");
		appStart.put("location", new ParseGeoPoint(location.latitude, location.longitude));
		if (ParseUser.getCurrentUser() != null)
			appStart.put("userId", ParseUser.getCurrentUser().getObjectId());
		appStart.setACL(new ParseACL());
		appStart.saveInBackground();
	}

	/**
	 * A Google Play subscription that MyPurchases.checkParseSubs read back: a buy type from
	 * billing renews it for another period, none means billing no longer knows the purchase and
	 * it ends now.
	 */
	public static void updateParseSubscription(String objectId, String buyType) {
		ParseObject subscription = ParseObject.createWithoutData("Subscription", objectId);
		if (buyType == null) {
			subscription.put("status", "canceled");
			subscription.put("endDate", new Date());
		} else {
			subscription.put("renewInterval", buyType);
			subscription.put("status", "active");
			subscription.put("endDate", periodEnd(buyType));
		}
		subscription.saveInBackground();
	}

	/**
	 * Stores a subscription bought through Google Play for the logged-in user, in the fields
	 * that MyPurchases.checkParseSubs reads.
	 */
	public static void addSubscriptionToParse(String buyType) {
		ParseObject subscription = new ParseObject("Subscription");
		subscription.put("userId", ParseUser.getCurrentUser().getObjectId());
		subscription.put("renewInterval", buyType);
		subscription.put("sourcePlatform", "googleplay");
		subscription.put("status", "active");
		subscription.put("endDate", periodEnd(buyType));
		subscription.setACL(new ParseACL(ParseUser.getCurrentUser()));
		subscription.saveInBackground();
	}

	/**
	 * The end of one paid period counted from now: a year for "Yearly", else a month.
	 */
	private static Date periodEnd(String buyType) {
		Calendar cal = Calendar.getInstance();
		cal.add(buyType.equals("Yearly") ? Calendar.YEAR : Calendar.MONTH, 1);
		return cal.getTime();
	}
}
