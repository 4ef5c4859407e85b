/*
 * Hosts the start page chosen by the database helper in a web view and, when authenticated,
 * uploads pending data. The view survives configuration changes: it is detached, the layout is
 * reset, and initUI reattaches it. The options menu picks one of two layouts by tracking state and
 * is rebuilt on each resume.
 */
package lk.road;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;

public class TripActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip);
		holder = (FrameLayout) findViewById(R.id.trip_holder);
		initUI(savedInstanceState);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(webView != null){
			// initUI always adds the view, so it must lose its old parent first or addView fails.
			holder.removeView(webView);
		}
		setContentView(R.layout.activity_trip);
		initUI(null);
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initUI(Bundle savedInstanceState) {
		holder = (FrameLayout) findViewById(R.id.trip_holder);
		if(webView == null){
			help = DatabaseHelper.helperFactory(this);
			MyWebViewClient mywebclient = new MyWebViewClient();
			webView = new RadWebView(this);
			webView.addJavascriptInterface(help, "Android");
			webView.setWebViewClient(mywebclient);
			webView.loadUrl(help.get_start_page());
			if(help.is_authenticated()){
				DatabaseHelper.traffic_logger("We are authenticated lets upload residues");
				// Points are uploaded only when upload_residue returns false and tracking is on.
				boolean residue = help.upload_residue();
				if(!residue){
					if(help.isTracking()){
						help.upload_multiple_points();
					}
				}
			}
		}
		holder.addView(webView);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(help == null){
			help = DatabaseHelper.helperFactory(this);
		}
		if(help.isTracking()){
			getSupportMenuInflater().inflate(R.menu.activity_road_alt, menu);
		}
		else{
			getSupportMenuInflater().inflate(R.menu.activity_road, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onResume() {
		// Invalidating makes onCreateOptionsMenu run again, so the menu follows tracking changes
		// made elsewhere.
		supportInvalidateOptionsMenu();
		super.onResume();
	}
}
