/*
 * Web view client used by several activities. It dismisses an optional loading dialog once a page
 * finishes or fails, and after each finished page it passes the WebView's cookies for the base URL
 * to the DatabaseHelper. It also turns certain URL paths into native screens: paths under
 * /traffic/ open the traffic activity or are reloaded from the server, and paths under /trips/
 * open the trip list. Finishing the logout page clears the authenticated flag.
 */
package lk.road;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

public class MyWebViewClient extends WebViewClient {
	/**
	 * Null unless setProgressDialog was called, which is why dismissDialog checks for null.
	 */
	ProgressDialog dial = null;

	public void setProgressDialog(ProgressDialog dialog) {
		dial = dialog;
	}

	protected void dismissDialog() {
		if (dial != null)
			dial.dismiss();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		dismissDialog();
		DatabaseHelper.traffic_logger("WebViewClient \tError code" + errorCode);
		Intent intent = new Intent(view.getContext(), NetworkActivity.class);
		// Only an Activity context gets a relaunch extra, which carries its class name, for
		// example "lk.road.Road".
		if (view.getContext() instanceof Activity)
			intent.putExtra("relaunch", view.getContext().getClass().getName());
		view.getContext().startActivity(intent);
	}

	/**
	 * Intercept the anchors to change their behavior
	 * 
	 * @param view
	 *            The WebView loading the URL
	 * @param s_url
	 *            The url that needs to be overridden
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String s_url) {
		URL url;
		try {
			url = new URL(s_url);
			String path = url.getPath();
			DatabaseHelper.traffic_logger("Wants to load the following URL " + url);
			// URLs under /traffic/ return true, so the WebView does not load them itself. URLs
			// under /trips/ fall through to false, so the trip activity starts and the WebView
			// also loads the page.
			if (path.startsWith("/traffic/")) {
				DatabaseHelper.traffic_logger(url.getProtocol());
				if (url.getProtocol().startsWith("file")
						&& path.startsWith("/traffic/u/")) {
					DatabaseHelper help = DatabaseHelper
							.helperFactory(view.getContext());
					view.loadUrl(help.getBaseUrl() + path.substring(1));
				} else
					this.start_traffic_activity(view.getContext());
				return true;
			} else if (path.startsWith("/trips/")) {
				this.start_trip_activity(view.getContext());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return false;
	}

	protected void start_trip_activity(Context x) {
		DatabaseHelper.traffic_logger("Webview client, starts fucking traffic activity");
		DatabaseHelper help = DatabaseHelper.helperFactory(x);
		// Sets the authenticated flag before opening the trip list.
		help.setAuthenticated(true);
		Intent intent = new Intent(x, TripActivity.class);
		x.startActivity(intent);
	}

	protected void start_traffic_activity(Context x) {
		DatabaseHelper help = DatabaseHelper.helperFactory(x);
		help.setAuthenticated(true);
		Intent intent = new Intent(x, Road.class);
		x.startActivity(intent);
	}

	@Override
	public void onPageFinished(WebView view, String s_url) {
		try {
			URL url = new URL(s_url);
			DatabaseHelper.traffic_logger("The URL " + url + " Has finished loading");
			dismissDialog();
			DatabaseHelper help = DatabaseHelper
					.helperFactory(view.getContext());
			CookieManager cookieManager = CookieManager.getInstance();
			help.setCookie(cookieManager.getCookie(help.getBaseUrl()), null);
			CookieSyncManager.getInstance().sync();
			// The trips_app page triggers an auth check with true, and the logout and traffic
			// checks are skipped for that path.
			if (url.getPath().equals("/trip/trips_app/")) {
				//Trigger authentication check
				help.authCheck(view.getContext(), help, true);
			} else {
				if (url.getPath().equals(
						view.getContext().getString(R.string.url_logout))) {
					help.setAuthenticated(false);
				}
				if (url.getPath().startsWith("/traffic/")) {
					this.start_traffic_activity(view.getContext());
				}
			}
		} catch (MalformedURLException e) {
			DatabaseHelper.traffic_logger("Malformed URL in onPageFinished "+s_url);
		}
	}

}
