/*
 * Tests a lost network. A page that fails to load opens NetworkActivity, whose retry relaunches
 * the failed activity only once online. A connectivity broadcast while a track is set but no one
 * is signed in leads to SignInActivity.
 */
package lk.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: Lost network. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	@Test
	public void aPageThatFailsToLoadOpensNetworkActivityWhoseRetryRelaunchesOnlyOnceOnline() throws Exception {
		Host host = new Host();
		// Nothing listens on port 1, so Host.load reports a connect error to the page's
		// WebViewClient.
		host.start(new Intent(host.app, SignInActivity.class).putExtra("url", "http://localhost:1/"));
		NetworkActivity network = (NetworkActivity) host.next();
		// The failed activity's class name, which the retry button starts again.
		assertEquals(SignInActivity.class.getName(), network.getIntent().getStringExtra("relaunch"));
		host.online(false);
		network.findViewById(R.id.network_retry).performClick();
		// While offline the retry starts nothing and leaves the activity open.
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertFalse(network.isFinishing());
		host.online(true);
		network.findViewById(R.id.network_retry).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(network.isFinishing());
	}

	@Test
	public void reconnectWhileTrackingSignedOutRechecksTheSessionAndOpensSignIn() throws Exception {
		Host host = new Host();
		// A track id other than -1, with no session, stands for a trip in progress.
		host.help().setTrackId(42);
		// The broadcast carries whatever network is active at this point.
		host.connectivityChanged();
		host.await(SignInActivity.class);
	}
}
