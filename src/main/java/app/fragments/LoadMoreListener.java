package app.fragments;

import app.assets.IndexCallback;

/**
 * Each load-more request fetches the next older preset window. The index is ignored.
 */
public class LoadMoreListener implements IndexCallback {

    public final AlertHistoryFragment fragment;

    public LoadMoreListener(AlertHistoryFragment fragment) {
        this.fragment = fragment;
        return;
    }

    @Override
    public void onIndexSelected(int index) {
        // Loading the next time window only while the preset range is in use
        if (this.fragment.isPresetRange) this.fragment.fetchAlerts();
        return;
    }

}
