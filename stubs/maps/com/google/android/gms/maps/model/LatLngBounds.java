// Stand-in for Google Maps' LatLngBounds (Play services absent here), with the real arithmetic, including
// bounds that cross the 180th meridian.
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps' LatLngBounds, this stub does not override equals, hashCode or toString, so
 * two bounds with the same corners are not equal.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude (" + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() { return new Builder(); }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude && containsLongitude(point.longitude);
    }

    public LatLngBounds including(LatLng point) {
        double west = southwest.longitude, east = northeast.longitude;
        if (!containsLongitude(point.longitude)) {
            if ((west - point.longitude + 360.0) % 360.0 < (point.longitude - east + 360.0) % 360.0) west = point.longitude;
            else east = point.longitude;
        }
        return new LatLngBounds(new LatLng(Math.min(southwest.latitude, point.latitude), west),
                new LatLng(Math.max(northeast.latitude, point.latitude), east));
    }

    public LatLng getCenter() {
        double west = southwest.longitude, east = northeast.longitude;
        return new LatLng((southwest.latitude + northeast.latitude) / 2.0, west <= east ? (west + east) / 2.0 : (west + east + 360.0) / 2.0);
    }

    private boolean containsLongitude(double lng) {
        double west = southwest.longitude, east = northeast.longitude;
        return west <= east ? west <= lng && lng <= east : west <= lng || lng <= east;
    }

    public static final class Builder {
        private LatLngBounds bounds;

        public Builder include(LatLng point) {
            bounds = bounds == null ? new LatLngBounds(point, point) : bounds.including(point);
            return this;
        }

        public LatLngBounds build() {
            if (bounds == null) throw new IllegalStateException("no included points");
            return bounds;
        }
    }
}
