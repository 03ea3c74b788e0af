// Stand-in for Play services' LocationServices: the fused location service never answers here, so the client
// answers from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
