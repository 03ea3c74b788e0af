/*
 * Fills in the history summary once the route data is ready. It fits the camera to the route when
 * the route switch is on, then shows average, maximum and total figures, and swaps the control
 * panel for the data panel.
 */
package app.callbacks;

import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.renretia.gps.activities.HistoryActivity;

import java.util.ArrayList;

public final class UpdateHistoryView implements Runnable {
    private final HistoryActivity activity;

    public UpdateHistoryView(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.routeMapSwitch.isChecked()) {
            // A padding of 32 pixels keeps the route away from the map edges.
            this.activity.map.moveCamera(CameraUpdateFactory.newLatLngBounds(this.activity.routeBounds, 32));
        }
        this.activity.avgSpeedText.setText(new StringBuilder("AVG ").append(this.activity.avgSpeed).append(" Km/h").toString());
        this.activity.maxSpeedText.setText(new StringBuilder("MAX ").append(this.activity.maxSpeed).append(" Km/h").toString());
        ArrayList<HistoryActivity.HistoryPoint> points = this.activity.points;
        // Needs at least one point, or get() throws. The distance is the last cumulative value
        // minus the first, divided by 1000; for example, 12345.6 gives 12.3456, which goes to
        // roundTo with 3.
        double roundedTo = app.data.ServerClient.roundTo((points.get(points.size() - 1).distanceTravelled - this.activity.points.get(0).distanceTravelled) / 1.0E3d, 3);
        this.activity.totalDistanceText.setText("TOTAL " + roundedTo + " Km");
        // The results are shown and the controls hidden.
        this.activity.historyDataWrapper.setVisibility(View.VISIBLE);
        this.activity.historyControlWrap.setVisibility(View.GONE);
    }
}
