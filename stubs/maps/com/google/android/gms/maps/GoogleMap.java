// Stand-in for Google Maps' GoogleMap (the renderer lives in Google Play services, absent here): keeps its
// markers, polylines, circles, camera, map type, traffic flag, UI settings and listeners, so the code's results
// can be read and a test can play the user's tap or drag by calling the stored listener.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Each added shape is appended to its public list, and clear empties all three lists. moveCamera
 * fires the move listener once. animateCamera ignores the duration and calls onFinish at once,
 * never onCancel, where Google Maps moves the camera over time, reports movement repeatedly and
 * can cancel. setMyLocationEnabled only stores the flag, where Google Maps throws
 * SecurityException when location permission is missing.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public final UiSettings uiSettings = new UiSettings();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    public int mapType = MAP_TYPE_NORMAL;
    public boolean trafficEnabled, myLocationEnabled;
    public OnMapClickListener onMapClickListener;
    public OnMarkerClickListener onMarkerClickListener;
    public OnMarkerDragListener onMarkerDragListener;
    public OnCameraMoveListener onCameraMoveListener;
    public InfoWindowAdapter infoWindowAdapter;
    public Marker infoWindowMarker;
    public View infoWindow;

    GoogleMap() {}

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        infoWindowMarker = null;
        infoWindow = null;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public CameraPosition getCameraPosition() { return camera; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public boolean isTrafficEnabled() { return trafficEnabled; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public UiSettings getUiSettings() { return uiSettings; }
    public void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { onMarkerDragListener = listener; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { onCameraMoveListener = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }
}
