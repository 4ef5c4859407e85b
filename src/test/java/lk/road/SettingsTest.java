/*
 * Tests SettingsActivity. The sign-in and sign-out entries follow the session, which the screen
 * reads again on resume. The stored travel mode and update frequency reach the GPS request and the
 * trip on the server.
 */
package lk.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 10: Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void signInAndSignOutEntriesFollowTheSessionAcrossResumes() throws Exception {
		Host host = new Host();
		// The controller is kept so the same instance can be paused and resumed later.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		assertNotNull(settings.findPreference("sign_in"));
		assertNull(settings.findPreference("sign_out"));
		host.signIn("hal");
		// Without this pause and resume the entries would still show the signed-out state.
		controller.pause().resume();
		assertNull(settings.findPreference("sign_in"));
		Preference signOut = settings.findPreference("sign_out");
		assertEquals("Signed in as hal", signOut.getSummary());
		// The listener is called directly; sign_in comes back asynchronously, hence the await.
		signOut.getOnPreferenceClickListener().onPreferenceClick(signOut);
		host.await(() -> settings.findPreference("sign_in") != null);
		assertNull(settings.findPreference("sign_out"));
		// After a resume the signed-out state must still hold.
		controller.pause().resume();
		assertNotNull(settings.findPreference("sign_in"));
	}

	@Test
	public void chosenTravelModeAndUpdateFrequencyReachTheTripStartAndTheLocationRequest() throws Exception {
		Host host = new Host();
		// Stored as strings, as list preferences keep them; "5000" becomes a 5000 ms request
		// interval.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_travelmode", "3").putString("pref_updatefreq", "5000").commit();
		host.startTrip("ida");
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// The first GPS request, made when the trip started.
		assertEquals(5000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		host.click(R.id.menu_mytrips);
		host.await(TripActivity.class);
		// The trips page on the server reports the mode the trip began with.
		assertTrue(host.body.contains("travel mode 3"));
	}
}
