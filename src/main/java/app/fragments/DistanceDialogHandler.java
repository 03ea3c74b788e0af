package app.fragments;

import android.app.AlertDialog;

import app.data.ServerClient;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Shows selected distance data in dialog
 */
public class DistanceDialogHandler implements OnChartValueSelectedListener {

    public final DashboardFragment screen;
    public final int[] assetIds;

    public DistanceDialogHandler(DashboardFragment screen, int[] assetIds) {
        this.screen = screen;
        this.assetIds = assetIds;
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onValueSelected(Entry entry, Highlight highlight) {
        // The x value is truncated to an int and picks the row of distanceData and distanceLabels; column
        // i belongs to the asset at assetIds[i].
        int dIndex = (int) entry.getX();
        CharSequence[] items = new CharSequence[assetIds.length];
        for (int i = 0; i < assetIds.length; i++) {
            String assetName = this.screen.cache.getAsset(assetIds[i]).assetName;
            // The stored distance is divided by 1000 before roundTo with 3 places and is shown
            // with a Km suffix.
            items[i] = assetName + " : " + ServerClient.roundTo(this.screen.distanceData[dIndex][i] / 1000.0, 3) + " Km";
        }

        new AlertDialog.Builder(this.screen.context)
            .setTitle(new StringBuilder("Distances for ")
                .append(this.screen.distanceLabels[dIndex])
                .toString())
            .setItems(items, null)
            .create()
            .show();
    }
}
