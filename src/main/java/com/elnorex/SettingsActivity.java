/*
 * Runs the app's settings screen. The activity stores the package name and a "name (code)" version
 * string in static fields, then puts a nested preference fragment, built from the preferences XML,
 * in its content area. The fragment titles items from shared static state such as
 * MainActivity.subscription. It wires items to web pages, the system app-details screen, login,
 * purchase, logbook sync and upload, and a Strava connect popup. While resumed it hears preference
 * changes, refreshes the changed item's summary and copies known keys into static RGPreferences
 * fields, which other screens read.
 */
package com.elnorex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.parse.ParseUser;
import com.elnorex.data.RunDBHandler;
import com.elnorex.logbook.LogbookManager;
import com.elnorex.other.LoginActivity;
import com.elnorex.purchases.PurchaseScreen;
import com.elnorex.route.RoutesFragment;

public class SettingsActivity extends PreferenceActivity
{
	/**
	 * onSharedPreferenceChanged compares each changed key against these constants with equals; a
	 * key not listed here only gets its summary refreshed.
	 */
	private static final String KEY_SAVE_ONLINE_LOGBOOK = "settings_save_online_logbook";
	private static final String KEY_ONLINE_LOGBOOK_PRIVATE = "settings_online_logbook_private";
	
	private static final String KEY_AUTOSAVE_LOGBOOK = "settings_autosave_logbook";
	private static final String KEY_VOICE_OVER_MUSIC = "voice_over_music";
	private static final String KEY_SPEECH_ALL = "speech_all";
	private static final String KEY_SPEECH_DISTANCE = "speech_dist";
	private static final String KEY_SPEECH_PACE = "speech_pace";
	private static final String KEY_SPEECH_ROUTEPACE = "speech_routepace";
	private static final String KEY_HEIGHT = "height_options";
	private static final String KEY_SPEECH_POI = "speech_poi";
	private static final String KEY_SPEECH_MOTIVATION = "speech_motivation";
	private static final String KEY_DISTANCE_UNITS = "distance_units";
	/**
	 * Static so the popup's button listeners, created later inside the click handler, can reach
	 * and dismiss it; each opening of the popup replaces the previous reference.
	 */
	static PopupWindow window;

	/**
	 * Both are written by the activity and read by the fragment: the version for the about title,
	 * the package name for the app-details link.
	 */
	public static String ELNOREX_VERSION;
	public static String PACKAGE_NAME;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// commit() is applied later, not inside this call, so the fragment's onCreate runs after
		// PACKAGE_NAME and ELNOREX_VERSION are set below.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// While this screen is in front, the hardware volume keys adjust the media stream rather
		// than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		PACKAGE_NAME = getApplicationContext().getPackageName();
		
