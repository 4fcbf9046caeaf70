/*
 * Shows one route taken from the launching Intent's "route" extra: its details, its track on a
 * map, and buttons whose visibility depends on whether the route is downloaded, who created it and
 * whether it is paid. The same route is written to the static RoutesManager.currentRoute, which
 * the remove, delete and update paths read when they run and then clear or replace. Downloading
 * saves the route file through FileStorage, keeps the file text in routeFile and parses
 * coordinates from it. Starting a run strips the "track" key from that text and hands it, with the
 * parcelable route, to RunActivity. Removal, deletion and update pass through a confirmation
 * dialog or a network check, then redraw the buttons with closeFloatingButtons followed by local
 * overrides.
 */
package com.elnorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.MapFragment;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.elnorex.data.FileStorage;
import com.elnorex.data.FileStorageInterface;
import com.elnorex.data.ParseInterface;
import com.elnorex.data.ParseManager;
import com.elnorex.data.RouteDBHandler;
import com.elnorex.location.LocManager;
import com.elnorex.map.MapCallback;
import com.elnorex.map.MapListener;
import com.elnorex.map.MapManager;
import com.elnorex.map.RouteMapManager;
import com.elnorex.purchases.PurchaseScreen;
import com.elnorex.route.RoutesManager;
import com.elnorex.run.RunActivity;
import com.elnorex.run.RunManager;
import com.elnorex.type.Route;
import com.elnorex.utility.Distance;
import com.elnorex.utility.DistanceFormatter;
import com.elnorex.utility.MyMath;
import com.elnorex.utility.RouteParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteActivity extends Activity {
	
	private Button button_run;
	private Button button_download;
	private Button button_expand;
	private Button button_expand_cancel;
	private Button button_remove;
	private Button button_delete;
	private Button button_buy;
	private Button button_update;
	private Button button_virtual_option;
	private Route route;
	private Activity activity;
	/**
	 * JSON text of the stored route file, filled from FileStorage callbacks; while it is null,
	 * parseRouteFile hands RunActivity an empty string.
	 */
	private String routeFile;
	private RouteMapManager mapManager;
	
	/**
	 * Set true by the actions here that change a route's download, purchase or run state; nothing
	 * in this class sets it back to false.
	 */
	public static boolean guiChanges;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.activity_route);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		// set global variables
        button_run = (Button) findViewById(R.id.download_run_btn);
        button_virtual_option = (Button) findViewById(R.id.virtual_option_button);
        button_download = (Button) findViewById(R.id.route_download_button);
		button_expand = (Button) findViewById(R.id.expand_button);
		button_expand_cancel = (Button) findViewById(R.id.expand_button_cancel);
        button_remove = (Button) findViewById(R.id.remove_button);
		button_delete = (Button) findViewById(R.id.delete_button);
		button_buy = (Button) findViewById(R.id.buy_button);		
		button_update = (Button) findViewById(R.id.update_button);
        
        route = getIntent().getParcelableExtra("route");
        // The delete, removal and update act on RoutesManager.currentRoute, which a group's page
        // does not set: this screen's route is the current one.
        RoutesManager.currentRoute = route;
        // Must follow the assignment above, since both methods read RoutesManager.currentRoute at
        // the moment they are called.
        routeDeleteListener(button_delete);
        routeUnloadListener(button_remove);
        
        // Buttons start from their layout visibility; each block below overrides only some of
        // them, so a later block wins over an earlier one.
        if (route!=null && route.isDownloaded) {
        	button_virtual_option.setVisibility(View.VISIBLE);
            button_run.setVisibility(View.VISIBLE);
            button_expand.setVisibility(View.VISIBLE);
            button_buy.setVisibility(View.GONE);
        } 
        
        // The creator also gets the expand button, which reveals the edit actions, even for a
        // route that is not downloaded.
        if (ParseUser.getCurrentUser () != null) { 
        	if (ParseUser.getCurrentUser ().getObjectId().equals(route.creator)) {
        		button_expand.setVisibility(View.VISIBLE);
        	}
     	}
        
        
        if (!route.isDownloaded) {
        	button_virtual_option.setVisibility(View.GONE);
        	button_run.setVisibility(View.GONE);
            button_download.setVisibility(View.VISIBLE);
        } 
          
        // Runs after the download checks, so a paid route with a subscription below zero shows buy
        // instead of download, even when it is downloaded.
        if (route.cost != null) {
        	if (route.cost.equals("paid")) {
        		if(MainActivity.subscription < 0) {
        			button_download.setVisibility(View.GONE);
        			button_buy.setVisibility(View.VISIBLE);
        		}
        	}
        }
        
        setupUI(route);
        
        // The callback runs once the map is ready. A downloaded route cancels any pending URL
        // fetch in RouteParser and is drawn from the stored file; otherwise points are fetched
        // from route.url, and nothing is fetched when that is null.
        mapManager = new RouteMapManager((MapFragment) getFragmentManager().findFragmentById(R.id.map), new MapCallback() {
	   		 public void mapInitialized(final MapManager manager) {
	   			new MapListener(manager.getMap());
	   			if (route.isDownloaded) {
	   				if (RouteParser.getPointsTask != null) {
		   				RouteParser.getPointsTask.cancel(true);
		   	 		}
	   				FileStorage storage = new FileStorage(RouteActivity.this);
	   	 	        storage.getFile(route, new FileStorageInterface() {
	   	 	 			public void onComplete(Route newRoute, String newRouteFile) {
	   	 	 				routeFile = newRouteFile;	
	   	 	 				getRouteCoords();
	   	 	 				manager.displayRoute(newRoute);
	   	 	 			}
				 	});
	   	 	      	// Assigned after getFile returns, while onComplete also assigns routeFile, so
	   	 	      	// the value that remains depends on when that callback fires.
	   	 	      	routeFile = route.url;	
				} else {
					RouteParser parser = new RouteParser(manager);
					if (route.url != null) {
						parser.getPointsFromURL(route, route.url);
					}
				}
	   		 }
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	// set up the UI view for the specific route
	private void setupUI(Route route) {
		// get components
		if (route != null) {
			((TextView) findViewById(R.id.route_name)).setText(route.name);
			((TextView) findViewById(R.id.route_location)).setText(route.location);
			// Straight-line distance from the last known location to the route start; "--" is
			// shown while no location fix exists.
			TextView distance_away = (TextView) findViewById(R.id.route_dist_away);
			if (LocManager.latLngLocation != null) {
				String distance_away_string = DistanceFormatter.formatDistanceSmallWithUnits(Distance.getDistanceBetweenCoords(LocManager.latLngLocation, route.start)); 
				distance_away.setText(distance_away_string);
			} else {
				distance_away.setText("--");
			}
			((TextView) findViewById(R.id.route_dist)).setText(DistanceFormatter.formatDistanceSmallWithUnits(route.distance));
			TextView route_desc = (TextView) findViewById(R.id.route_description);
			route_desc.setText(route.description);
			
			//Make the TextView scrollable to see all of the text
			
			route_desc.setMovementMethod(new ScrollingMovementMethod());
			
			// updateLocal can call setupUI again, and each call replaces these click listeners
			// with new ones that close over the new route.
			button_buy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					guiChanges = true;
					new PurchaseScreen(unwrap(v.getContext()),route);
				}

			});
			
			button_update.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					guiChanges=true;
					updateLocal(v);
				}
				
			});
			
			
			// The virtual path checks neither the download state nor the distance to the start;
			// the mode is picked in VirtualWarning.
			button_virtual_option.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					VirtualWarning(v, getString(R.string.virtualOptionTitle), getString(R.string.virtualMessage) + " " +getString(R.string.treadmillMessage));
					guiChanges = true;
				}

			});	
            
            button_run.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (route.isDownloaded){
                    	
                        // Location.distanceTo returns metres. A start more than 1000 m (1 km) away
                        // asks for confirmation first; a closer start, or no fix yet, launches the
                        // run at once.
                        float distanceAway = LocManager.latLngLocation == null ? 0 : MyMath.latLngToLocation(route.start).distanceTo(MyMath.latLngToLocation(LocManager.latLngLocation));
	                    if (distanceAway >1000){
	                        String runTitle = ElnoRexApplication.getAppResources().getString(R.string.runThisMessageTitle);
	                        String runWarning = ElnoRexApplication.getAppResources().getString(R.string.runThisMessageWarning);
	                    	RunWarning(v, runTitle, runWarning);
	                    } else {
	                    	
	                    	// Passes false for both virtual modes, the same values RunWarning
	                    	// uses, whereas VirtualWarning sets one of them to true.
	                    	RunManager.getInstance().setVirtualModes(false,false);
	                    	
		                    Intent i = new Intent(activity, RunActivity.class);
							i.putExtra("isFreeRun", false);	
							// The route file travels without its "track" key, and the full route
							// goes separately as the "currentRoute" parcelable.
							i.putExtra("routeFile", parseRouteFile(routeFile));

							
							Bundle b = new Bundle();
							b.putParcelable("currentRoute", route);
							i.putExtras(b);
							RoutesManager.currentRoute = route;
							
							// Leaves the collapsed, downloaded-state buttons in place for when the
							// user comes back from the run.
							closeFloatingButtons(); 
							startActivity(i);
	                    }
                    } 
                }

            });

            button_download.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                // Offline, the tap only writes to standard output, and the user sees no message.
                if (!isNetworkAvailable()) {
                    System.out.println("offline");
                } else {
                    System.out.println("online");
                    FileStorage storage = new FileStorage(unwrap(v.getContext()));
                    storage.saveFile(route, new FileStorageInterface() {
                        public void onComplete(Route newRoute, String newRouteFile) {
                            // When saveFile reports no route, only the download button is changed
                            // and every other button keeps its state.
                            if (newRoute != null) {
                                routeFile = newRouteFile;
                                // getRouteCoords parses routeFile into this screen's route field,
                                // not into newRoute, so routeFile has to be assigned first.
                                getRouteCoords();
                                newRoute.isDownloaded = true;
                                // A removal cleared the current route; the downloaded one is
                                // current again, so a later removal finds it.
                                RoutesManager.currentRoute = newRoute;
                                RouteActivity.guiChanges = true;

                                closeFloatingButtons();

                                // Expand is recoloured and made clickable again here because a
                                // removal greys it out and disables it.
                                button_expand.setBackgroundColor(getResources().getColor(R.color.blue));
                                button_expand.setClickable(true);
                                mapManager.changePolylineColor(newRoute);
                            } else {
                                button_download.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                }

            });
            
            // Delete is offered only to the route's creator, and remove and update only for a
            // downloaded route. INVISIBLE keeps expand's layout space while cancel takes its
            // place.
            button_expand.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ParseUser.getCurrentUser() != null) {
                        if (ParseUser.getCurrentUser().getObjectId().equals(route.creator)) {
                            System.out.println("show delete");
                            button_delete.setVisibility(View.VISIBLE);
                        }
                    }
                    if (route.isDownloaded) {
                        button_remove.setVisibility(View.VISIBLE);
                        button_update.setVisibility(View.VISIBLE);
                    }
                    button_expand.setVisibility(View.INVISIBLE);
                    button_expand_cancel.setVisibility(View.VISIBLE);
                }

            });
            
            // Returns to the collapsed state using GONE, and, unlike closeFloatingButtons, leaves
            // the run, download and virtual buttons as they are.
            button_expand_cancel.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		button_expand_cancel.setVisibility(View.GONE);
    				button_expand.setVisibility(View.VISIBLE);
    				button_delete.setVisibility(View.GONE);
    				button_remove.setVisibility(View.GONE);
    				button_update.setVisibility(View.GONE);
            	}

            });
            
		}
	}
	
	public void routeDeleteListener(Button button){
		 // Captured once at registration and used for the server id and the toast name, while
		 // deleteLocal acts on currentRoute as it stands when the dialog is confirmed.
		 final Route deleteRoute = RoutesManager.currentRoute;
	        button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	popupcheck(v, deleteRoute, false);
	            }
	        });
	}
	
	public void routeUnloadListener(Button button){
	        // Captured at registration and used only for the toast name; unloadLocal reads
	        // currentRoute afresh when the dialog is confirmed.
	        final Route removeRoute = RoutesManager.currentRoute;
	        button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	            popupcheck(view, removeRoute, true);

	         }
        });
  }
	
	/**
	 * With isLocal true, only the device copy is removed. With isLocal false and a logged-in user,
	 * the route is deleted from the server and the device; with no user, it falls through to the
	 * device-only branch.
	 */
	public void popupcheck(final View rootView, final Route route, final boolean isLocal){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setMessage("Are you sure?");
		builder.setPositiveButton("Yes, remove!",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
		        	if (!isLocal && ParseUser.getCurrentUser() != null) {
			        	//deleted route from local. Get parse object and delete from server too if user logged in. 
			        	if (ParseUser.getCurrentUser () != null) {    
		                    //check network connection
		                    if (isNetworkAvailable(rootView)) {
		                    	// The server deletion is skipped when offline and not awaited when
		                    	// online: the local delete and toast below run at once, and the
		                    	// callback only logs.
		                    	ParseManager.DeleteParseRouteById(route.id,new ParseInterface() {
			                      	 @Override
			             			 public void onComplete(List<ParseObject> results) {
			             				 System.out.println("server route deleted");
			             			 } 
		             		   });
		                    }
		                    deleteLocal(rootView);	
		                    Toast.makeText(activity, "Deleted " + route.name + "!", Toast.LENGTH_SHORT).show();
			        	 }
		             } else {
		            	unloadLocal(rootView);	
		                Toast.makeText(activity, "Removed " + route.name + " from device!", Toast.LENGTH_SHORT).show();
		             }	
		             dialog.dismiss();
		             guiChanges = true;
				 
				 	// Order matters: closeFloatingButtons shows run and virtual and hides
				 	// download, and the lines after it turn that into the not-downloaded state
				 	// with expand greyed and disabled.
				 	closeFloatingButtons();
				 	button_expand.setBackgroundColor(getResources().getColor(R.color.grey));
					button_expand.setClickable(false);
					button_virtual_option.setVisibility(View.GONE);
					button_run.setVisibility(View.GONE);
					button_download.setVisibility(View.VISIBLE);
	        	}
	        });
		builder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	             }
	        });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	
	/**
	 * Has no effect when currentRoute is null. The route object is marked not downloaded and
	 * currentRoute is cleared before the file and then the database row are deleted.
	 */
	public void unloadLocal(View rootView) {
		if (RoutesManager.currentRoute != null) {
			Route unloadRoute = RoutesManager.currentRoute;
		    unloadRoute.isDownloaded = false;
		    RoutesManager.getInstance().unselectCurrentRoute();
		    RoutesManager.currentRoute = null;
		    RouteDBHandler dbHandler = new RouteDBHandler(unwrap(rootView.getContext()));
		    
		    //find local route file and delete
		 	RoutesManager.deleteRouteFile(unloadRoute);
		 	//follow with db delete of route.
		 	dbHandler.deleteRoute(unloadRoute);
		 	
		  	// Online, the whole route list is reloaded; offline, only this route is dropped from
		  	// the display.
		  	if (isNetworkAvailable(rootView)) {
		 		RoutesManager.getInstance().refreshList();
		 	} else {
		 	 	RoutesManager.getInstance().removeDeletedRouteFromDisplay(unloadRoute);     
		 	}
		}	
	}
	
	
	
	/**
	 * Returns true only when an active network exists and reports itself connected, and false when
	 * there is no active network.
	 */
	public boolean isNetworkAvailable(View v) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) v.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	//Search and delete local route. changes "current route".		
	public void deleteLocal(View rootView) {
		// Unlike unloadLocal, this leaves isDownloaded untouched, drops the route from the display
		// whatever the network state, and does not itself set currentRoute to null.
		if (RoutesManager.currentRoute != null) {
		    Route deleteRoute = RoutesManager.currentRoute;
			RoutesManager.getInstance().unselectCurrentRoute();
			RoutesManager.getInstance().removeDeletedRouteFromDisplay(deleteRoute);  
		    RouteDBHandler dbHandler = new RouteDBHandler(unwrap(rootView.getContext()));
		    
		    //find local route file and delete
		 	RoutesManager.deleteRouteFile(deleteRoute);
		 	//follow with db delete of route.
		 	dbHandler.deleteRoute(deleteRoute);	
		 	System.out.println("local route deleted");
		}  
	}
	

	
	/**
	 * Walks the ContextWrapper chain until it reaches an Activity. If the chain ends without one,
	 * the final cast throws ClassCastException; a null context comes back as null.
	 */
	private static Activity unwrap(Context context){  
		   while (!(context instanceof Activity) && context instanceof ContextWrapper)
		       context = ((ContextWrapper)context).getBaseContext();      

		   return (Activity)context;
	}
	
	/**
	 * Returns the JSON with its "track" key removed, so {"name":"A","track":[...]} becomes
	 * {"name":"A"}. A null or unparsable string gives an empty string, and the parse error is only
	 * printed.
	 */
	public String parseRouteFile(String routeJSONString){
		String toReturn = new String();
		if(routeJSONString!=null)
			try{
				JSONObject routeObj = new JSONObject (routeJSONString);
				routeObj.remove("track");
				toReturn = routeObj.toString();
				
			} catch(JSONException e){
				e.printStackTrace();
			}
		return toReturn;
		
	}
	
	

    /**
     * Needs routeFile to be set first. The list from getPointsFromFile becomes route.coords
     * through a raw cast, and route.points is then derived from those coords.
     */
    private void getRouteCoords() {
        RouteParser parser = new RouteParser(mapManager);
        route.coords = (ArrayList)parser.getPointsFromFile(routeFile);
        route.points=MyMath.coordListToPointList(route.coords);
    }
	
	
	/**
	 * The same check as the View overload, but using this activity's own context; the download
	 * button uses it.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Produces the collapsed menu for a downloaded route: run and virtual shown, download hidden,
	 * and the edit actions and cancel INVISIBLE. Callers handling a route that is no longer
	 * downloaded override some of these afterwards.
	 */
	private void closeFloatingButtons() {
		button_virtual_option.setVisibility(View.VISIBLE);
		button_expand.setVisibility(View.VISIBLE);
		button_download.setVisibility(View.GONE);
        button_run.setVisibility(View.VISIBLE);
        button_remove.setVisibility(View.INVISIBLE);
        button_update.setVisibility(View.INVISIBLE);
        button_delete.setVisibility(View.INVISIBLE);
        button_expand_cancel.setVisibility(View.INVISIBLE);
	}

	/**
	 * Treadmill sets the first virtual flag and outdoor the second, and either one launches the
	 * run; cancel only closes the dialog.
	 */
	private void VirtualWarning(View v, String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle(title);
		builder.setMessage(message);		
		builder.setPositiveButton(getString(R.string.treadmill),new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	RunManager.getInstance().setVirtualModes(true,false);
	        	launchRun();
	        }
	    });
		
		builder.setNegativeButton(getString(R.string.outdoorTitle),new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	RunManager.getInstance().setVirtualModes(false,true);
	        	launchRun();
	        }
	    });

		builder.setNeutralButton(getString(R.string.CANCEL),new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	        }
	    });		
		builder.show();

		
	}
	
	/**
	 * The positive button launches only when alertTitle equals the runThisMessageTitle string,
	 * which is what the run button passes; with any other title the button just closes the dialog.
	 * No negative button is set.
	 */
	private  void RunWarning(View v, final String alertTitle, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle(alertTitle);
		builder.setMessage(message);
		
		builder.setPositiveButton(getString(R.string.OK) + ", " + getString(R.string.start_button),new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	if (alertTitle.equals(getString(R.string.runThisMessageTitle))) {
	        		RunManager.getInstance().setVirtualModes(false,false);
	        		Intent i = new Intent(activity, RunActivity.class);
	        		i.putExtra("isFreeRun", false);	
	        		i.putExtra("routeFile", parseRouteFile(routeFile));
	        		
	        		Bundle b = new Bundle();
	        		b.putParcelable("currentRoute", route);
	        		i.putExtras(b);
	        		RoutesManager.currentRoute = route;
	        		
	        		closeFloatingButtons(); 
	        		startActivity(i);
	        	}
	        }
	    });
	    
		builder.setNeutralButton(getString(R.string.CANCEL),new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int which) {
		    	   dialog.dismiss();
		       }
		});
		builder.show();	
	
	}

	/**
	 * Keeps the virtual modes the caller set, and collapses the buttons before building the intent
	 * rather than just before startActivity.
	 */
	private void launchRun() {
		closeFloatingButtons(); 
		Intent i = new Intent(activity, RunActivity.class);
		i.putExtra("isFreeRun", false);	
		i.putExtra("routeFile", parseRouteFile(routeFile));
		
		Bundle b = new Bundle();
		b.putParcelable("currentRoute", route);
		i.putExtras(b);
		RoutesManager.currentRoute = route;
		
		startActivity(i);	
	}
	
		
	/**
	 * Does nothing offline or without a current route. Online, the device copy is deleted first,
	 * then routes near the old start are fetched and shown, and the one with the old id becomes
	 * current and is downloaded again.
	 */
	public void updateLocal(final View rootView) {
			if (RoutesManager.currentRoute != null) {
				final Route oldRoute = RoutesManager.currentRoute;
				if (isNetworkAvailable(rootView)) {
			    oldRoute.isDownloaded = false;
			    RoutesManager.getInstance().unselectCurrentRoute();
			    RoutesManager.currentRoute = null;
			    RouteDBHandler dbHandler = new RouteDBHandler(unwrap(rootView.getContext()));
			    
			    //find local route file and delete
			 	RoutesManager.deleteRouteFile(oldRoute);
			 	//follow with db delete of route.
			 	dbHandler.deleteRoute(oldRoute);	
			  	// The results are matched on objectId. If none matches, currentRoute stays null
			  	// and setupUI below does nothing, though the toast still reports an update.
			  	ParseManager.getParseGeoPoints(oldRoute.start, new ParseInterface() {
				     @SuppressWarnings("unchecked")
						public void onComplete(List<ParseObject> results) {
						   
						    RoutesManager.getInstance().displayRoutesFromParseResults(results);
						        	 for (ParseObject parseRoute : results) {
						        		 if (parseRoute.getObjectId().equals(oldRoute.id)){
						        			 RoutesManager.currentRoute = new Route(parseRoute);
						        			 route = RoutesManager.currentRoute;
						        			 downloadRoute(RoutesManager.currentRoute, rootView);
						        			 // Draws the new route using oldRoute's coords;
						        			 // downloadRoute's save callback later replaces the
						        			 // map manager and draws the saved route.
						        			 mapManager.setPolyline(RoutesManager.currentRoute,oldRoute.coords);
						        		 }
						        	 }
			               Toast.makeText(activity, "Updated route!", Toast.LENGTH_SHORT).show();
			               setupUI(RoutesManager.currentRoute);
			               RoutesManager.getInstance().refreshList();
			               closeFloatingButtons();
		    								  
						 }
				});
			  	}
			}	
		}

	

	/**
	 * The null check in the callback is on newRoute, held as successRoute, not on the route the
	 * callback receives. After a save it removes the last polyline and builds a new mapManager on
	 * the same fragment, whose callback draws successRoute.
	 */
	public void downloadRoute(Route newRoute, View rootView) {
        final Route successRoute = newRoute;
        FileStorage storage = new FileStorage(unwrap(rootView.getContext()));
        storage.saveFile(newRoute, new FileStorageInterface() {
            public void onComplete(Route route, String newRouteFile) {
                if (successRoute != null) {
                    routeFile = newRouteFile;
                    getRouteCoords();
                    successRoute.isDownloaded = true;
                    mapManager.removeLastPolyline();
                    mapManager = new RouteMapManager((MapFragment) getFragmentManager().findFragmentById(R.id.map), new MapCallback() {
                        public void mapInitialized(final MapManager manager) {
                        new MapListener(manager.getMap());
                        if (RouteParser.getPointsTask != null) {
                            RouteParser.getPointsTask.cancel(true);
                        }
                            manager.displayRoute(successRoute);
                        }
                     });
                }
            }
        });
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate activity route menu bar
		getMenuInflater().inflate(R.menu.route, menu);
		// Returning true shows the inflated route menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Only the Up button is handled here: it unselects the current route and finishes the
		// screen, and the item is still passed on to super.
		switch (item.getItemId()) {
		
	    case android.R.id.home:
	    	// app icon in action bar clicked; goto parent activity.
	    	RoutesManager.getInstance().unselectCurrentRoute();
	        this.finish();
	        break;
		
		}

		return super.onOptionsItemSelected(item);
	}
}
