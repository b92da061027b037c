// Stand-in for Google Play Services' com.google.android.gms.common.GooglePlayServicesUtil (not served
// as a jar). Play Services is not installed here, so the check answers SERVICE_MISSING and callers take
// their LocationManager path.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
