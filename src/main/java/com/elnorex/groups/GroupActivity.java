/*
 * Shows one group received through the intent: its banner, name, website, description, verified
 * badge, a follow toggle and a list of its routes. Routes from the downloaded store are shown
 * first, and ParseManager is then asked for the group's routes with this activity. displayRoutes
 * merges each list it gets into the routes field, rebuilds and sorts the list, and opens
 * RouteActivity for a tapped row. Following is stored locally through GroupDBHandler, and
 * GroupsFragment.refresh is set on each toggle.
 */
package com.elnorex.groups;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnorex.R;
import com.elnorex.RouteActivity;
import com.elnorex.data.GroupDBHandler;
import com.elnorex.data.ParseManager;
import com.elnorex.gui.GroupsListAdapter;
import com.elnorex.route.RoutesGetter;
import com.elnorex.type.Group;
import com.elnorex.type.Route;
import com.elnorex.utility.DistanceFormatter;
import com.elnorex.utility.DownloadTask;
import com.elnorex.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupActivity extends Activity {

	/**
	 * Read from the intent extra "group"; onCreate uses its fields without a null check, so the
	 * extra must be present.
	 */
	private Group group;
	/**
	 * Current follow state, seeded from group.isFollowed and flipped by the button. The listener
	 * reads this flag, not the group object.
	 */
	private boolean isFollowed = false;
	/**
	 * Saved so anonymous listeners can use the activity as a Context.
	 */
	private Activity activity;
	/**
	 * All routes shown so far. It is kept across displayRoutes calls, so each new list is merged
	 * in rather than replacing the old one.
	 */
	ArrayList<Route> routes = new ArrayList<>(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.activity_group);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		Intent intent = getIntent();
		group = (Group)intent.getParcelableExtra("group");	
		
		setFields();
		// Local routes are shown at once. The Parse request receives this activity, so
		// displayRoutes can merge later results into the same list.
		displayRoutes(RoutesGetter.getDownloadRoutesByGroup(this, group.name));
		
		ParseManager.getParseRoutesForGroup(group.name, this);
	}

	private void setFields() {
		// Banner Image
		String imageURL = group.imageURL;
        ImageView banner_imageView = (ImageView) findViewById(R.id.group_banner);
        // Only a non-empty URL starts a download; otherwise the layout's banner is left as it is.
        if (imageURL != null && imageURL.length() > 0)
			new DownloadTask(banner_imageView).execute(imageURL);
		
		// Group Name
        TextView name = (TextView) findViewById(R.id.group_name);
        name.setText(group.name);
        
        // Group Website
        String website = group.website;
        // The website view is filled in and made visible only when the group has a non-empty
        // website.
        if(website != null && website.length() > 0) {
        	TextView web = (TextView) findViewById(R.id.group_website);
            web.setText(website);
            web.setVisibility(View.VISIBLE);
        }
        
        // Group Description
        TextView description = (TextView) findViewById(R.id.group_description);
        description.setText(group.description);
        description.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Group Verified
        if(group.officialStatus == 1) {
        	// Only officialStatus 1 shows the verified block.
        	LinearLayout official = (LinearLayout) findViewById(R.id.group_official);
        	official.setVisibility(View.VISIBLE);
        }
        
        // Button 
        final Button group_follow_button = (Button) findViewById(R.id.group_follow_btn);
		// Starts in the followed look when the group arrives already followed.
		if(group.isFollowed) {
			isFollowed = true;
			group_follow_button.setText(R.string.group_unfollow);
			group_follow_button.setBackgroundColor(getResources().getColor(R.color.dark_grey, null));
			group_follow_button.setPadding(8, 0, 8, 0);
		}
		
		group_follow_button.setOnClickListener(new View.OnClickListener() {
	    	
            @Override
            public void onClick(View v) { 
                GroupDBHandler groupDbHandler = new GroupDBHandler(activity);
                // Adds or deletes the group in the local table, then updates the label, colour and
                // flag. The static GroupsFragment.refresh is set in both cases.
                if(!isFollowed) { 
    				//add the group to the local list
                	groupDbHandler.addGroup(group);
    				group_follow_button.setText(R.string.group_unfollow);
    				group_follow_button.setBackgroundColor(getResources().getColor(R.color.dark_grey, null));
    				group_follow_button.setPadding(8, 0, 8, 0);
    				isFollowed = true;
    			} else {
    				groupDbHandler.deleteGroup(group);
    				group_follow_button.setText(R.string.group_follow);
    				group_follow_button.setBackgroundColor(getResources().getColor(R.color.blue, null));
    				isFollowed = false;
            	}
    			GroupsFragment.refresh = true;
            }
	    });
	}
	
	public void displayRoutes(ArrayList<Route> downWebRoutes) {
		// Get downloaded and web routes data and cancel duplicates
		downWebRoutes.removeAll(routes);
		// removeAll first drops from the new list every route already shown, using Route's equals,
		// so each route is kept once. This also removes items from the list the caller passed in.
		routes.addAll(downWebRoutes);
		
		ArrayList<Map<String, String>> routeMapList = new ArrayList<>();
		// The map list is rebuilt from every stored route on each call.
		for(Route route : routes) {
			HashMap<String, String> map = new HashMap<>();
			map.put("id", route.id);
			map.put("name", route.name);
			map.put("distance", DistanceFormatter.formatDistanceSmall(route.distance));
			map.put("location", route.location);
			map.put("description", route.description);
			map.put("updated", route.lastUpdated);
			// Debug print; it uses print, so successive values run together on one line.
			System.out.print("lup" + route.lastUpdated);
			map.put("unit", DistanceFormatter.getUnitSuffix());
			routeMapList.add(map);
		}
		
		// Sort routes by last update, newest first
		if (routeMapList.size() > 1){
			// Turns each "updated" string into a Date via Utility.setStringtoDate and compares the
			// millisecond times as decimal strings. Second is compared against first, so later
			// updates sort first. If either map is null, the comparator returns 0.
			class MapComparator implements Comparator<Map<String, String>>{
			    private final String key;

			    public MapComparator(String key) {
			        this.key = key;
			    }

			    public int compare(Map<String, String> first,
			    		Map<String, String> second) {
			        String firstValue = null;
			        String secondValue = null;
			    	if(second != null)
			        	secondValue = String.valueOf(Utility.setStringtoDate(second.get(key)).getTime());
			        if(first != null)
			        	firstValue = String.valueOf(Utility.setStringtoDate(first.get(key)).getTime());
			        
			        if(secondValue != null && firstValue != null)
			        	return secondValue.compareTo(firstValue);
			        else
			        	return 0;
			    }
			}
			// Sorting runs only when there are at least two entries.
			Collections.sort(routeMapList, new MapComparator("updated") );
		}
		
		ListView generalRoutesListView = (ListView) findViewById(R.id.group_routes_list);
		// Only these keys are bound to row views; description and updated stay in the maps but are
		// not displayed.
		String[] from = new String[] { "id", "name", "distance", "location", "unit"};
        int[] to = new int[] { R.id.route_list_id, R.id.route_list_name, R.id.route_list_dist,  R.id.route_list_location, R.id.route_list_unit};
        
        // Prepare the list adapter
        GroupsListAdapter adapter = new GroupsListAdapter(this, routeMapList, R.layout.route_list_item, 
        												from, to);

        // Set the adapter for the list view
        
        generalRoutesListView.setAdapter(adapter);
        
        generalRoutesListView.setClickable(true);
        // Set the list view item click listener
        generalRoutesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The route is found from the id shown in the row, not from position, so the
                // lookup does not depend on list order. If no route matches, a null route is put
                // in the bundle.
                final TextView clickedView = (TextView) view.findViewById(R.id.route_list_id);
                String idForListen = clickedView.getText().toString();
                Route clickedRoute = null;
                
                for(Route route : routes) {
                	if(route.id.equals(idForListen)) {
                		clickedRoute = route;
                		break;
                	}
                }
                Intent intent = new Intent(activity, RouteActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("route", clickedRoute);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });   
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group, menu);
		return true;
	}

	// Manage clicks on bar items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the activity; super is still called for every item.
		if(item.getItemId() == android.R.id.home) //back button
            finish();         
        return super.onOptionsItemSelected(item);
	}

}
