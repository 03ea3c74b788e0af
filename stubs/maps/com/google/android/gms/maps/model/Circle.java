// Stand-in for Google Maps' Circle (Play services absent here): holds the values of its options and setters;
// remove() takes it off the map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    public final GoogleMap map;
    public LatLng center;
    public double radius;
    public int fillColor, strokeColor;
    public float strokeWidth;
    public boolean clickable;
    public Object tag;

    public Circle(GoogleMap map, CircleOptions o) {
        this.map = map;
        center = o.center;
        radius = o.radius;
        fillColor = o.fillColor;
        strokeColor = o.strokeColor;
        strokeWidth = o.strokeWidth;
        clickable = o.clickable;
    }

    public void setCenter(LatLng center) { this.center = center; }
    public void setRadius(double radius) { this.radius = radius; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public void remove() { map.circles.remove(this); }
}
