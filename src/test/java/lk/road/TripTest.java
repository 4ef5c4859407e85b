/*
 * Tests a trip from New trip to the server's trips page: registering the track, batched and
 * repeated uploads, re-keying points when another user signs in, stopping and naming. The
 * constructor gives each test a fresh Host, which resets DatabaseHelper's static state. Points are
 * counted in the points table by their flags, and bit 2 set marks the rows the assertions treat as
 * sent.
 */
package lk.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4, 5, 7, 8 and 9: a trip from its start to the server's trips page. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
	final Host host;

	public TripTest() throws Exception {
		host = new Host();
	}

	/**
	 * Fixes move north 0.0002 degrees each, from 6.90.
	 */
	void fixes(int count) {
		for (int i = 0; i < count; i++)
			host.fix(6.90 + i * 0.0002, 79.85);
	}

	/**
	 * Counts matching rows in the points table; a null where counts all of them.
	 */
	long rows(String where) {
		return DatabaseUtils.queryNumEntries(host.help().getReadableDatabase(), DatabaseHelper.POINTS_TABLE_NAME, where);
	}

	@Test
	public void newTripRegistersTheTrackAndAsksForLocationUpdates() throws Exception {
		long track = host.startTrip("amy");
		assertTrue(host.help().isTracking());
		// While tracking, Stop takes New trip's place.
		assertEquals(Arrays.asList("Stop", "My trips", "Traffic", "Settings"), host.menu());
		host.click(R.id.menu_mytrips);
		host.await(TripActivity.class);
		assertTrue(host.body.contains("/trip/" + track + "/edit/"));
		host.click(R.id.menu_current);
		host.await(TrackerActivity.class);
		assertEquals(track, host.help().getTrackId());
	}

	@Test
	public void aStartThatTheServerRefusesForWantOfASessionRechecksItAndOpensSignIn() throws Exception {
		host.signIn("abe");
		// Signs out on the server without telling the app, which still thinks the session holds.
		host.load(host.base + "accounts/logout/", "");
		assertTrue(host.help().is_authenticated());
		host.click(R.id.menu_newtrip);
		host.await(SignInActivity.class);
		assertFalse(host.help().is_authenticated());
	}

	@Test
	public void newTripSignedOutOpensSignInAndOfflineOpensNetworkActivity() throws Exception {
		host.start(new Intent(host.app, Road.class));
		host.click(R.id.menu_newtrip);
		host.await(SignInActivity.class);
		host.online(false);
		host.click(R.id.menu_newtrip);
		host.await(NetworkActivity.class);
		assertFalse(host.help().isTracking());
	}

	@Test
	public void pointsGoUpPast200AndAgainAsDuplicatesWhenTheReplyWasLost() throws Exception {
		long track = host.startTrip("ben");
		fixes(200);
		// After 200 fixes nothing is sent yet; the 201st triggers the batch.
		assertEquals(0, rows("flags & 2 = 2"));
		fixes(1);
		host.await(() -> rows("flags & 2 = 0") == 0);
		// Clearing every flag and the last upload time sends the same 201 points again, as if the
		// server's reply had been lost.
		host.help().getWritableDatabase().execSQL("UPDATE location_points SET flags = 0");
		Host.set("lastUploadTime", 0L);
		host.help().upload_multiple_points();
		host.await(() -> rows("flags & 2 = 0") == 0);
		assertEquals(track, host.help().getTrackId());
		host.click(R.id.menu_mytrips);
		host.await(TripActivity.class);
		// The server still counts 201 points, not 402, so the resent points are not added twice.
		assertTrue(host.body.contains("201 points"));
	}

	@Test
	public void pointsOfATrackThatIsAnotherUsersAreRekeyedToANewTrack() throws Exception {
		long track = host.startTrip("cat");
		fixes(3);
		// Signing in as another user while cat's track is running.
		host.start(new Intent(host.app, SignInActivity.class).putExtra("url", "accounts/login/"));
		host.submit("username=dan");
		host.await(TripActivity.class);
		host.await(() -> host.help().getTrackId() != track);
		// All three points now carry the new track's id.
		assertEquals(3, rows("trackId = " + host.help().getTrackId()));
		host.click(R.id.menu_mytrips);
		host.await(TripActivity.class);
		host.await(() -> rows("flags & 2 = 2 AND trackId = " + host.help().getTrackId()) == 3);
	}

	@Test
	public void stopSendsTheRestAsResidueAndTheClosePageNamesTheTrip() throws Exception {
		long track = host.startTrip("eve");
		fixes(3);
		host.click(R.id.menu_stop);
		// Tracking ends as soon as Stop is picked, before the close page opens.
		assertFalse(host.help().isTracking());
		host.await(CloseTrackActivity.class);
		assertEquals(host.base + "trip/" + track + "/edit/", host.url());
		// Once the rest is sent as residue, no points are left on the device.
		host.await(() -> rows(null) == 0);
		host.submit("name=Morning+ride");
		host.await(TripActivity.class);
		assertTrue(host.body.contains("Morning ride</a> travel mode 2, 3 points"));
		// With no trip left to close, CloseTrackActivity forwards straight to TripActivity.
		host.start(new Intent(host.app, CloseTrackActivity.class));
		assertEquals(TripActivity.class, host.next().getClass());
	}

	@Test
	public void myTripsSendsTheBatchedPointsWhileTracking() throws Exception {
		host.startTrip("fay");
		fixes(3);
		host.click(R.id.menu_mytrips);
		host.await(TripActivity.class);
		host.await(() -> {
			// Renders again on each pass, since the points may reach the server after the page
			// first loads.
			host.render();
			return host.body.contains("travel mode 2, 3 points");
		});
	}
}
