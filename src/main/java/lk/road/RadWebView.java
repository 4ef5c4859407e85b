/*
 * WebView preconfigured with JavaScript, DOM storage and the app cache enabled. Its user agent is
 * tagged with the app version, and console messages are routed to the traffic log.
 */
package lk.road;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class RadWebView extends WebView {
	@SuppressLint("NewApi")
	public RadWebView (Context context) {
		super(context);
		this.setWebChromeClient(new MyChromeClient());
		final WebSettings st = this.getSettings();
		// Appends to the default agent; for example, a version string of "1.2" gives "<default
		// agent> ; road.lk=1.2".
		String new_ua = getSettings().getUserAgentString() + " ; road.lk="+context.getString(R.string.version);
		st.setUserAgentString(new_ua);
		st.setJavaScriptEnabled(true);
		st.setAppCacheEnabled(true);
		st.setCacheMode( WebSettings.LOAD_NORMAL);
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Levels above ICE_CREAM_SANDWICH_MR1 start at Jelly Bean, the first level with
		// setAllowUniversalAccessFromFileURLs. This guard keeps jb_fixes from running on earlier
		// levels.
		if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			jb_fixes(st);
	}
	class MyChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			DatabaseHelper.traffic_logger(cm.message() +" -- From line "+cm.lineNumber()+" of "+ cm.sourceId(),this);
			// Returning true marks the console message as handled.
			return true;
		}
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void jb_fixes(WebSettings st) {
		st.setAllowUniversalAccessFromFileURLs(true);
	}
}
