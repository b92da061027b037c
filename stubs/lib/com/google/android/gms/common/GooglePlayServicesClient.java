// Stand-in for Google Play Services 4.x com.google.android.gms.common.GooglePlayServicesClient
// (its callback interfaces only; not served as a jar).
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
