/*
 * Shows a web sign-in flow. It loads the URL passed in the "url" extra, or, when there is none,
 * runs an auth check and loads the helper's start page.
 */
package lk.road;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;

public class SignInActivity extends BaseActivity {
	@Override
	protected void initUI(Bundle savedInstanceState) {
		holder = (FrameLayout) findViewById(R.id.road_holder);
		if(help == null) 
			help = DatabaseHelper.helperFactory(this);
		if (webView == null) {
			MyWebViewClient myWebViewClient = new MyWebViewClient();
			webView = new RadWebView(this);		
			webView.addJavascriptInterface(help, "Android");
			webView.setWebViewClient(myWebViewClient); // this should come before loadUrl()
			holder.addView(webView);
		} 
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			// Anything not starting with "http" is treated as relative, so "accounts/login/"
			// becomes the base URL followed by "accounts/login/".
			if (!url.startsWith("http"))
				url = help.getBaseUrl()+url;
			webView.loadUrl(url);
			DatabaseHelper.traffic_logger("Extra data in sign in activity "+url);
		} else {
			help.authCheck(this, help, false);
			webView.loadUrl(help.get_start_page());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		initUI(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			// Fetches the helper again on each resume once the web view exists.
			help = DatabaseHelper.helperFactory(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu_help = new MenuHelper();
		// Always inflates the non-tracking menu, unlike Road.
		this.getSupportMenuInflater().inflate(R.menu.activity_road, menu);
		return super.onCreateOptionsMenu(menu);
	}

}
