/*
 * Shows the route-creation web page in a WebView and passes it the signed-in user's session token
 * and the unit preference as cookies before loading it. Links the page follows are opened by
 * another app through an ACTION_VIEW intent instead of inside the WebView. The web view's state is
 * copied into a Bundle field on pause, stop and destroy. Back and Up both go through a
 * confirmation dialog that finishes the activity only when the user answers yes.
 */
package com.elnorex.create;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.parse.ParseUser;
import com.elnorex.R;
import com.elnorex.RGPreferences;

/**
 * Activity for the Create Route screen. Contains a WebView.
 */
public class CreateRouteWebActivity extends Activity {
	private WebView webview;
	private Bundle webViewBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_route_web);
		webview = (WebView) findViewById(R.id.webView);
		// Each link the page follows is handed to whichever app handles ACTION_VIEW for that URI,
		// so the user leaves this screen for it.
		WebViewClient client = new WebViewClient() {

			// override the shouldOverrideUrlLoading method
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String appurl) {
				System.out.println("appurl: " + appurl);
				Intent i = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(appurl));
				startActivity(i);

				// return true
				return true; // the WebView itself does not load the URL

			}

		};

		webview.setWebViewClient(client);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setGeolocationEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setSupportMultipleWindows(true);

		webview.setWebChromeClient(new WebChromeClient() {
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Grants geolocation to any origin that asks, without showing a prompt; the false
				// third argument means the grant is not remembered.
				callback.invoke(origin, true, false);
			}
		});

		webview.getSettings().setGeolocationDatabasePath(
				getApplicationContext().getFilesDir().getPath());
		webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		String osource = "https://routes.example/route/new/mobile";
		// Cookies are set for the page address before loadUrl so the first request already carries
		// them; this assumes a Parse user is signed in.
		CookieManager mCookieManager = CookieManager.getInstance();
		mCookieManager
				.setCookie(osource, "parseUserToken="
						+ ParseUser.getCurrentUser().getSessionToken());
		// Sends "imperial" when RGPreferences.isMiles is true, otherwise "metric".
		mCookieManager.setCookie(osource, "units="
				+ (RGPreferences.isMiles ? "imperial" : "metric"));
		webview.loadUrl(osource);

		if (webViewBundle == null) {
			webview.saveState(webViewBundle);
		} else {
			webview.restoreState(webViewBundle);

		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	public void onPause(){
	super.onPause();
	System.out.print("webview saved");
	// A new Bundle replaces the previous one each time, so the field holds only the latest
	// snapshot; onStop and onDestroy do the same.
	webViewBundle = new Bundle();
	webview.saveState(webViewBundle);
	}
	public void onDestroy(){
	super.onDestroy();
	System.out.print("webview saved");
	webViewBundle = new Bundle();
	webview.saveState(webViewBundle);
	}
	public void onStop(){
	super.onStop();
	System.out.print("webview saved");
	webViewBundle = new Bundle();
	webview.saveState(webViewBundle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			backWarning();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		backWarning();
	}

	/**
	 * Yes finishes the activity and snapshots the web view; No only cancels the dialog and leaves
	 * the page as it was.
	 */
	private void backWarning() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.backWarning)
				.setPositiveButton(R.string.yes_popup,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								CreateRouteWebActivity.this.finish();
								webViewBundle = new Bundle();
								webview.saveState(webViewBundle);

							}
						})
				.setNegativeButton(R.string.no_popup,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}
	

}
