// Stand-in for Google Maps' Polyline (Play services absent here): holds a copy of its options' points, width
// and colour; getPoints() hands out a copy, as the real one does; remove() takes it off the map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    public final GoogleMap map;
    /**
     * These are public fields with no setWidth or setColor, which the real Polyline provides.
     */
    public float width;
    public int color;
    private List<LatLng> points;

    public Polyline(GoogleMap map, PolylineOptions o) {
        this.map = map;
        points = new ArrayList<>(o.points);
        width = o.width;
        color = o.color;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public void remove() { map.polylines.remove(this); }
}
