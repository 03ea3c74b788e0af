/*
 * Animates a growing polyline. Given two point lists, it interpolates between their last points by
 * the animation fraction and returns a new list holding the whole start list plus that point. The
 * start list is copied, so the value passed in is not changed. Both lists must be non-empty, or
 * get(size - 1) throws.
 */
package app.callbacks;

import android.animation.TypeEvaluator;

import com.google.android.gms.maps.model.LatLng;
import com.renretia.gps.activities.TrackActivity;

import java.util.ArrayList;
import java.util.List;

import app.data.LatLngInterpolator;

public class LatLngPathEvaluator implements TypeEvaluator {
    public final LatLngInterpolator route;

    public LatLngPathEvaluator(TrackActivity activity, LatLngInterpolator route) {
        this.route = route;
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        List<LatLng> startPath = (List) startValue;
        List<LatLng> endPath = (List) endValue;
        LatLng from = startPath.get(startPath.size() - 1);
        LatLng to = endPath.get(endPath.size() - 1);
        double toLatitude = to.latitude;
        double fromLatitude = from.latitude;
        // Latitude is linear: from 10 to 20 at fraction 0.25 gives 12.5.
        double latitude = ((double) fraction) * (toLatitude - fromLatitude) + fromLatitude;
        double toLongitude = to.longitude;
        double fromLongitude = from.longitude;
        double longitudeDelta = toLongitude - fromLongitude;
        // Take the shorter way around across the antimeridian.
        double wrappedDelta = Math.abs(longitudeDelta) > 180.0 ? longitudeDelta - Math.signum(longitudeDelta) * 360.0 : longitudeDelta;
        // Example: from 170 to -170 the raw delta is -340, which wraps to 20, so fraction 0.5
        // lands on the antimeridian instead of 0.
        double longitude = ((double) fraction) * wrappedDelta + from.longitude;
        List<LatLng> path = new ArrayList(startPath);
        path.add(new LatLng(latitude, longitude));
        return path;
    }
}
