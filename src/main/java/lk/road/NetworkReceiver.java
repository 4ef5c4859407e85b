/*
 * Reacts to connectivity broadcasts. On a connected network it re-runs the auth check when
 * tracking while signed out, and otherwise tells the helper the network is back. Other states are
 * only logged.
 */
package lk.road;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		DatabaseHelper help = DatabaseHelper.helperFactory(context);
		if (intent.getExtras()!=null) {
			NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) {
				DatabaseHelper.traffic_logger("Broadcast :  We have been reconnected");
				if (!help.is_authenticated() && help.isTracking()){
					help.authCheck(context, help, true);
				} else {
					help.network_reconnected();
				}
			}
			else {
				DatabaseHelper.traffic_logger("Broadcast :  There's no network connectivity");
			}
		}
		// This is checked separately from the network info, so a single disconnect broadcast can
		// log the no-connectivity message twice.
		if (intent.getExtras()!=null && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
			DatabaseHelper.traffic_logger("Broadcast :  There's no network connectivity");
		}
	}
}
