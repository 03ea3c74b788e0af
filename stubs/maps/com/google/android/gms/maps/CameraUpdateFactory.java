// Stand-in for Google Maps' CameraUpdateFactory. Without a rendered map there is no screen size, so a
// bounds update centres the camera on the bounds and keeps the zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition, null, 0);
    }

    public static CameraUpdate newLatLng(LatLng latLng) { return new CameraUpdate(null, latLng, Float.NaN); }
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(null, latLng, zoom); }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, bounds.getCenter(), Float.NaN);
    }
}
