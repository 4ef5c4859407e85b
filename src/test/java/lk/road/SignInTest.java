/*
 * Tests signing in on the server's form: the helper becomes authenticated, its CSRF token matches
 * the cookie, My trips opens, and the cookies are parsed into CSRF's list.
 */
package lk.road;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: Sign in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Test
	public void signingInOnTheServersFormHandsTheSessionToTheAppAndOpensMyTrips() throws Exception {
		Host host = new Host();
		// An empty value and a value that itself holds "="; note must come through as name note,
		// value a=b.
		CookieManager.getInstance().setCookie(host.base, "seen=");
		CookieManager.getInstance().setCookie(host.base, "note=a=b");
		host.start(new Intent(host.app, SignInActivity.class));
		assertTrue(host.body.contains("name=\"username\""));
		host.submit("username=ann");
		DatabaseHelper help = host.help();
		assertTrue(help.is_authenticated());
		// The token the helper kept must be the one in CookieManager's csrftoken cookie.
		assertTrue(CookieManager.getInstance().getCookie(host.base).contains("csrftoken=" + help.getCSRFToken()));
		host.await(TripActivity.class);
		assertTrue(new CSRF(host.app).getCookies().toString().contains("[name: note][value: a=b]"));
		// The user name arrives after TripActivity opens, so it is awaited.
		host.await(() -> "ann".equals(help.get_authUser()));
	}
}
