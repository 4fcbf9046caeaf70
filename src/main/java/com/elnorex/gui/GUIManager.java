/*
 * Static helpers drive the routes list screen. setup stores the screen's view, its activity and a
 * GUIListeners, and must run before changeRoutesFoundFeedback can show anything. displayResults
 * binds route rows to a RoutesListAdapter and hands taps to the RoutesFragment. selectItem and
 * unselectItem keep RoutesListAdapter's static current route and position in step, so that adapter
 * scrolls to the chosen row. The addToList helpers turn a Route into a string map, and
 * changeRoutesFoundFeedback writes the route count and status and raises a dialog for token
 * errors.
 */
package com.elnorex.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.elnorex.R;
import com.elnorex.Search;
import com.elnorex.other.LoginActivity;
import com.elnorex.route.RoutesFragment;
import com.elnorex.type.Route;
import com.elnorex.utility.DistanceFormatter;
import com.elnorex.utility.MapLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GUIManager{
	private static GUIListeners guiListeners;
	private static View view;
	private static View currentRouteView;
	/**
	 * The last non-negative count reported, kept so that calls passing a negative count reuse it.
	 */
	private static int routeNumber; 
	private static Activity activity;
	
	private static FrameLayout button_buy;
	private static ImageView button_run;
	private static ImageView button_download;
	private static Button butt_buy;

	private static Button button_save;
	private static Button button_details;

	public static void setup(View view, RoutesFragment routesFragment){
		GUIManager.view = view;
		GUIManager.activity = routesFragment.getActivity();
		guiListeners = new GUIListeners(routesFragment);
	
	}

/**
 * Publishes the route and position to RoutesListAdapter, whose getView scrolls to that row. It
 * then searches only the rows currently laid out, so a route whose row is off screen leaves
 * currentRouteView at its old value.
 */
public static void selectItem(ListView listView,int listPosition, Route route)
{
	unselectItem();

	listView.setSelection(listPosition);
	RoutesListAdapter.currentRoute=route;
	RoutesListAdapter.listPosition=listPosition;
	 for (int i = 0; i < listView.getChildCount();i++) {
		 View v =listView.getChildAt(i);
	    if(((TextView) v.findViewById(R.id.route_list_id)).getText().toString().equals(route.id))
	    {
	    	currentRouteView = v;
	    	break;
	    }
	    }

}
public static void unselectItem()
{
	// currentRoute is cleared only if an earlier selectItem recorded a row view.
	if(currentRouteView!=null)
 RoutesListAdapter.currentRoute=null;
}
	public static ListView displayResults(ArrayList<Map<String, String>> routesList, View view, final RoutesFragment routeFragment) {

		ListView listView = (ListView) view.findViewById(R.id.list_view);
		
		String[] from = {"id", "name", "distance", "location", "unit"};
		int[] to = {R.id.route_list_id, R.id.route_list_name, R.id.route_list_dist, R.id.route_list_location, R.id.route_list_unit};
		RoutesListAdapter adapter = new RoutesListAdapter(view.getContext(), routesList,
		        R.layout.route_list_item, from, to);

		listView.setAdapter(adapter);
		listView.setClickable(true);

		// Registered so that RoutesListAdapter.getView can scroll this list.
		RoutesListAdapter.listView=listView;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				System.out.println("Route clicked");

				// The route is found by the id text bound into the tapped row, not by its list
				// position.
				TextView idView = (TextView) view.findViewById(R.id.route_list_id);
				String routeId = idView.getText().toString();
				routeFragment.changeRoute(routeId);
				
				routeFragment.launchRouteActivity();


			}
		});

		// Reports success with no request pending and the row count; for example, 12 rows show
		// "12" followed by the routesFound string.
		changeRoutesFoundFeedback(true,false, routesList.size(), 0, "");
		
		return listView;
	}

	public static int addToList(Map<String, String> row, ArrayList<Map<String, String>> routesList){
		routesList.add(row);
		// Returns the new row's index, which is the size before the add.
		return routesList.size()-1;
	}
	
	public static int removeFromList(int position, ArrayList<Map<String, String>> routesList){
		routesList.remove(position);
		// Returns the last index after removal, not the removed position: removing from 5 rows
		// leaves 4 and returns 3, and removing the only row returns -1.
		return routesList.size()-1;
	}
	
	public static int addToList(Route route, ArrayList<Map<String, String>> routesList) {
		Map<String,String> row = new HashMap<String,String>();
		row.put("id", route.id);
		row.put("name", route.name);
		row.put("distance", DistanceFormatter.formatDistanceSmall(route.distance));
		row.put("location", route.location);
		row.put("description", route.description);
		row.put("unit", DistanceFormatter.getUnitSuffix());
		return addToList(row, routesList);
	}

	public static void changeButtonToRun() {
		button_run.setVisibility(View.VISIBLE);
		button_download.setVisibility(View.GONE);
		button_buy.setVisibility(View.GONE);
	}

	public static void changeButtonToDownload() {
		button_run.setVisibility(View.GONE);
		button_download.setVisibility(View.VISIBLE);
		button_buy.setVisibility(View.GONE);
	}

	private static void changeButtonToPay() {
		button_run.setVisibility(View.GONE);
		button_download.setVisibility(View.GONE);
		button_buy.setVisibility(View.VISIBLE);
	}

	private static void changeButtonToNone() {
		button_run.setVisibility(View.GONE);
		button_download.setVisibility(View.GONE);
		button_buy.setVisibility(View.GONE);
	}

	public static void changeRoutesFoundFeedback(boolean success, boolean isRequesting, int receivedRouteNumber, int errorCode, String errorMessage){
		
		// A negative count keeps the previous routeNumber, so a status update can be sent without
		// a count.
		if(receivedRouteNumber >= 0){
			routeNumber = receivedRouteNumber;
		}
		// Before setup, view is null and nothing is shown.
		if (view != null){
			TextView routes_num_view = ((TextView) view.findViewById(R.id.routes_num));
			String full_message = routeNumber + " " + activity.getString(R.string.routesFound);
			// Success while a request is running adds a searching or loading line, chosen by
			// Search.inSearchMode; success with no request running shows only the count.
			if(success && isRequesting){
				if(Search.inSearchMode){
					full_message = full_message + "\n" + activity.getString(R.string.searchRoutes) + "...";
				}
				else{
					full_message = full_message + "\n" + activity.getString(R.string.loadingRoutes) + "...";
				}
			}
			else if(!success){
				full_message = full_message + "\n" + activity.getString(R.string.serverError) + "\n" + activity.getString(R.string.ServerErrorloginAgain);

				AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
				alertDialog.setTitle(activity.getString(R.string.serverError));
				String message = activity.getString(R.string.ServerErrorloginAgain) + "\n" + activity.getString(R.string.contactSupport);
				Boolean relog=false;
				// Only an error message containing "token" raises the dialog; other failures
				// change just the status text.
				if(errorMessage.contains("token"))
				{
					message=activity.getString(R.string.loginAgain);
					relog=true;
				}

				if(relog){
				alertDialog.setMessage("Error:"+ errorCode + " " + errorMessage + "\n" + message);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OK),
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The Parse user is logged out before LoginActivity opens, so the user
						// must sign in again.
						ParseUser.logOut();
						Intent intent = new Intent(activity,LoginActivity.class);
						activity.startActivity(intent);
					}
				});
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				alertDialog.show();
				}
			}	
			routes_num_view.setText(full_message);
			
		}		
	}
	
	private static void sendEmail(final String error, final Activity activity){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android Server Error Report");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, error);
		// If no app on the device can handle the send intent, startActivity throws
		// ActivityNotFoundException, which is caught and ignored.
		try {
			activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
		}
	}


	public static void changeActionBar(boolean showUp, Activity activity){
		if(showUp){
			activity.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		else{
			activity.getActionBar().setDisplayHomeAsUpEnabled(false);
		}

		// Rebuilds the options menu so that it matches the new up-button state.
		activity.invalidateOptionsMenu();
		MapLoader.update(0);

	}
}
