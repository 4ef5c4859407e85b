/* Stand-in for Google Play services' GooglePlayServicesClient: only the listener the app implements. */
package com.google.android.gms.common;

public interface GooglePlayServicesClient {
	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