		getVersionInfo();
	}
    
	/**
	 * The home arrow closes the screen, and the item is then still passed on to the superclass
	 * because the case has no return.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
            case android.R.id.home:
            	finish();
        }
	    return super.onOptionsItemSelected(item);
	}
 
	/**
	 * Back only finishes this activity; no settings are saved here, since each change is stored
	 * and mirrored as it happens.
	 */
	public void onBackPressed()
	{
		finish();
	}
	
	public static class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		/**
		 * Snapshot of the unit setting taken when the fragment is created; the units branch
		 * compares against it to decide whether routes need redrawing.
		 */
		boolean tempIsMiles;

		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);	
			tempIsMiles = RGPreferences.isMiles;
			addPreferencesFromResource(R.xml.preferences);
			// Must run after the XML is loaded so every leaf item shows its current value as its
			// summary from the start.
			initSummary(getPreferenceScreen());
			Preference subPreference = (Preference) findPreference("settings_subscription");
			System.out.println("sub is:" + MainActivity.subscription);
			// Subscription codes map to titles: 0 unlimited, 2 yearly, 1 monthly; any other value,
			// negative ones included, shows the no-subscription title.
			if (MainActivity.subscription == 0)
			{
				subPreference.setTitle(R.string.unlimited_subscription);
			}
			else if (MainActivity.subscription == 2)
			{
				subPreference.setTitle(R.string.yearly_subscription);
			}
			else if (MainActivity.subscription == 1)
			{
				subPreference.setTitle(R.string.monthly_subscription);
			}
			else
			{
				subPreference.setTitle(R.string.no_subscription);
			}
			Preference aboutPreference = findPreference("settings_about");
			aboutPreference.setTitle("ElnoRex Version: " + ELNOREX_VERSION);

			Preference legalPreference = findPreference("settings_legal");
			legalPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(android.preference.Preference clicked)
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.jogtracker.example/legal.html"));
					startActivity(i);
					return true;
				}
			});

			Preference appPreference = findPreference("settings_appinfo");
			appPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{

				public boolean onPreferenceClick(android.preference.Preference clicked)
				{
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// Builds a "package:" URI from PACKAGE_NAME, which the system app-details
					// screen uses to pick this app.
					Uri uri = Uri.fromParts("package", PACKAGE_NAME, null);
					intent.setData(uri);
					startActivity(intent);

					return true;
				}
			});

			Preference supportPreference = findPreference("settings_support");
			supportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{

				public boolean onPreferenceClick(android.preference.Preference clicked)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.jogtracker.example/contact/"));
					startActivity(intent);

					return true;
				}
			});
			
			final Preference sync_logbook = findPreference("download_online_logbook");
			sync_logbook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(android.preference.Preference clicked)
				{
					// Logged out, the tap opens the login screen only; the sync needs a user.
					if (ParseUser.getCurrentUser() == null)
					{
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						return true;
					}
				// Reached only with a logged-in user; the preference itself and two fixed numbers
				// are handed on to the logbook code unchanged.
				LogbookManager.addRunData(getActivity(), sync_logbook, 2000, 1500);
					return true;
				}
			});

			final Preference upload_logbook = findPreference("upload_online_logbook");
			upload_logbook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(android.preference.Preference clicked)
				{
					if (ParseUser.getCurrentUser() == null)
					{
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						return true;
					}
					// Counts every local run, passing empty strings as both query arguments; with
					// zero runs the tap does nothing further.
					int numberOfRuns = new RunDBHandler(getActivity()).getAllLocalRuns("","").size();
					if (numberOfRuns > 0)
					{
						int i=0;
						int amount = 10;
						// Starts a batched upload from index 0 in groups of 10, passing the total
						// so the logbook code knows when the batches end.
						LogbookManager.batchUploadsRuns(getActivity(),  upload_logbook, i, amount, numberOfRuns);
					}
					return true;
				}
			});
			
			final Preference connect_to_strava = findPreference("connect_to_strava");
			// Sets up the Strava item from its current connection state once, before any click
			// listener is attached.
			LogbookManager.getStravaStatus(connect_to_strava, getActivity());
			connect_to_strava.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(android.preference.Preference clicked)
				{
					View rootView = getActivity().getWindow().getDecorView().getRootView();
					// The checks run in order: no user opens login, a negative subscription opens
					// the purchase screen, and only then is the popup shown over the window's root
					// view.
					if (ParseUser.getCurrentUser() == null)
					{
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
					}
					else if (MainActivity.subscription < 0)
					{
						new PurchaseScreen(getActivity(), null);
					}
					else if (rootView != null)
					{
						LayoutInflater layoutInflater
					     = (LayoutInflater)getActivity()
					      .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
					  final View popupView = layoutInflater.inflate(R.layout.popup_strava, (ViewGroup) getActivity().findViewById(R.xml.preferences));
					  // The true flag makes the popup focusable, so it takes key input, including
					  // back, while it is open.
					  window = new PopupWindow(
					    popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		              window.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		                		  
					  Button connect_to_strava_btn = (Button)popupView.findViewById(R.id.connect_to_strava_btn);
					  connect_to_strava_btn.setOnClickListener(new View.OnClickListener()
					    {
	                        public void onClick(View v)
	                        {
		                       // On success the returned string is opened as a URI in a viewer;
		                       // the popup is dismissed right after the request starts, without
		                       // waiting for the result.
		                       LogbookManager.connectToStrava(new LogbookManager.VolleyCallback(){

		                            @Override
		                            public void onSuccess(String result){
		                            	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
		                    			startActivity(i);	
		                            }
		                            
		                            }, getActivity());
		                            
	                           window.dismiss();
	                        }});

					  Button cancel_strava_btn = (Button) popupView.findViewById(R.id.popup_strava_cancel);
					  cancel_strava_btn.setOnClickListener(new View.OnClickListener()
					    {
	                        @Override
	                        public void onClick(View v)
	                        {
	                           window.dismiss();
	                        }});
					}

						return true;
				}
			});
			
			final Preference saveOnlineLogbookPreference = findPreference(KEY_SAVE_ONLINE_LOGBOOK);
			final Preference set_private = findPreference(KEY_ONLINE_LOGBOOK_PRIVATE);
            // The four online-logbook items start enabled or disabled to match the saved flag.
            set_private.setEnabled(RGPreferences.savetoOnlineLogbook);
            sync_logbook.setEnabled(RGPreferences.savetoOnlineLogbook);
            upload_logbook.setEnabled(RGPreferences.savetoOnlineLogbook);
            connect_to_strava.setEnabled(RGPreferences.savetoOnlineLogbook);
            saveOnlineLogbookPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(android.preference.Preference clicked)
				{
				    // Re-reads the static flag, which onSharedPreferenceChanged keeps in step with
				    // the stored value, so the four items follow the save-online choice.
				    set_private.setEnabled(RGPreferences.savetoOnlineLogbook);
                    sync_logbook.setEnabled(RGPreferences.savetoOnlineLogbook);
                    upload_logbook.setEnabled(RGPreferences.savetoOnlineLogbook);
                    connect_to_strava.setEnabled(RGPreferences.savetoOnlineLogbook);
					return true;
				}
			});
		}

		@Override
		public void onResume()
		{
			super.onResume();
			// Registration is paired with the removal in onPause, so changes are mirrored only
			// while this fragment is resumed.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause()
		{
			super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
	
        public void onSharedPreferenceChanged(SharedPreferences shared, String key)
		{
			// findPreference returns null for a key not on this screen; updatePrefSummary then
			// changes nothing because every instanceof check fails.
			Preference pref = findPreference(key);
			updatePrefSummary(pref);
			

			if(key.equals(KEY_DISTANCE_UNITS))
			{
				// Stored value "Miles" means miles and any other value means not miles; a missing
				// value defaults to miles.
				RGPreferences.isMiles = (shared.getString(key, "Miles").equals("Miles"));
				// Example: opened in miles, switched to kilometres, the flag becomes true;
				// switched back to miles before leaving, it becomes false again.
				RoutesFragment.shouldRedrawRoutes = (RGPreferences.isMiles == tempIsMiles) ? false:true;
			}
			else if(key.equals(KEY_VOICE_OVER_MUSIC))
			{
				// Each boolean setting defaults to true when the key has no stored value.
				RGPreferences.voiceOverMusic = shared.getBoolean(key, true);
			}
			else if(key.equals(KEY_SPEECH_ALL))
			{
				RGPreferences.allSpeechOn = shared.getBoolean(key, true);
			}
			else if(key.equals(KEY_SPEECH_DISTANCE))
			{
				RGPreferences.distanceSpeechOn = shared.getBoolean(key, true);
			}
			else if(key.equals(KEY_SPEECH_PACE))
			{
				RGPreferences.paceSpeechOn = shared.getBoolean(key, true);
			}
			else if(key.equals(KEY_SPEECH_ROUTEPACE))
			{
				RGPreferences.routepaceSpeechOn = shared.getBoolean(key, true);
			}
			else if(key.equals(KEY_SPEECH_POI))
			{
				RGPreferences.poiSpeechOn = shared.getBoolean(key, true);
			}
			else if(key.equals(KEY_SPEECH_MOTIVATION))
			{
				RGPreferences.motivationSpeechOn = shared.getBoolean(key, true);
			}
			else if(key.equals(KEY_AUTOSAVE_LOGBOOK))
			{
				RGPreferences.autosaveLogbook = shared.getBoolean(key, true);
			}
			else if(key.equals(KEY_ONLINE_LOGBOOK_PRIVATE))
			{
				RGPreferences.onlineLogbookprivate = shared.getBoolean(key, true);
			}
			else if(key.equals(KEY_SAVE_ONLINE_LOGBOOK))
			{
				RGPreferences.savetoOnlineLogbook = shared.getBoolean(key, true);
			}
			else if(key.equals(KEY_HEIGHT))
			{
			    // the option ends with the height in centimetres, e.g. "5ft 7in - 170cm"
			    String currentSelectedOption = shared.getString(KEY_HEIGHT, "5ft 7in - 170cm");
			    // Takes the three characters ending two before the end, so "5ft 7in - 170cm"
			    // (length 15) gives substring(10, 13) = "170"; a value not ending in three digits
			    // plus two characters makes Integer.valueOf throw.
			    String subCurrentSelectedOption = currentSelectedOption.substring(currentSelectedOption.length()-5, currentSelectedOption.length()-2);
		        RGPreferences.heightOption = Integer.valueOf(subCurrentSelectedOption);
			}
		}

		/**
		 * Walks the preference tree depth first: groups recurse into their children, and only leaf
		 * items get a summary set.
		 */
		private void initSummary(Preference p)
		{
			if(p instanceof PreferenceGroup)
			{
				PreferenceGroup pGrp = (PreferenceGroup) p;
				for(int i=0; i<pGrp.getPreferenceCount(); i++)
				{
					initSummary(pGrp.getPreference(i));
				}
			}
			else
			{
				updatePrefSummary(p);
			}
		}
		
		/**
		 * Only list, edit-text and multi-select items get a summary; any other type, or null, is
		 * left as it is.
		 */
		private void updatePrefSummary(Preference p)
		{
			if(p instanceof ListPreference)
			{
				ListPreference listPref = (ListPreference)p;
				// Shows the human-readable entry for the chosen value rather than the stored value
				// itself.
				p.setSummary(listPref.getEntry());
			}
			if(p instanceof EditTextPreference)
			{
				EditTextPreference editTextPref = (EditTextPreference)p;
				// Any title containing "assword" matches both "Password" and "password", and gets
				// a fixed mask instead of the entered text.
				if (p.getTitle().toString().contains("assword")) 
				{
					p.setSummary("******");
				}
				else
				{
					p.setSummary(editTextPref.getText());
				}
				
			}
			if(p instanceof MultiSelectListPreference)
			{
				MultiSelectListPreference multiSelectPref = (MultiSelectListPreference)p;
				// The selected values appear in Set.toString form, for example "[a, b]".
				p.setSummary(multiSelectPref.getValues().toString());
			}
		}
		
	}

    /**
     * Formats the version as "name (code)", e.g. "2.1 (45)". On lookup failure ELNOREX_VERSION keeps
     * its previous value.
     */
    private void getVersionInfo()
    {
    	try
    	{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			ELNOREX_VERSION = pInfo.versionName + " ("+pInfo.versionCode+")";
		} 
    	catch (PackageManager.NameNotFoundException e) 
    	{
			e.printStackTrace();
		}

    }
	

}
