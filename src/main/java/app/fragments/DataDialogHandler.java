package app.fragments;

import android.app.AlertDialog;

import app.data.ServerClient;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Shows working data in dialog
 */
public class DataDialogHandler implements OnChartValueSelectedListener {

    public final DashboardFragment screen;
    public final int[] assetIds;

    public DataDialogHandler(DashboardFragment screen, int[] assetIds) {
        this.screen = screen;
        this.assetIds = assetIds;
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onValueSelected(Entry entry, Highlight highlight) {
        // The x value is truncated to an int and picks the row of workingData and workingLabels; column i
        // belongs to the asset at assetIds[i].
        int dIndex = (int) entry.getX();
        CharSequence[] items = new CharSequence[assetIds.length];
        for (int i = 0; i < assetIds.length; i++) {
            String assetName = this.screen.cache.getAsset(assetIds[i]).assetName;

            // Each line reads "name : duration", with the value passed through
            // ServerClient.formatDuration.
            items[i] = assetName + " : " + ServerClient.formatDuration(this.screen.workingData[dIndex][i]);
        }

        new AlertDialog.Builder(this.screen.context)
            .setTitle(new StringBuilder("Data for ")
                .append(this.screen.workingLabels[dIndex])
                .toString())
            .setItems(items, null)
            .create()
            .show();
    }
}
