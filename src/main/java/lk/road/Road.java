/*
 * Traffic screen whose single web view survives configuration changes. The view is created once,
 * only when the device is online, and is re-attached to each newly inflated holder afterwards. The
 * page loaded depends on the "page" extra and on whether the helper has a country set. The options
 * menu switches to the tracking variant while a track runs.
 */
package lk.road;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;

public class Road extends BaseActivity {
	@Override
	protected void initUI(Bundle savedInstanceState) {
		holder = (FrameLayout) findViewById(R.id.road_holder);
		if(help == null) 
			help = DatabaseHelper.helperFactory(this);
		DatabaseHelper.traffic_logger("The country in initUI of Road is "+help.getCountry() );
		
		if (webView == null) {
			// If the device is offline on first creation, the activity hands off to the network
			// screen and finishes.
			if (help.checkConnectivity(this)) {
				MyWebViewClient myWebViewClient = new MyWebViewClient();
				webView = new RadWebView(this);
				webView.addJavascriptInterface(help, "Android");
				webView.setWebViewClient(myWebViewClient); // this should come before loadUrl()
				holder.addView(webView);
				// With readAgain false, defaults from R.xml.preferences are applied only the first
				// time.
				PreferenceManager.setDefaultValues(this, R.xml.preferences,
						false);
				String page = getIntent().getStringExtra("page");
				// The "select" value forces the country selection page. Otherwise a null or blank
				// country also leads there, while a set country opens the tab page.
				if (page != null && page.equals("select"))
					webView.loadUrl("file:///android_asset/www/traffic-select.html");
				else {
					help.authCheck(this, help, false);
					if (help.getCountry() != null
							&& !help.getCountry().trim().equals(""))
						webView.loadUrl("file:///android_asset/www/traffic-tab.html");
					else
						webView.loadUrl("file:///android_asset/www/traffic-select.html");
				}
			} else {
				Intent intent = new Intent(this, NetworkActivity.class);
				startActivity(intent);
				finish();				
			}
		} else {
			// Re-registers the script interface and attaches the kept web view to the holder found
			// above.
			webView.addJavascriptInterface(help, "Android");
			holder.addView(webView);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The web view must leave its old parent before initUI adds it to the holder of the new
		// layout.
		if (webView != null)
			holder.removeView(webView);
		setContentView(R.layout.activity_road);
		initUI(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_road);
		initUI(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DatabaseHelper.traffic_logger("Options menu is being recreated");
		if(help == null) 
			help = DatabaseHelper.helperFactory(this);
		if (help.isTracking()){
			this.getSupportMenuInflater().inflate(R.menu.activity_road_alt, menu);
		} else {
			this.getSupportMenuInflater().inflate(R.menu.activity_road, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onResume() {
		DatabaseHelper.traffic_logger("traffic activity resume");
		// Invalidating on resume rebuilds the menu so that it reflects whether tracking was
		// started or stopped elsewhere.
		ActivityCompat.invalidateOptionsMenu(this);
		supportInvalidateOptionsMenu();
		super.onResume();
	}
	@Override
	public void onPause(){
		super.onPause();
		
	}

}
