/*
 * Handles a failed current-location request by showing a long Snackbar, anchored on the fragment's
 * source selector, saying the location could not be obtained.
 */
package app.nearest;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.snackbar.Snackbar;

public class LocationFailureListener implements OnFailureListener {
    public final NearestFinderFragment fragment;

    public LocationFailureListener(NearestFinderFragment nearestFinderFragment) {
        this.fragment = nearestFinderFragment;
    }

    @Override
    public void onFailure(Exception e) {
        Snackbar.make(fragment.sourceSelector, "Failed to get location", Snackbar.LENGTH_LONG).show();
    }
}
