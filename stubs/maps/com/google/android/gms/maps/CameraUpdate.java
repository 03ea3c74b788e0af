// Stand-in for Google Maps' CameraUpdate: a camera change that GoogleMap.moveCamera/animateCamera apply at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final CameraPosition position;
    final LatLng target;
    final float zoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition c) {
        if (position != null) return position;
        return new CameraPosition(target, Float.isNaN(zoom) ? c.zoom : zoom, c.tilt, c.bearing);
    }
}
