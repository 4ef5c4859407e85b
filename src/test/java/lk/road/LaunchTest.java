/*
 * Tests launching through MainActivity. A first run shows the splash page, stores default
 * preferences and opens Road on the country of the last known GPS position, with or without the
 * Play services package. A later run opens Road at once, or NetworkActivity when offline.
 */
package lk.road;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: Launch. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void firstRunStoresDefaultsAsksTheServerAndOpensRoadOnTheCountryOfTheFix() throws Exception {
		Host host = new Host();
		// The last known position that the first run turns into "Sri Lanka" and the code "LK".
		host.at(6.93, 79.85);
		host.start(new Intent(host.app, MainActivity.class));
		assertEquals("file:///android_asset/www/splash.html", host.url());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
		// Defaults that the first run writes: version, travel mode and update frequency in
		// milliseconds.
		assertEquals("1.0", prefs.getString("version", null));
		assertEquals("2", prefs.getString("pref_travelmode", null));
		assertEquals("2000", prefs.getString("pref_updatefreq", null));
		host.await(Road.class);
		assertEquals("file:///android_asset/www/traffic-tab.html", host.url());
		assertEquals("Sri Lanka", host.help().getCountry());
		assertEquals("LK", prefs.getString("pref_country_code", null));
	}

	@Test
	public void withoutPlayServicesTheFirstRunTakesTheFixFromTheLocationManager() throws Exception {
		Host host = new Host();
		// Host installs this package; removing it makes the app take the fix from the
		// LocationManager instead.
		shadowOf(host.app.getPackageManager()).deletePackage("com.google.android.gms");
		host.at(6.93, 79.85);
		host.start(new Intent(host.app, MainActivity.class));
		host.await(Road.class);
		assertEquals("Sri Lanka", host.help().getCountry());
	}

	@Test
	public void laterRunOpensRoadAtOnceAndOfflineOpensNetworkActivity() throws Exception {
		Host host = new Host();
		// A stored version makes MainActivity treat this as a later run.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("version", "1.0").commit();
		host.start(new Intent(host.app, MainActivity.class));
		// next() only idles the looper once, so Road must be requested without waiting on the
		// server.
		assertEquals(Road.class, host.next().getClass());
		host.online(false);
		host.start(new Intent(host.app, MainActivity.class));
		host.await(NetworkActivity.class);
	}
}
