// Stand-in for Google Play Services 4.x com.google.android.gms.location.LocationClient (not served as a
// jar; removed from Play Services in 6.5). Play Services is not installed here: connect() reports
// SERVICE_MISSING to the failure listener and the client never becomes connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {

    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.failedListener = failedListener;
    }

    public void connect() {
        if (failedListener != null) {
            failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        }
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }

    public Location getLastLocation() {
        return null;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
    }

    public void removeLocationUpdates(LocationListener listener) {
    }
}
