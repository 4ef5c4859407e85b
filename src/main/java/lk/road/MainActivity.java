/*
 * Entry screen that routes by connectivity and by whether the stored version matches the app's
 * version string. When offline it hands off to the network screen, and when the version matches it
 * opens the traffic screen. On a mismatch it writes default preferences, shows a splash page under
 * a loading dialog and starts an authentication check.
 */
package lk.road;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

public class MainActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first so that later CookieSyncManager.getInstance calls, such as the sync in
		// MyWebViewClient, have an instance to return.
		CookieSyncManager.createInstance(this);
	    if(help==null) 
	    	help = DatabaseHelper.helperFactory(this);
	    if (help.checkConnectivity(this)){
	        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	        // Defaults to "0" when no version has been saved, so a fresh install takes the
	        // first-run branch unless the version string itself is "0".
	        String version = sharedPref.getString("version", "0");
	        if (!version.equals(this.getString(R.string.version))){
	        	DatabaseHelper.traffic_logger("THIS IS THE FIRST RUN FOR THIS APP");
	        	SharedPreferences.Editor editor = sharedPref.edit();
	        	editor.putString("version", this.getString(R.string.version));
	        	editor.putString(this.getString(R.string.pref_travelmode), "2");
	        	editor.putString(this.getString(R.string.pref_updatefreq), "2000");
	        	editor.commit();
	        
	        
				setContentView(R.layout.activity_main);
				MyWebViewClient myWebViewClient = new MyWebViewClient();
				myWebViewClient.setProgressDialog(ProgressDialog.show(this,"",getString(R.string.loading)));				
				webView = (WebView) findViewById(R.id.webView_main);
				webView.setWebViewClient(myWebViewClient); // this should come before loadUrl()
				webView.loadUrl("file:///android_asset/www/splash.html");	
				CookieManager cookie_manager = CookieManager.getInstance();
				// Passes the WebView's cookies for the base URL to the helper before the auth
				// check runs.
				help.setCookie(cookie_manager.getCookie(help.getBaseUrl()), null);
				help.authCheck(this, help, false);
	        } else {
	        	Intent intent = new Intent(this, Road.class);
	        	startActivity(intent);
	        	// finish removes this entry screen from the back stack, so pressing Back does not
	        	// return to it.
	        	finish();
	        }
	    } else {
        	Intent intent = new Intent(this, NetworkActivity.class);
        	startActivity(intent);
        	finish();	        
	    }
	    
	}
	
	
}
