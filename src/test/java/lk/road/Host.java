package lk.road;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.RoadServer;

/**
 * The host's part under Robolectric: it starts the activities that the app asks for, does a
 * WebView renderer's part for their pages (fetching them from the server stand-in, keeping cookies
 * in CookieManager and calling the WebViewClient callbacks), and feeds GPS fixes to the device.
 */
public class Host {
	static RoadServer server;
	final Application app = RuntimeEnvironment.getApplication();
	final String base = app.getString(R.string.url_base);
	Activity current;
	String body;
	/** The GPS's clock: fixes come three seconds apart, and none before the wall clock's time. */
	long gpsTime = System.currentTimeMillis();

	/** Starts the server stand-in once and clears the app's static state left by an earlier test in this class loader. */
	Host() throws Exception {
		if (server == null)
			server = new RoadServer(new URL(base).getPort());
		Object[][] statics = { { "help", null }, { "firstRun", true }, { "lastUploadTime", 0L }, { "residualTrack", -1L },
				{ "backOffCount", 1 }, { "backOffDelay", 0 }, { "cookie", "" }, { "trackId", new AtomicLong(-1) },
				{ "uploading", new AtomicBoolean() }, { "state_startTrack", new AtomicInteger() },
				{ "state_changeRequest", new AtomicBoolean() }, { "trackPaused", new AtomicBoolean() } };
		if (DatabaseHelper.help != null)
			DatabaseHelper.help.close();
		for (Object[] s : statics)
			set((String) s[0], s[1]);
		CookieSyncManager.createInstance(app); // as MainActivity, the launcher, does in each process
		PackageInfo playServices = new PackageInfo(); // the device has the Play services app
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
	}

	/** Sets one of DatabaseHelper's static fields. */
	static void set(String field, Object value) throws ReflectiveOperationException {
		Field f = DatabaseHelper.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	DatabaseHelper help() {
		return DatabaseHelper.helperFactory(app);
	}

	void online(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The system's broadcast that the network changed, carrying the active network. */
	void connectivityChanged() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
	}

	/** Starts the activity as Android would and renders the page that its WebView loads. */
	Activity start(Intent intent) throws Exception {
		body = null;
		current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		render();
		return current;
	}

	/** Starts the next activity that the app asked for, or returns null when it asked for none. */
	Activity next() throws Exception {
		idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** Waits, running the main looper, until the app asks for an activity of the given class, and starts it. */
	<T extends Activity> T await(Class<T> activity) throws Exception {
		Intent[] intent = new Intent[1];
		await(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null
				&& intent[0].getComponent().getClassName().equals(activity.getName()));
		return activity.cast(start(intent[0]));
	}

	void await(Callable<Boolean> done) throws Exception {
		long end = System.nanoTime() + 15_000_000_000L;
		while (!done.call()) {
			if (System.nanoTime() > end)
				throw new AssertionError("timed out");
			idle();
			Thread.sleep(10);
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	WebView webView() {
		return current instanceof BaseActivity ? ((BaseActivity) current).webView : null;
	}

	String url() {
		return webView() == null ? null : shadowOf(webView()).getLastLoadedUrl();
	}

	/** Does the renderer's part for the page that the current WebView was last asked to load. */
	void render() throws IOException {
		if (url() != null)
			load(url(), null);
		if (url() != null && url().startsWith("file:"))
			body = script();
	}

	/** The Android interface that the app hands to the current page. */
	DatabaseHelper android() {
		return (DatabaseHelper) shadowOf(webView()).getJavascriptInterface("Android");
	}

	/** The Android-interface calls that the current page's script makes once it has loaded, and what they return. */
	String script() {
		if (url().endsWith("traffic-tab.html"))
			return android().getCountry();
		if (!url().endsWith("mapview.html"))
			return null;
		if (!android().isTracking())
			return "Not tracking.";
		String first = android().getFirstPoint();
		if (first == null)
			return "Waiting for the first point; last known position " + android().getLastKnownLocation() + " " + android().getLastSavedLocation();
		return first + " " + android().getLocationPoints(first.replaceAll(".*\"gmTime\":\"?(\\d+).*", "$1"));
	}

	/** Signs in on the server's form in SignInActivity, as the user would, and waits for the app to know the user. */
	void signIn(String user) throws Exception {
		start(new Intent(app, SignInActivity.class));
		submit("username=" + user);
		await(TripActivity.class);
		await(() -> user.equals(help().get_authUser()));
	}

	/**
	 * Signs in, picks "New trip" on the traffic screen and waits for the location updates, then opens the live map;
	 * returns the new track's id.
	 */
	long startTrip(String user) throws Exception {
		signIn(user);
		start(new Intent(app, Road.class));
		click(R.id.menu_newtrip);
		await(() -> !shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		await(TrackerActivity.class);
		return help().getTrackId();
	}

	/** Loads a page as a WebView would: server redirects pass through shouldOverrideUrlLoading, cookies go to CookieManager. */
	void load(String url, String form) throws IOException {
		WebView view = webView();
		WebViewClient client = shadowOf(view).getWebViewClient();
		body = null;
		while (url.startsWith("http")) {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setInstanceFollowRedirects(false);
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			try {
				if (form != null) {
					c.setDoOutput(true);
					c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
					form = null;
				}
				c.getResponseCode();
			} catch (IOException e) {
				client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
				return;
			}
			for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet())
				if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
					for (String set : header.getValue())
						CookieManager.getInstance().setCookie(url, set);
			String location = c.getHeaderField("Location");
			if (location == null) {
				InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
				body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				break;
			}
			url = new URL(new URL(url), location).toString();
			if (client.shouldOverrideUrlLoading(view, url))
				return;
		}
		client.onPageFinished(view, url);
	}

	/** Follows a link of the current page: the WebView asks shouldOverrideUrlLoading, then loads it unless the client took it. */
	void link(String url) throws IOException {
		String before = url();
		boolean handled = shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
		if (!handled)
			webView().loadUrl(url);
		if (!handled || !before.equals(url()))
			render();
	}

	/** Submits the form of the current page with the given fields, keeping its hidden ones. */
	void submit(String fields) throws IOException {
		Matcher action = Pattern.compile("<form method=\"post\"(?: action=\"([^\"]*)\")?").matcher(body);
		action.find();
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(body);
		while (hidden.find())
			fields += "&" + hidden.group(1) + "=" + hidden.group(2);
		load(new URL(new URL(url()), action.group(1) != null ? action.group(1) : "").toString(), fields);
	}

	/** The titles of the current activity's options menu. */
	List<String> menu() {
		RoboMenu menu = new RoboMenu(current);
		current.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		return titles;
	}

	/** Picks an item of the current activity's options menu, as the user would. */
	void click(int id) {
		menu();
		shadowOf(current).clickMenuItem(id);
	}

	static Location location(double lat, double lng, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** The device's last known position, as its GPS left it a moment ago. */
	void at(double lat, double lng) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lng, System.currentTimeMillis()));
	}

	/**
	 * Three seconds on, more than the default update interval (2 s, or 2.5 s with none stored), a GPS fix reaches
	 * Android's LocationManager; the Play-services stand-in hands it on through its PendingIntent, and the system
	 * starts TrackerService with it.
	 */
	void fix(double lat, double lng) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location location = location(lat, lng, gpsTime = Math.max(gpsTime + 3000, System.currentTimeMillis()));
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			if (intent.getComponent().getClassName().equals(TrackerService.class.getName()))
				Robolectric.buildIntentService(TrackerService.class, intent).create().handleIntent().destroy();
	}
}
