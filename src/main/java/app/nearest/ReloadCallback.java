package app.nearest;

import android.os.AsyncTask;

import app.assets.IndexCallback;

// Starts loading the next page of shared locations when the adapter asks for it
public class ReloadCallback implements IndexCallback {

    /**
     * Held only to reach the owning fragment. Each page request needs a fresh task instance.
     */
    public final SharedLocationFragment.LoadLocationsTask loader;

    public ReloadCallback(SharedLocationFragment.LoadLocationsTask loader) {
        this.loader = loader;
    }

    @Override
    public void onIndexSelected(int index) {
        // The index is ignored. The page loaded is whatever the fragment's counter holds for the
        // selected type, unless a page of that type is still loading.
        SharedLocationFragment fragment = loader.fragment;
        if (!(fragment.selectedType == 1 ? fragment.currentLoading : fragment.liveLoading))
            fragment.new LoadLocationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
