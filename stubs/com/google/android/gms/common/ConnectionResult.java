/*
 * Stand-in for Google Play services' ConnectionResult (location API of Play services 4-6),
 * which the registry does not serve and which needs the device's Play services app.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
