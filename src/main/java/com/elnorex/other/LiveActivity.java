/*
 * Screen for switching live run tracking on and off and for sharing its link. On creation it asks
 * LiveManager to re-check any stored run id, fills the link and toggle from stored state, then
 * attaches listeners. Turning the toggle on creates a live run through LiveManager when none is
 * stored and clears the paused flag. Turning it off sets the flag; both writes go to the
 * Live_Prefs preferences that LiveManager reads. A run screen registered through setRunactivity
 * has its options menu rebuilt on every toggle change.
 */
package com.elnorex.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.parse.ParseUser;
import com.elnorex.R;

public class LiveActivity extends Activity {
	private static Activity activity;
	private static Activity _runActivity;
	
	private TextView liveTitleText;
	private Button liveShareButton;
	private TextView liveLinkText;
	private ToggleButton liveToggleButton;
	private String liveRunId = null;
	private SharedPreferences sharedPref;
	private ParseUser currentUser;
	private static boolean isInitialized = false;
	

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		
		// Setup Actionbar and screen
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_live);
		LiveManager liveTest = new LiveManager();
		
		// checkLive is asynchronous, so the reads of the stored id further down still see it even
		// if the check later clears it.
		if(liveTest.getLiveID() != null)
		{
			liveTest.checkLive();	
		}

		
		
		
		// Assign variables to UI elements
		liveTitleText = (TextView) findViewById(R.id.live_title);
        liveShareButton = (Button) findViewById(R.id.button_live_share);
        liveToggleButton = (ToggleButton) findViewById(R.id.toggle_live);
        liveLinkText = (TextView) findViewById(R.id.live_link_text);
        
        // Check if user is logged in
        if (ParseUser.getCurrentUser() != null) {
        	liveToggleButton.setEnabled(true);
        	

        } else {
        	liveToggleButton.setEnabled(false);
			liveTitleText.setText(getString(R.string.liveLogin));
			
        }

		// The toggle is set before its listener is attached, so restoring a running session here
		// does not call setuplive or resumeLive.
		if(liveTest.getLiveID() != null)
		{
			liveLinkText.setText("http://live.trackrun.example/" + liveTest.getLiveID());
			if (!liveTest.getLivePause())
			{
				liveToggleButton.setChecked(true);
			}
		}

        // Enable Share button correctly
        liveShareButton.setEnabled(liveToggleButton.isChecked());
		
		
        // Setup live toggle listener
        liveToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					// Live is on
					liveTitleText.setText(getString(R.string.liveOn));
					liveShareButton.setEnabled(true);
					
					// setuplive returns at once; the link text is filled in later from its network
					// response.
					if(liveTest.getLiveID() == null)
					{
						LiveManager.setuplive(liveLinkText);
					}

					resumeLive();
				} else {
					// Live is off
					liveTitleText.setText(getString(R.string.livePause));
					liveShareButton.setEnabled(false);
					pauseLive();
				}
				// Lets the registered run screen refresh its menu to match the new live state;
				// nothing happens if none was registered.
				if (_runActivity != null) {
					_runActivity.invalidateOptionsMenu();
				}
			}
        });
        
        // Setup share click listener
        liveShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send email intent
				sendEmail("");
			}
		});
		
    }
	
	/**
	 * Static, so the reference outlives this screen; it must be set before the toggle is used for
	 * the run screen to be refreshed.
	 */
	public static void setRunactivity(Activity activity) {
		_runActivity = activity;
	}
	
	/**
	 * Writes LivePausedKey with commit, which writes synchronously, so getLivePause sees the new
	 * value at once.
	 */
	public void pauseLive() {
		sharedPref = getSharedPreferences("Live_Prefs", Context.MODE_PRIVATE);
		  SharedPreferences.Editor liveEditor = sharedPref.edit();
		  liveEditor.putBoolean("LivePausedKey", true);
		  liveEditor.commit();
	}
	public void resumeLive() {
		sharedPref = getSharedPreferences("Live_Prefs", Context.MODE_PRIVATE);
		  SharedPreferences.Editor liveEditor = sharedPref.edit();
		  liveEditor.putBoolean("LivePausedKey", false);
		  liveEditor.commit();
	}
	
	/**
	 * Opens a chooser for any app that takes a send intent, with the current live link as the
	 * body; the empty address passed by the share button leaves the recipient to the user.
	 */
	private void sendEmail(String email) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("application/octet-stream");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{email});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.liveFollow));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"http://live.trackrun.example/" + LiveManager.getLiveID());
		emailIntent.putExtra(Intent.EXTRA_TITLE,getString(R.string.liveFollow));
		startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.liveShare)), 1222);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Go back to main activity
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Go back to main activity
		finish();
	}
	
	@Override
	protected void onStart() {
        super.onStart();
    }

}
