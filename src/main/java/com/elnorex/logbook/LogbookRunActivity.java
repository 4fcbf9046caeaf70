/*
 * Shows one logged run, looked up by the run ID passed in the starting intent, and lets the user
 * share, upload, delete or export it. The activity stores that ID and itself in static fields,
 * then adds the nested fragment. The fragment reads the run row from the local database and its
 * stored JSON route file. The buttons are wired only once the map is ready and the route is drawn,
 * so sharing and export depend on that map callback having run. Export builds a GPX document from
 * the route points, writes it to external storage and hands it to a send chooser.
 */
package com.elnorex.logbook;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elnorex.MainActivity;
import com.elnorex.R;
import com.elnorex.create.SaveRouteToParse;
import com.elnorex.data.RunDBHandler;
import com.elnorex.purchases.PurchaseScreen;
import com.elnorex.type.Run;
import com.elnorex.utility.Locs;
import com.elnorex.utility.RouteParser;
import com.elnorex.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Hosts the run detail fragment; the static fields below are how the nested static fragment
 * reaches the activity, the run ID and the export file name.
 */
@SuppressWarnings("deprecation")
public class LogbookRunActivity extends Activity {

	/**
	 * Assigned in every onCreate; the fragment reads strings through it and passes it to the
	 * upload call, so it refers to the most recently created instance.
	 */
	private static Activity activity;
	static File gpxfilepath;
	/**
	 * Set in setupLogbookButtons from the route name and read by the export and email steps, so it
	 * is null until the map callback has run.
	 */
	static String gpxfileName;
	/**
	 * Database key of the run being shown; being static, it keeps its last value across instances
	 * and is read by the fragment in several places.
	 */
	public static String runID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.activity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logbook_run);

		FacebookSdk.sdkInitialize(getApplicationContext());

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		/*
		 * Grab stuff sent from caller
		 */
		Bundle extras = getIntent().getExtras();
		// Without extras no fragment is added, and the screen shows only the activity layout.
		if (extras != null) {
			/*
			 * Run ID.
			 * Used as key for searching database
			 */
			runID = extras.getString("runID");

			// On recreation the fragment manager restores the earlier fragment itself, so adding
			// one here again would stack a second copy.
			if (savedInstanceState == null) {
				getFragmentManager().beginTransaction()
				.add(R.id.container, new LogbookRunFragment()).commit();
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logbook_run, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// Up in the action bar closes this screen rather than navigating to a parent.
		if (itemId == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onBackPressed() {
		finish();
	}


	public void exitLogbook(){
		finish();
	}


	/*****************************************************************************************************************************
	 * LOGBOOK RUN FRAGMENT
	 */
	public static class LogbookRunFragment extends Fragment {

		public LogbookRunFragment() {
			//Empty constructor required for Fragment
		}

		@Override
		public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

			View rootView = inflator.inflate(R.layout.fragment_logbook_run, container, false);


			// The edit button only shows a toast; the name is not changed.
			ImageView name_update = (ImageView) rootView.findViewById(R.id.edit_run_name_btn);
			name_update.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(v.getContext(), "Clicked edit", Toast.LENGTH_SHORT).show();
				}
			});

			// A null ID leaves the inflated layout with its default texts.
			if(runID != null){
				setupRunDetails(rootView);
			}

			return rootView;
		}//end onCreateView()


		/*
		 * Set proper run details
		 */
		public void setupRunDetails(final View rootView){

			final RunDBHandler db = new RunDBHandler(getActivity());
			// A fresh handler is made per call; a null result ends setup before any field is
			// filled.
			final Run run = db.getRun(runID);

			/*
			 * No run found
			 * Nothing to show
			 */
			if(run == null){
				return;
			}

			setTextView(rootView,R.id.date_value,Utility.getFormattedDate(run.createdAt));
			setTextView(rootView,R.id.name_value, run.routeName);
			setTextView(rootView,R.id.timer, run.getTime());
			setTextView(rootView,R.id.distance, run.getFormattedDistance());
			setTextView(rootView,R.id.pace, run.getPace());
			setTextView(rootView,R.id.elevation, run.getFinalElevation());
			setTextView(rootView,R.id.calories, run.getFinalCalories());

			/*
			 * Open JSON file
			 */
			FileInputStream fileInputStream;
			try {
				// The route file lives in app-private storage under the name stored in the run
				// row; a missing file is caught below and leaves the map and the buttons unset.
				fileInputStream = getActivity().openFileInput(run.jsonFileName);
				InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				// Lines are appended without separators, so the parser sees the file as one string
				// with its line breaks removed.
				while ( (line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line);
				}
				fileInputStream.close();

				RouteParser rp = new RouteParser();
				// The same text is parsed twice: plain coordinates for the polyline, and full
				// location records for the upload button.
				ArrayList<LatLng> pts = (ArrayList<LatLng>) rp.getPointsFromFile(stringBuilder.toString());
				final ArrayList<Locs> rglocs = (ArrayList<Locs>) rp.getLocFromFile(stringBuilder.toString());


				final Button vb = (Button) rootView.findViewById(R.id.virtual_export);
				vb.setVisibility(View.VISIBLE);
				vb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uploads the run with its full location list; the two flags are passed
						// through unchanged.
						LogbookManager.uploadRun(run, activity, true,true,rglocs,v);
					}
				});

				final ArrayList<LatLng> f_pts = pts;
				
				// One-element array so the anonymous callbacks below can store and read the map,
				// since captured locals must be final.
				final GoogleMap[] smap = new GoogleMap[1];
				final LogbookRunFragment fragment = this;
				MapFragment mf = (MapFragment) getChildFragmentManager().findFragmentById(R.id.small_map);
				mf.getMapAsync(new OnMapReadyCallback() {

					@Override
					public void onMapReady(GoogleMap m) {
						 // The buttons are wired here, after the map exists, because the
						 // save-route setup is given this map.
						 smap[0] = m;


						 //Set everything up once the map is ready
						 fragment.setupLogbookButtons(rootView,run,f_pts, smap[0]);


							// An empty route draws no line and leaves the camera where the map put
							// it.
							if(f_pts.size() > 0){
								//Set details & line options
								smap[0].addPolyline(new PolylineOptions()
										.addAll(f_pts)
										.width(8)
										.color(Color.MAGENTA)); 


								/*
								 * Zoom full map onto screen
								 */
								final LatLngBounds.Builder builder = new LatLngBounds.Builder();
								// Every point widens the bounds so the camera fit below shows the
								// whole track.
								for (int i = 0; i < f_pts.size(); i++) {
									LatLng point = f_pts.get(i);
									builder.include(point);
								}

								// The fit waits for the map to finish loading, since a bounds
								// update needs the map view to have its size.
								smap[0].setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
									@Override
									public void onMapLoaded() {
										//LatLngBound will cover all your marker on Google Maps
										int padding = (int) (Math.min(getView().getWidth(), getView().getHeight()) * 0.05); //offset from edges of the map in pixels
										// Padding is 5 percent of the smaller side of the fragment
										// view: 1080 by 600 pixels gives 30.
										CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
										smap[0].moveCamera(cu);
									}});
							}

					}
				});
			} catch (FileNotFoundException e) {
				// Errors are only logged; the run details already set stay on screen.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}





		}//end setupRunDetails()


		/**
		 * Precondition: the id must be in root's layout, since the result is used without a null
		 * check.
		 */
		private void setTextView(View root, int id, String text){
			TextView t = (TextView) root.findViewById(id);
			t.setText(text);
		}


		/*
		 * Sets up and runs all the buttons on the logbook screen
		 */
		private void setupLogbookButtons(View rootView, final Run run, final ArrayList<LatLng> pts, final GoogleMap map){
			// Only runs with no route ID get the save-route action, and it is bound to the same
			// view as SaveRunBtn below.
			if(run.routeID.length() <= 0){
				Button RouteBtn = (Button) rootView.findViewById(R.id.saverun);
				SaveRouteToParse.setup(getActivity(), RouteBtn, run, pts, map);
			}


			//Global buttons
			//Runs independent of where they come from
			Button closeBtn = (Button) rootView.findViewById(R.id.logbook_close);
			// Same view as RouteBtn above; its visibility depends only on whether the route name
			// equals the free-run string.
			Button SaveRunBtn = (Button) rootView.findViewById(R.id.saverun);



			//Enable (if necessary) SaveRun button
			if(run.routeName.equals(getString(R.string.freeRun))){
				SaveRunBtn.setVisibility(View.VISIBLE);
			}else{
				SaveRunBtn.setVisibility(View.GONE);
			}

			//Setup Sharing props
			String share_url;

			// Free runs share a general link; named routes share a link built from the route ID.
			if(run.routeName.equals(getString(R.string.freeRun))){
				share_url = "http://runapp.example";
			}else{
				share_url = "https://routes.runapp.example/route/" + run.routeID;
			}

			// Content for the Facebook share button; the description is a sentence built from
			// localised words, the formatted distance, the route name and the time.
			ShareLinkContent content = new ShareLinkContent.Builder()
			.setContentTitle("ElnoRex")
			.setContentDescription(activity.getString(R.string.ran)+ " " + run.getFormattedDistance() + " " + run.routeName + " " + activity.getString(R.string.voice_in) + " " + run.getTime())
			.setContentUrl(Uri.parse(share_url))
			.build();

			ShareButton FB = (ShareButton) rootView.findViewById(R.id.sharerunFB);
			FB.setShareContent(content);

			final String json_file = run.jsonFileName;
			// Keeps only letters, digits, dots and underscores: a route named Park Loop #2 becomes
			// ParkLoop2.gpx.
			gpxfileName = run.routeName.replaceAll("[^a-zA-Z0-9\\._]+", "") + ".gpx";



			final Button deleteBtn = (Button) rootView.findViewById(R.id.delete);
			final Button shareBtn = (Button) rootView.findViewById(R.id.sharerun);
			final Button exportBtn = (Button) rootView.findViewById(R.id.exportrun);

			final RunDBHandler db = new RunDBHandler(getActivity());

			final String routeURL = share_url;

			//Setup button actions
			shareBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Plain-text send of the same link used for Facebook, through a chooser with
					// no title.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, routeURL);
					intent.setType("text/plain");
					Intent chooser = Intent.createChooser(intent, null);
					startActivity(chooser);
				}
			});

			/*
			 * Delete the run after confirmation
			 */
			deleteBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Deletion happens only from the dialog's positive button.
					confirmDeleteDialog(v);
				}});

			/*
			 * Close activity button
			 */
			closeBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// CLEAR_TOP finishes the activities above an existing logbook list instead of
					// stacking a new one.
					Intent intent = new Intent(v.getContext(), LogbookActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}});


			exportBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {

					// A subscription value of zero or more allows export; below zero opens the
					// purchase screen instead.
					if(MainActivity.subscription >= 0){
						copyFileToExternal(gpxfileName);					
					}else{
						Activity thisActiviy = (Activity) v.getContext();
						new PurchaseScreen(thisActiviy,null);
					}
				}});

		}


		/*
		 * Confirm delete status
		 */
		private void confirmDeleteDialog(View v){
			/*
			 * Confirm delete
			 */
			new AlertDialog.Builder(getActivity(),R.style.Theme_AppCompat_Light_Dialog_Alert)
			.setMessage(activity.getString(R.string.areYouSure))
			.setPositiveButton("Yes, delete this run", new DialogInterface.OnClickListener() {

				// Order: remove the route file, then the local row, then the online item, then go
				// to the main screen.
				public void onClick(final DialogInterface dialog, int id) {
					//User confirms delete

					RunDBHandler db = new RunDBHandler(getActivity());
					// The run is fetched again by the static ID; if it is already gone nothing is
					// deleted and the dialog just closes.
					Run r = db.getRun(runID);

					if(r != null){

						/*
						 * Delete the associated json file
						 */
						getActivity().deleteFile(r.jsonFileName);

						/*
						 * Delete run from local database
						 */
						db.deleteRun(r);

						/*
						 * Delete the online logbook item
						 */
						LogbookManager.deleteOnlineLogbookItem(r, getActivity());

						/*
						 * Jump back to the main screen 
						 */
						Intent intent = new Intent(getActivity(), MainActivity.class);
						// The new activity starts on top; this activity is not finished here.
						getActivity().startActivity(intent);
					}
				}})

				.setNegativeButton(activity.getString(R.string.no_popup), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
				//If user says 'no', put away this popup window
				dialog.cancel();
					}
				}).show();
		}




		/*
		 * Builds the GPX document for the current run
		 */
		private String setupGPXFile() {

			// Reads the run and route file afresh rather than reusing what setupRunDetails loaded.
			final RunDBHandler db = new RunDBHandler(getActivity());
			final Run run = db.getRun(runID);

			ArrayList<Locs> rglocs = new ArrayList<Locs>();
			
			/*
			 * Open JSON file
			 */
			FileInputStream fileInputStream;
			try {
				fileInputStream = getActivity().openFileInput(run.jsonFileName);

				InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				while ( (line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line);
				}
				fileInputStream.close();
				RouteParser rp = new RouteParser();
				// If reading fails the list stays empty, and the GPX holds only a name and an
				// empty segment.
				rglocs = (ArrayList<Locs>) rp.getLocFromFile(stringBuilder.toString());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			String gpxTrk = "";
			String gpxTrkPts = "";
			
			// Output times are written in UTC, while the stored creation time is parsed in the
			// device's default zone below.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			String dateString = run.createdAt;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			
			gpxTrk += "<name>"+TextUtils.htmlEncode(run.routeName)+"</name> \n" +
					  " <trkseg>\n";
			
			try {
				// On a parse failure date keeps its initial value, the current time, and every
				// point time is based on that.
				date = sdf.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Needs at least two points, since the second point's time decides how all times are
			// read.
			if(rglocs.size() > 1){
				
				  // time is the start minus the second point's stored time. A small stored time
				  // such as 5000 against a start near 1.5e12 leaves a large difference above the
				  // threshold, so each stored time is added to the start as an offset. A stored
				  // time close to the start leaves a small difference, so stored times are used as
				  // they are.
				  long time = date.getTime() - (long)(rglocs.get(1).locTime);
				  Long started = date.getTime();
				  String timeStr = "";
	    			for(int ts=0; ts < rglocs.size(); ts++){
	    				
	    				long timeMil = (long)rglocs.get(ts).locTime;
	    				    				
	    				// The first point always takes the run's start time, whatever time it has
	    				// stored.
	    				if(ts == 0){
	    				Date mDate = new Date(started);
	    				timeStr = formatter.format(mDate);
	    				}else{
	    					//Point times are either relative offsets or absolute timestamps
	    					if(time > 600000000000L){
	            				Date parsedDate = new Date((timeMil+started));
	        					timeStr = formatter.format(parsedDate);
	    					}else{
	    						Date parsedDate = new Date((timeMil));
	        					timeStr = formatter.format(parsedDate);
	    					}
	    				}
	    				
	    				
	    				float[] results = new float[1];
	    				if(ts > 0){
	    					try {	
	    					// Distance in metres from the previous point in the list, written into
	    					// results[0].
	    					Location.distanceBetween(rglocs.get(ts).lat, rglocs.get(ts).lng, rglocs.get(ts-1).lat, rglocs.get(ts-1).lng, results);

	    					} catch (IllegalArgumentException e) {
	    						// Bad coordinates count as zero distance, so that point is
	    						// dropped.
	    						results[0] = 0.0f;
	    						e.printStackTrace();
	    					}
	    				}
	    					
	    				//Skip points that barely moved from the previous one
	    				if(results[0] > 1.0 || ts == 0){
	    				// The comparison is with the previous list point, not the last one
	    				// written, so a steady drift of under a metre per step is dropped
	    				// entirely.
	    				gpxTrkPts +="<trkpt lat=\""+rglocs.get(ts).lat+"\" lon=\""+rglocs.get(ts).lng+"\">"+
	    							"<time>"+timeStr+"Z</time>" +
	    							"<ele>"+rglocs.get(ts).ele+"</ele>" +
	    							"</trkpt>\n";
	    				}
	    		    
				}//end for
			}//end if
			
			// Closes the trkseg, trk and gpx elements opened in the header, which is prepended
			// below.
			gpxTrk +=gpxTrkPts+"</trkseg></trk></gpx>";
			
			// The header opens gpx and trk; gpxTrk already holds the name, segment, points and
			// closing tags.
			String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>" +
					"<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"ElnoRex Android\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">" +
					"<trk>\n" + gpxTrk;
			
			
			return gpx;			
		}
		
		
		
		
		/*
		 * Copies the GPX file to external and opens dialog to send
		 */
		private File copyFileToExternal(String fileName) {
		
			// When permission is missing, the request is shown and nothing is written; the user
			// must tap export again after granting.
			if(!requestAppPermissions()){
	            return null;
	        }
			
			// Every file in the ElnoRex folder is deleted first, so only the latest export remains
			// there.
			File directory = new File(Environment.getExternalStorageDirectory() + "/ElnoRex/");
			
			// if there is a directory
			if (directory.isDirectory()) {
				// get a listing of all files in the directory
				String[] filesInDir = directory.list();
				// delete each file
				for (int i = 0; i < filesInDir.length; i++)
				{
					// construct the file structure
					File fileToDelete = new File(directory, filesInDir[i]);

					// delete it
					fileToDelete.delete();
				}
			}
			
			
		        // Recreates the folder if it was absent, so the write below has a parent.
		        File root = android.os.Environment.getExternalStorageDirectory();               
		        File dir = new File (root.getAbsolutePath() + "/ElnoRex");
		        if(dir.exists()==false) {
		             dir.mkdirs();
		        }

		    // Built after the folder is cleared; it runs the database and file reads again.
		    String GPX = setupGPXFile();
            
			try {
				// Writes under the static gpxfileName; sendEmail rebuilds the same path.
				File gpxFile = new File(Environment.getExternalStorageDirectory() + "/ElnoRex/", gpxfileName);
				FileOutputStream f = new FileOutputStream(gpxFile);
				f.write(GPX.getBytes());
				f.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			/*
			 * Send the GPX to email
			 */
			try {
			// Any failure while sending is only logged; the written file stays in place.
			sendEmail("");
			}catch (Exception e){
				e.printStackTrace();
			}
			
			return null;
		}
		
		
    /**
     * Checks if the app has permission to write to device storage
     If the app does not has permission then the user will be prompted to grant permissions
     */
    private boolean requestAppPermissions() {
    	
        // Check if we have write permission.
    	
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
              // Below Lollipop, permission is treated as granted without checking.
              return true;
        } else {
        	
        	// Check that we have read and write permissions.
            if(hasReadPermissions () && hasWritePermissions()) {
                return true;
            }

            // We don't have read/write permission.
            // Prompt user and return false to retry the read request.
            ActivityCompat.requestPermissions(
            		getActivity(),
            		new String[] {
            			Manifest.permission.READ_EXTERNAL_STORAGE,
            			Manifest.permission.WRITE_EXTERNAL_STORAGE},
            		10252012);
            		// False tells the caller to stop; the outcome of the request is not awaited
            		// here.
            		return false;
        }  
	}

    /**
     * Check if the current app has permission to read from device storage
     */
    private boolean hasReadPermissions() {
        return (ContextCompat.checkSelfPermission(getActivity().getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check if the current app has permission to write to device storage
     */
    private boolean hasWritePermissions() {
        return (ContextCompat.checkSelfPermission(getActivity().getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
		
		/*
		 * Runs email intent
		 */
		private void sendEmail(String addy){
			
			if(!requestAppPermissions()){
	            return;
	        }

			// Same folder and name as the file copyFileToExternal has just written.
			File gpxFile = new File(Environment.getExternalStorageDirectory() + "/ElnoRex/",  gpxfileName);
			
			Uri uri = Uri.fromFile(gpxFile);
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("application/octet-stream");
			email.putExtra(Intent.EXTRA_SUBJECT,"Export GPX "+gpxfileName);
			
			String[] recipients = {addy}; 
			email.putExtra(Intent.EXTRA_EMAIL, recipients);
			email.putExtra(Intent.EXTRA_TEXT,"Exported GPX File " + gpxfileName +" from ElnoRex");
			email.putExtra(Intent.EXTRA_STREAM,uri);

			// Replaces the VM policy with an empty one, dropping any checks set earlier, before a
			// file Uri is handed to another app.
			android.os.StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder()
			.build();
			StrictMode.setVmPolicy(policy);
			// The result of the chooser comes back to onActivityResult below, which only calls the
			// superclass.
			startActivityForResult(Intent.createChooser(email, "Export GPX..."),1222);
		}
		


		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Called when the activity started by startActivityForResult() completes. Process the result code as necessary

			super.onActivityResult(requestCode, resultCode, data);

		}



	}//end LogbookRunFragment()

}//end LogbookRunActivity()
