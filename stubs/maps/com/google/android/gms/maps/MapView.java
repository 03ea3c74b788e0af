// Stand-in for Google Maps' MapView: the renderer lives in Google Play services, absent here. It hands its GoogleMap to onMapReady; the lifecycle calls are no-ops.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle outState) {}
}
