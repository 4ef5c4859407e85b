package lk.road;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: runs the app under Robolectric with the server stand-in, launches MainActivity,
 * follows the activities that it starts and prints each screen. The system property "steps" lists
 * what the user and the device do next, one word each, e.g.
 * "signin:ann menu:menu_newtrip fixes:201 menu:menu_stop name:Morning".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	final Host host;

	public Start() throws Exception {
		host = new Host();
	}

	@Test
	public void start() throws Exception {
		host.at(6.93, 79.85);
		host.start(new Intent(host.app, MainActivity.class));
		show();
		follow(20000, 2000); // MainActivity always opens another screen; the first requests wait for their classes to load
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (step.isEmpty())
				continue;
			System.out.println("> " + step);
			String[] s = step.split(":", 2);
			String arg = s.length > 1 ? s[1] : "";
			switch (s[0]) {
			case "signin": // the user signs in on the server's form
				host.submit("username=" + URLEncoder.encode(arg, StandardCharsets.UTF_8));
				break;
			case "name": // the user names the trip on the close page
				host.submit("name=" + URLEncoder.encode(arg, StandardCharsets.UTF_8));
				break;
			case "menu": // the user picks a menu item by its id
				host.click(host.app.getResources().getIdentifier(arg, "id", host.app.getPackageName()));
				break;
			case "country": // the select page's script: Android.setCountry, then the traffic tab
				host.android().setCountry(arg);
				host.link("file:///android_asset/www/traffic-tab.html");
				break;
			case "link": // the user follows a link of the page, e.g. the traffic tab's /traffic/u/Sri%20Lanka/
				host.link(new URL(new URL(host.url()), arg).toString().replaceFirst("^file:/(?!/)", "file:///"));
				break;
			case "fixes": // the device's GPS: fixes moving north from Colombo
				for (int i = 0; i < Integer.parseInt(arg); i++)
					host.fix(6.93 + i * 0.0003, 79.85);
				host.render();
				break;
			case "open": // an activity started from outside, as a shortcut would
				host.start(new Intent().setClassName(host.app, "lk.road." + arg));
				break;
			case "settings": // the user taps a Settings entry: sign_in or sign_out
				Preference p = ((PreferenceActivity) host.current).findPreference(arg);
				if (p.getIntent() != null)
					host.current.startActivity(p.getIntent());
				else
					p.getOnPreferenceClickListener().onPreferenceClick(p);
				break;
			case "offline":
			case "online":
				host.online(s[0].equals("online"));
				host.connectivityChanged();
				break;
			case "retry": // NetworkActivity's button
				host.current.findViewById(R.id.network_retry).performClick();
				break;
			default:
				System.out.println("unknown step " + step);
			}
			show();
			follow(2000, 2000);
		}
	}

	/** Starts and shows each activity that the app asks for, letting the server's replies arrive, until none has come for a while. */
	void follow(long first, long millis) throws Exception {
		for (long end = System.currentTimeMillis() + first; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Intent intent = shadowOf(host.app).getNextStartedActivity();
			if (intent == null)
				host.idle();
			else {
				host.start(intent);
				show();
				end = System.currentTimeMillis() + millis;
			}
		}
	}

	void show() {
		String page = host.url() == null ? "" : " | page " + host.url();
		if (host.body != null)
			page += " (" + host.body.replaceAll("<title>.*</title>|<[^>]*>", " ").replaceAll("\\s+", " ").trim() + ")";
		if (host.current instanceof PreferenceActivity) {
			page += " | entries";
			for (String key : new String[] { "pref_travelmode", "pref_updatefreq", "sign_in", "sign_out" }) {
				Preference p = ((PreferenceActivity) host.current).findPreference(key);
				if (p != null)
					page += " [" + p.getTitle() + (p.getSummary() != null ? ": " + p.getSummary() : "") + "]";
			}
		}
		System.out.println(host.current.getClass().getSimpleName() + page + " | menu " + host.menu());
	}
}
