// Stand-in for Google Maps' Marker (Play services absent here): holds the values of its options and setters;
// showInfoWindow asks the map's InfoWindowAdapter for the view, remove() takes it off the map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    public final GoogleMap map;
    public LatLng position;
    public String title, snippet;
    public BitmapDescriptor icon;
    public float anchorU, anchorV, rotation;
    public boolean flat, draggable, visible;
    public Object tag;

    public Marker(GoogleMap map, MarkerOptions o) {
        this.map = map;
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        icon = o.icon;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        rotation = o.rotation;
        flat = o.flat;
        draggable = o.draggable;
        visible = o.visible;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng latLng) { position = latLng; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public void setFlat(boolean flat) { this.flat = flat; }
    public void setDraggable(boolean draggable) { this.draggable = draggable; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    /**
     * Visibility is not checked, and with no adapter or both calls null, infoWindow stays null
     * here; the real map shows a window only for a visible marker and falls back to its default
     * window.
     */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        map.infoWindowMarker = this;
        map.infoWindow = adapter == null ? null : adapter.getInfoWindow(this);
        if (adapter != null && map.infoWindow == null) map.infoWindow = adapter.getInfoContents(this);
    }

    public void hideInfoWindow() {
        if (map.infoWindowMarker == this) { map.infoWindowMarker = null; map.infoWindow = null; }
    }

    public boolean isInfoWindowShown() { return map.infoWindowMarker == this; }
    public void remove() { hideInfoWindow(); map.markers.remove(this); }
}
