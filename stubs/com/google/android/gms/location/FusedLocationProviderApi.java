/*
 * Stand-in for Google Play services' fused location provider. It hands on to Android's
 * LocationManager: each GPS fix goes out through the PendingIntent with the extra that the
 * fused provider uses, at the request's interval.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
	public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";
	private final Map<PendingIntent, LocationListener> listeners = new HashMap<PendingIntent, LocationListener>();

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Picks the newest last-known fix across all of Android's providers rather than the fused
	 * provider's own cached location.
	 */
	public Location getLastLocation(GoogleApiClient client) {
		Location newest = null;
		LocationManager lm = manager(client);
		for (String provider : lm.getAllProviders()) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (newest == null || l.getTime() > newest.getTime()))
				newest = l;
		}
		return newest;
	}

	/**
	 * Returns nothing, where the real call returns a PendingResult.
	 */
	public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final PendingIntent intent) {
		removeLocationUpdates(client, intent);
		LocationListener listener = new LocationListener() {
			public void onLocationChanged(Location location) {
				try {
					intent.send(client.getContext(), 0, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
				} catch (PendingIntent.CanceledException e) {
					manager(client).removeUpdates(this);
				}
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			public void onProviderEnabled(String provider) {
			}
			public void onProviderDisabled(String provider) {
			}
		};
		listeners.put(intent, listener);
		manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
		LocationListener listener = intent == null ? null : listeners.remove(intent);
		if (listener != null)
			manager(client).removeUpdates(listener);
	}
}
