package app.fragments;

import android.app.AlertDialog;

import app.data.ServerClient;

/**
 * Shows selected distance data in dialog
 */
public class DistanceDialogHandler implements c.b.a.a.i.d_2 {

    public final DashboardFragment screen;
    public final int[] indices;

    public DistanceDialogHandler(DashboardFragment screen, int[] indices) {
        this.screen = screen;
        this.indices = indices;
    }

    @Override
    public void b() {
    }

    @Override
    public void a(c.b.a.a.e.i entry, c.b.a.a.g.c_2 highlight) {
        // c_4 is truncated to an int and picks the row of distanceData and distanceLabels; column
        // i belongs to the asset at indices[i].
        int dIndex = (int) entry.c_4;
        CharSequence[] items = new CharSequence[indices.length];
        for (int i = 0; i < indices.length; i++) {
            String place = this.screen.cache.getAsset(indices[i]).name;
            // The stored distance is divided by 1000 before roundTo with 3 places and is shown
            // with a Km suffix.
            items[i] = place + " : " + ServerClient.roundTo(this.screen.distanceData[dIndex][i] / 1000.0, 3) + " Km";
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
