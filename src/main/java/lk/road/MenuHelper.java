/*
 * Routes action-bar menu selections to screens and starts or stops tracking through the shared
 * DatabaseHelper. Starting a trip needs connectivity and a signed-in user; otherwise the user is
 * sent to the network or sign-in screen. Stopping a trip picks the close-track page or the trip
 * list, depending on whether any points were recorded.
 */
package lk.road;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

public class MenuHelper {
	private void buildAlertMessageNoGps(final Context context) {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage("Yout GPS seems to be disabled, do you want to enable it?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(final DialogInterface dialog, final int id) {
	                   context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}	

	public void onOptionsItemSelected(MenuItem item, DatabaseHelper help, Context context) {
	   	if(item.getItemId() == R.id.menu_newtrip || item.getItemId() == R.id.menu_current) {
	   		// When a track is already running, both the new-trip and current-trip items just
	   		// reopen the tracker, without checking connectivity or sign-in.
	   		if (!help.isTracking()) {
	   			if (help.checkConnectivity(context)){
	   				if (help.is_authenticated()) {
	   					// Tracking is started before the tracker screen opens, and upload_residue
	   					// is called only after that screen has been launched.
	   					help.startTracking();
		       			Intent traffic_activity = new Intent(context, TrackerActivity.class);
		       			context.startActivity(traffic_activity);
		       			help.upload_residue();
		       		} else {
		       			Intent sign_in = new Intent(context, SignInActivity.class);
		       			context.startActivity(sign_in);
		       		}
	   			} else {
	   	       		Intent intent = new Intent(context, NetworkActivity.class);
	   	       		context.startActivity(intent);	   				
	   			}
	   		} else {
	   			Intent traffic_activity = new Intent(context, TrackerActivity.class);
	   			context.startActivity(traffic_activity);	   				
	   		}
		} else if(item.getItemId() == R.id.menu_pref1) {
	       	Intent intent = new Intent(context, SettingsActivity.class);
	       	context.startActivity(intent);
		} else if (item.getItemId() == R.id.menu_traffic) {
			Intent intent = new Intent(context, Road.class);
			context.startActivity(intent);
		} else if ((item.getItemId() == R.id.menu_stop)) {
			// Choosing stop does nothing when no track is running.
			if (help.isTracking()) {
				DatabaseHelper.traffic_logger("STOP THE BLOODY TRACKER III");
				// Points are counted before stopTracking runs, and that count chooses the next
				// screen: 0 points opens the trip list, while 12 opens the close-track page.
				int points = help.countPoints();
				help.stopTracking();
				// Tracking is stopped even when offline; only the follow-up screen depends on
				// connectivity.
				if (help.checkConnectivity(context)){
					if ( points > 0) {
						Intent traffic_activity = new Intent(context, CloseTrackActivity.class);
			       		context.startActivity(traffic_activity);
					} else {
						Intent intent = new Intent(context, TripActivity.class);
			       		context.startActivity(intent);
					}
				} else {
		       		Intent intent = new Intent(context, NetworkActivity.class);
		       		context.startActivity(intent);	   				
				}
			}
		} else if ((item.getItemId() == R.id.menu_mytrips)){
			Intent intent = new Intent(context, TripActivity.class);
       		context.startActivity(intent);				
		}
	}
}
