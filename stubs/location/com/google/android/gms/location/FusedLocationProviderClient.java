// Stand-in for Play services' FusedLocationProviderClient: the fused location service never answers here, so
// it answers from the platform LocationManager's last known GPS (else network) fix, null when there is none.
// The platform throws SecurityException when location permission is not granted.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Both arguments are ignored, and the task is already complete when it is returned. Play services
 * uses the priority and the cancellation token and may wait for a new fix.
 */
public class FusedLocationProviderClient {
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return Tasks.forResult(location);
    }
}
