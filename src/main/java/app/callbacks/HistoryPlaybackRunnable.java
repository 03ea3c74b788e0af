/*
 * Advances history playback by one point on each run, updating the info texts, map markers, route
 * lines and progress bar of a HistoryActivity. currentIndex is incremented first and then counts
 * the points shown, so it must be 0 before the first run; once it passes the last point, each
 * further run returns at once. The markers list holds one marker per played point, in order. Its
 * newest entry is the marker animating from the previous point to the current one, and the next
 * run restyles it as that point's fixed marker.
 */
package app.callbacks;

import android.widget.Toast;

import app.data.Filler;
import app.data.LatLngInterpolator;
import app.data.ServerClient;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renretia.gps.activities.HistoryActivity;

import app.util.StringHelper;

public class HistoryPlaybackRunnable implements Runnable {

    public final HistoryActivity historyActivity;

    public HistoryPlaybackRunnable(HistoryActivity historyActivity) {
        this.historyActivity = historyActivity;
    }

    @Override
    public void run() {
        HistoryActivity.HistoryPoint point;
        // Incremented even when the check below fails, so each run past the end leaves
        // currentIndex one higher.
        this.historyActivity.currentIndex += 1;
        // With 3 points, a currentIndex of 3 after the increment reads point 2, while 4 fails the
        // check and returns.
        if (this.historyActivity.points.size() > this.historyActivity.currentIndex - 1) {
            point = this.historyActivity.points.get(this.historyActivity.currentIndex - 1);
        } else {
            return;
        }

        this.historyActivity.assetNameText.setText(this.historyActivity.asset.assetName);
        this.historyActivity.dateTimeText.setText(ServerClient.formatDateTime(point.receivedAt));
        this.historyActivity.speedText.setText(point.speed + " Km/h");
        // Distance is measured from the first point's distance value, divided by 1000 and rounded to 3
        // places: a difference of 12345 shows as 12.345 Km.
        this.historyActivity.distanceText.setText(ServerClient.roundTo((point.distanceTravelled - this.historyActivity.points.get(0).distanceTravelled) / 1000.0d, 3) + " Km");
        this.historyActivity.addressText.setText(point.address);
        if (this.historyActivity.map != null) {


            // Used only when a new moving marker is added below.
            int findMarkerIcon = ServerClient.findMarkerIcon(this.historyActivity.context, point.status, this.historyActivity.asset.assetClass, this.historyActivity.asset.typeCode);
            // The first point has no previous point to animate from, so it only places the start
            // marker and zooms the camera to level 15 on it over 50 ms.
            if (this.historyActivity.currentIndex == 1) {
                if (this.historyActivity.startMarker == null) {
                    this.historyActivity.startMarker = this.historyActivity.addStartMarker();
                }
                // Inserted at 0 so that markers[k] lines up with points[k].
                this.historyActivity.markers.add(0, this.historyActivity.startMarker);
                this.historyActivity.cameraPosition = CameraPosition.builder().target(point.position).zoom(15.0f).build();
                this.historyActivity.map.animateCamera(CameraUpdateFactory.newCameraPosition(this.historyActivity.cameraPosition), 50, null);
            } else {
                // index is the previous point, whose marker finished its animation on the last
                // run.
                int index = this.historyActivity.currentIndex - 2;
                HistoryActivity.HistoryPoint point2 = historyActivity.points.get(index);
                if (this.historyActivity.currentIndex > 2) {
                    // Clears the rotation of the marker two points back, which was added rotated
                    // to its bearing.
                    this.historyActivity.markers.get(this.historyActivity.currentIndex - 3).setRotation(0.0f);
                }
                // Index 0 holds the start marker, so it is never restyled.
                if (index > 0) {
                    Marker marker = this.historyActivity.markers.get(index);
                    String assetName = this.historyActivity.asset.assetName;
                    if (point2.stopLabel > 0) {
                        assetName = StringHelper.startBuilder("STOP-").append(point2.stopLabel).toString();
                        // Stop labels count from 1, so label n uses stopMarkers[n-1]; without such
                        // a marker the existing one is kept and only retitled.
                        if (this.historyActivity.stopMarkers.size() > point2.stopLabel - 1) {
                            marker.remove();
                            this.historyActivity.markers.set(index, this.historyActivity.stopMarkers.get(point2.stopLabel - 1));
                        }
                    } else if (point2.idleLabel > 0) {
                        assetName = StringHelper.startBuilder("IDLE-").append(point2.idleLabel).toString();
                        if (this.historyActivity.idleMarkers.size() > point2.idleLabel - 1) {
                            marker.remove();
                            this.historyActivity.markers.set(index, this.historyActivity.idleMarkers.get(point2.idleLabel - 1));
                        }
                    }
                    Marker marker2 = this.historyActivity.markers.get(index);
                    marker2.setTitle(assetName);
                    // Stop and idle points get a generated upright icon. Other points keep the
                    // status icon picked by the point's status.
                    if (point2.stopLabel > 0 || point2.idleLabel > 0) {
                        marker2.setIcon(BitmapDescriptorFactory.fromBitmap(this.historyActivity.createHistoryMarkerBitmap(point2)));
                        marker2.setFlat(false);
                        marker2.setRotation(0.0f);
                    } else {
                        marker2.setIcon(this.historyActivity.markerIcons[point2.status]);
                    }
                    marker2.setAnchor(0.5f, 0.5f);
                }
                // On the last point no moving marker is added; the end marker takes the previous
                // point's slot and playback reports completion.
                if (this.historyActivity.currentIndex == this.historyActivity.points.size()) {
                    if (this.historyActivity.endMarker == null) {
                        this.historyActivity.endMarker = this.historyActivity.addEndMarker();
                    }
                    this.historyActivity.markers.set(index, this.historyActivity.endMarker);
                    Toast.makeText(this.historyActivity.context, "History Tracking Completed", Toast.LENGTH_LONG).show();
                } else {
                    // The new marker starts at the previous point with that point's bearing,
                    // anchored near its lower part, and is then animated to the current point over
                    // playDelay.
                    this.historyActivity.markers.add(this.historyActivity.currentIndex - 1, this.historyActivity.map.addMarker(new MarkerOptions().position(point2.position).rotation((float) point2.bearing).title(this.historyActivity.asset.assetName).snippet(this.historyActivity.buildSnippet(point2, point)).icon(ServerClient.createMarkerDescriptor(this.historyActivity.context, findMarkerIcon)).anchor(0.5f, 0.75f).flat(true)));
                    ServerClient.animateMarker(this.historyActivity.markers.get(this.historyActivity.currentIndex - 1), point.position, (float) point.bearing, this.historyActivity.playDelay, new LatLngInterpolator.LinearLatLngInterpolator(), new Filler());
                }
                // The camera pans to the current point over the same playDelay as the marker
                // animation.
                this.historyActivity.map.animateCamera(CameraUpdateFactory.newLatLng(point.position), this.historyActivity.playDelay, null);
            }
            this.historyActivity.mapView.invalidate();
            if (!this.historyActivity.routeMapSwitch.isChecked()) {
                // The options objects keep every position added so far, so each run adds new
                // polylines covering the whole route up to this point.
                this.historyActivity.primaryRoute = this.historyActivity.map.addPolyline(this.historyActivity.primaryRouteOptions.add(point.position));
                this.historyActivity.secondaryRoute = this.historyActivity.map.addPolyline(this.historyActivity.secondaryRouteOptions.add(point.position));
            }
            double fraction = this.historyActivity.currentIndex;
            double pointCount = this.historyActivity.points.size();
            fraction = fraction / pointCount;
            double max = (double) this.historyActivity.progressControl.getMax();
            // Truncated share of points shown: point 3 of 8 with a max of 100 gives 37, and the
            // last point gives the max.
            this.historyActivity.progress = (int) (fraction * max);
            this.historyActivity.progressControl.setProgress(this.historyActivity.progress);
            this.historyActivity.progressControl.invalidate();
        }
    }
}
