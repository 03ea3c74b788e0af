// Stand-in for Google Maps' MarkerOptions (Play services absent here); GoogleMap.addMarker copies it.
package com.google.android.gms.maps.model;

/**
 * Only these options exist; the real class also offers alpha, zIndex, infoWindowAnchor and more.
 */
public final class MarkerOptions {
    LatLng position;
    String title, snippet;
    BitmapDescriptor icon;
    float anchorU = 0.5f, anchorV = 1f, rotation;
    boolean flat, draggable, visible = true;

    public MarkerOptions position(LatLng latLng) { position = latLng; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }
    public MarkerOptions flat(boolean flat) { this.flat = flat; return this; }
    public MarkerOptions draggable(boolean draggable) { this.draggable = draggable; return this; }
    public MarkerOptions visible(boolean visible) { this.visible = visible; return this; }
}
