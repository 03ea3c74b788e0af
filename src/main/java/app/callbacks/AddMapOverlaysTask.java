/*
 * Adds the prepared history overlays to the activity's map and stores the created map objects back
 * on the activity. It first sets the start and end markers and then draws both route polylines
 * from the activity's prepared options. Last, it turns each MarkerOptions in the two lists into a
 * marker and appends it to stopMarkers or idleMarkers.
 */
package app.callbacks;

import com.google.android.gms.maps.model.MarkerOptions;
import com.renretia.gps.activities.HistoryActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class AddMapOverlaysTask implements Runnable {
    private final HistoryActivity activity;
    /**
     * Raw list whose elements are cast to MarkerOptions in run(), so any other element type throws
     * ClassCastException.
     */
    private final ArrayList firstMarkers;
    private final ArrayList secondMarkers;

    public AddMapOverlaysTask(HistoryActivity activity, ArrayList firstMarkers, ArrayList secondMarkers) {
        this.activity = activity;
        this.firstMarkers = firstMarkers;
        this.secondMarkers = secondMarkers;
    }

    @Override
    public void run() {
        this.activity.startMarker = this.activity.addStartMarker();
        this.activity.endMarker = this.activity.addEndMarker();
        this.activity.primaryRoute = this.activity.map.addPolyline(this.activity.primaryRouteOptions);
        this.activity.secondaryRoute = this.activity.map.addPolyline(this.activity.secondaryRouteOptions);
        Iterator it = this.firstMarkers.iterator();
        while (it.hasNext()) {
            MarkerOptions markerOptions = (MarkerOptions) it.next();
            // The Marker returned by addMarker is kept so the stop markers can be found again
            // later; the list grows by one for each option.
            this.activity.stopMarkers.add(this.activity.map.addMarker(markerOptions));
        }
        Iterator it2 = this.secondMarkers.iterator();
        while (it2.hasNext()) {
            MarkerOptions markerOptions2 = (MarkerOptions) it2.next();
            // Same as the first loop, but the markers go into idleMarkers.
            this.activity.idleMarkers.add(this.activity.map.addMarker(markerOptions2));
        }
    }
}
