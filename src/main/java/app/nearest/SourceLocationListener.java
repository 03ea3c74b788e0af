/*
 * Receives the outcome of the current-location request. A successful location becomes the
 * fragment's source: it is stored, and setSourceLocation replaces the source marker and moves the
 * camera before the confirm button is shown. A successful task that yields no location gets a
 * Snackbar instead. It writes the fragment's fields directly, so it relies on onCreateView having
 * set them.
 */
package app.nearest;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

public class SourceLocationListener implements OnCompleteListener<Location> {
    public final NearestFinderFragment fragment;

    public SourceLocationListener(NearestFinderFragment nearestFinderFragment) {
        this.fragment = nearestFinderFragment;
    }

    @Override
    public void onComplete(Task<Location> task) {
        // A failed request is reported by LocationFailureListener; getResult would throw.
        if (!task.isSuccessful()) return;
        Location loc = task.getResult();
        if (loc == null) {
            Snackbar.make(fragment.sourceSelector, "Failed to get location", Snackbar.LENGTH_LONG).show();
        } else {
            fragment.selectedLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
            NearestFinderFragment.setSourceLocation(fragment, fragment.selectedLatLng);
            fragment.confirmButton.setVisibility(View.VISIBLE);
        }
    }
}
