/*
 * Tests the traffic screen and the live map. Road shows the select page until a country is set,
 * then the tab, whose script reads the country and links to the server's traffic page. The map
 * page reads the trip's points through the Android interface.
 */
package lk.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2 and 6: the traffic screen and the live map, whose pages read the app through the Android interface. */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest {
	@Test
	public void roadShowsTheSelectPageUntilACountryIsChosenThenTheTabLinkingToTheServersTrafficPage() throws Exception {
		Host host = new Host();
		host.start(new Intent(host.app, Road.class));
		// A fresh Host leaves no country, so the select page loads.
		assertEquals("file:///android_asset/www/traffic-select.html", host.url());
		// Signed out and not tracking, the menu offers New trip.
		assertEquals(Arrays.asList("New trip", "My trips", "Traffic", "Settings"), host.menu());
		host.android().setCountry("Sri Lanka");
		host.link("file:///android_asset/www/traffic-tab.html");
		// For the tab page, body is what its script gets from getCountry.
		assertEquals("Sri Lanka", host.body);
		// A file link under /traffic/ is sent on to the server: the next check expects the
		// server's base URL with the same path.
		host.link("file:///traffic/u/Sri%20Lanka/");
		assertEquals(host.base + "traffic/u/Sri%20Lanka/", host.url());
		assertTrue(host.body.contains("<h1>Traffic u/Sri Lanka/</h1>"));
		host.start(new Intent(host.app, Road.class));
		assertEquals("file:///android_asset/www/traffic-tab.html", host.url());
		// The "page" extra set to "select" shows the select page even with a country stored.
		host.start(new Intent(host.app, Road.class).putExtra("page", "select"));
		assertEquals("file:///android_asset/www/traffic-select.html", host.url());
	}

	@Test
	public void theMapPageGetsTheTripsPointsFromTheAndroidInterface() throws Exception {
		Host host = new Host();
		host.startTrip("gus");
		assertEquals("file:///android_asset/www/mapview.html", host.url());
		// Three fixes, each three seconds after the one before in GPS time.
		host.fix(6.9, 79.85);
		host.fix(6.91, 79.86);
		host.fix(6.92, 79.87);
		JSONObject first = new JSONObject(host.android().getFirstPoint());
		assertEquals(6.9, first.getDouble("lat"), 1e-4);
		// Points after the first one's gmTime: two of the three, the last at longitude 79.87.
		JSONArray since = new JSONArray(host.android().getLocationPoints(first.getString("gmTime")));
		assertEquals(2, since.length());
		assertEquals(79.87, since.getJSONObject(1).getDouble("lng"), 1e-4);
		// A second map activity, paused and resumed, must still hold a single child in its holder.
		ActivityController<TrackerActivity> map = Robolectric.buildActivity(TrackerActivity.class).setup().pause().resume();
		assertEquals(1, map.get().holder.getChildCount());
	}
}
