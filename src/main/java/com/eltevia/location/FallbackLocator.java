/*
 * Forwards location fixes from LocationManager to a LocationCallback on the main looper until stop
 * is called. start registers this listener with each listed provider that reports enabled, and
 * reports an error if none got registered. stop unregisters it and drops the callback, so late
 * fixes are ignored.
 */
package com.eltevia.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The LocationManager path of LocationProvider, used when Play Services is not there: requests
 * updates from every enabled provider among network and GPS and hands each fix to the callback.
 */
public class FallbackLocator implements LocationListener {

	private LocationManager locationManager;
	private LocationCallback callback;

	public void start(Context context, long minTimeMs, float minDistance, LocationCallback callback) {
		this.callback = callback;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean requested = false;
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		for (String provider : providers) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					// Updates arrive on the main looper, whichever thread calls start.
					locationManager.requestLocationUpdates(provider, minTimeMs, minDistance, this, Looper.getMainLooper());
					requested = true;
				}
			} catch (Exception e) {
				// A provider that throws is skipped, so the other one can still register.
				e.printStackTrace();
			}
		}
		if (!requested && callback != null) {
			callback.onLocationError("No location provider enabled");
		}
	}

	public void stop() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		callback = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (callback != null) {
			callback.onLocationChanged(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
