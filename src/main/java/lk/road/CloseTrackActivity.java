/*
 * Opens the web page for closing the most recent track, or the trip list when there is no track.
 */
package lk.road;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;

@SuppressLint("SetJavaScriptEnabled")
public class CloseTrackActivity extends BaseActivity {
	@Override
	protected void initUI(Bundle savedInstanceState) {
		holder = (FrameLayout) findViewById(R.id.track_close_holder);
		if (webView == null) {
			webView = new RadWebView(this);		
			webView.setWebViewClient(new MyWebViewClient()); // this should come before loadUrl()
		}
		// Clearing the holder first means that when initUI runs again, the web view is not added
		// to it twice.
		holder.removeAllViews();
		holder.addView(webView);
		if(help == null) 
			help = DatabaseHelper.helperFactory(this);
		long track_id = help.getLastTrackId();
		// An id below 1 is treated as no track, so the trip list is shown instead of an edit page.
		if (track_id < 1){
			Intent traffic_activity = new Intent(this, TripActivity.class);
			startActivity(traffic_activity);
		} else {
			DatabaseHelper.traffic_logger("Closing track");
			webView.addJavascriptInterface(help, "Android");
			// The helper is exposed to page scripts as "Android". For track 7 this loads the base
			// URL followed by "trip/7/edit/".
			webView.loadUrl(help.getBaseUrl()+"trip/"+track_id+"/edit/");		
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_close);
		initUI(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.activity_road, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
