/*
 * Receives either new location fixes or text error messages from location code.
 */
package com.eltevia.location;

import android.location.Location;

public interface LocationCallback {

	void onLocationChanged(Location location);
	void onLocationError(String errorMessage);
}
