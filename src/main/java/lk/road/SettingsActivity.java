/*
 * Preference screen that also offers sign-out, and swaps its sign-in and sign-out entries
 * according to the helper's authenticated flag. Sign-out posts to the logout URL; on a JSON reply
 * whose status is "Ok", it clears the flag and swaps the entries. onResume redoes the swap from
 * the flag every time the screen shows. Menu items are forwarded to a MenuHelper.
 */
package lk.road;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpClient;

import lk.road.ajax.HttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends SherlockPreferenceActivity {
	MenuHelper menu_help;
	DatabaseHelper help;
	/**
	 * Kept in fields because an entry removed from the screen can no longer be found with
	 * findPreference, yet it must be added back later.
	 */
	Preference pref_login, pref_logout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		if(help == null) 
			help = DatabaseHelper.helperFactory(this);
		addPreferencesFromResource(R.xml.preferences);
		final Preference pref_out = pref_logout = findPreference(KEY_LOGOUT);
		final Preference pref_in = pref_login = findPreference(KEY_LOGIN);
		final SettingsActivity activity = this;
		pref_out.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				AsyncHttpClient client = help.httpClientFactory();
				ProgressDialog dialog = new ProgressDialog(activity);
				dialog.setIndeterminate(true);
				dialog.setCancelable(true);
				dialog.setInverseBackgroundForced(false);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setTitle("Sign out ...");
				client.post(help.getBaseUrl()+activity.getString(R.string.url_logout),
						new HttpResponseHandler(){
							@Override
							public void onSuccess(JSONObject json_response) {
								try {
									// Any other status leaves the flag and the entries unchanged.
									// A reply lacking "status" ends in the logged JSONException.
									if (json_response.getString("status").equals("Ok")) {
										help.setAuthenticated(false);
										SettingsActivity.this.getPreferenceScreen().removePreference(pref_out);
										SettingsActivity.this.getPreferenceScreen().addPreference(pref_in);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
				);
				// Returning false leaves the click unconsumed, so the default preference handling
				// still runs.
				return false;
			}
		});
	}
		
	@SuppressLint("NewApi")
	@Override   protected void onResume() {
		invalidateOptionsMenu();
		super.onResume();
		if(help == null) 
			help = DatabaseHelper.helperFactory(this);
		if(help.is_authenticated()){
			getPreferenceScreen().removePreference(pref_login);
			getPreferenceScreen().addPreference(pref_logout);
			// The summary is set only when a user name is known; a user named demo gives "Signed
			// in as demo".
			if (help.get_authUser() != null)
				pref_logout.setSummary("Signed in as "+help.get_authUser());
		}
		else {
			getPreferenceScreen().removePreference(pref_logout);
			getPreferenceScreen().addPreference(pref_login);	
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu_help = new MenuHelper();
		if(help == null) 
			help = DatabaseHelper.helperFactory(this);
		if (help.isTracking()){
			this.getSupportMenuInflater().inflate(R.menu.activity_road_alt, menu);
		} else {
			this.getSupportMenuInflater().inflate(R.menu.activity_road, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// menu_help is created in onCreateOptionsMenu, so this relies on the menu having been
		// built first.
		menu_help.onOptionsItemSelected(item, help, this);
		return super.onOptionsItemSelected(item);
	}
	/**
	 * These are the keys passed to findPreference in onCreate.
	 */
	static final String KEY_LOGIN = "sign_in";
	static final String KEY_LOGOUT = "sign_out";
}
