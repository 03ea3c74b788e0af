package app.fragments;

import android.app.AlertDialog;

import app.data.ServerClient;

/**
 * Shows working data in dialog
 */
public class DataDialogHandler implements c.b.a.a.i.d_2 {

    public final DashboardFragment screen;
    public final int[] indices;

    public DataDialogHandler(DashboardFragment screen, int[] indices) {
        this.screen = screen;
        this.indices = indices;
    }

    @Override
    public void b() {
    }

    @Override
    public void a(c.b.a.a.e.i entry, c.b.a.a.g.c_2 highlight) {
        // c_4 is truncated to an int and picks the row of workingData and workingLabels; column i
        // belongs to the asset at indices[i].
        int dIndex = (int) entry.c_4;
        CharSequence[] items = new CharSequence[indices.length];
        for (int i = 0; i < indices.length; i++) {
            String place = this.screen.cache.getAsset(indices[i]).name;

            // Each line reads "name : duration", with the value passed through
            // ServerClient.formatDuration.
            items[i] = place + " : " + ServerClient.formatDuration(this.screen.workingData[dIndex][i]);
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
