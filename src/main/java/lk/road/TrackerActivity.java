/*
 * Shows a bundled map page in a web view whose script can call the database helper under the name
 * Android. onCreate sets the layout and builds the view, and onResume calls initUI again. onPause
 * destroys the view and clears the field, so each resume after a pause rebuilds it.
 */
package lk.road;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;

public class TrackerActivity extends BaseActivity {
	@Override
	protected void initUI(Bundle savedInstanceState) {
		holder = (FrameLayout) findViewById(R.id.tracker_holder);
		// On first launch onCreate builds the view, so the onResume that follows takes the else
		// branch and loads the page a second time.
		if(webView == null){
			MyWebViewClient mywebclient = new MyWebViewClient();
			webView = new RadWebView(this);
			webView.clearView();
			if(help == null){
				help = DatabaseHelper.helperFactory(this);
			}
			webView.addJavascriptInterface(help, "Android");
			webView.setWebViewClient(mywebclient);
			webView.loadUrl("file:///android_asset/www/mapview.html");
			holder.addView(webView);
		}
		else{
			DatabaseHelper.traffic_logger("webview already exists in TrackerActivity");
			// Clearing first keeps addView from failing on a view that is already a child.
			holder.removeAllViews();
			holder.addView(webView);
			webView.loadUrl("file:///android_asset/www/mapview.html");
			webView.addJavascriptInterface(help, "Android");
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracker);
		holder = (FrameLayout) findViewById(R.id.tracker_holder);
		initUI(savedInstanceState);
	}
	@Override
	public void onPause(){
		// Blanks the page, then removes and destroys the view before dropping the reference, so the
		// next resume always takes the build path.
		webView.loadData("", "text/html", "UTF-8");
		holder.removeView(webView);
		webView.destroy();
		webView = null;
		super.onPause();
	}
	@Override
	protected void onResume(){
		super.onResume(); 
		initUI(null);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_tracker, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
