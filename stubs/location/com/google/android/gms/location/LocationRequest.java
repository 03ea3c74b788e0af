// Stand-in for Play services' LocationRequest (the fused location service is absent here): the priority constant the code passes.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
}
