// Stand-in for Google Maps' CircleOptions (Play services absent here); GoogleMap.addCircle copies it.
package com.google.android.gms.maps.model;

/**
 * The real CircleOptions has public getters; this stub's fields are package-private, read only by
 * Circle.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    int fillColor, strokeColor = 0xFF000000;
    float strokeWidth = 10f;
    boolean clickable;

    public CircleOptions center(LatLng center) { this.center = center; return this; }
    public CircleOptions radius(double radius) { this.radius = radius; return this; }
    public CircleOptions fillColor(int color) { fillColor = color; return this; }
    public CircleOptions strokeColor(int color) { strokeColor = color; return this; }
    public CircleOptions strokeWidth(float width) { strokeWidth = width; return this; }
    public CircleOptions clickable(boolean clickable) { this.clickable = clickable; return this; }
}
