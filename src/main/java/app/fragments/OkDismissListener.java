/*
 * OK-button handler for the history error dialog; it does nothing, so clicking just dismisses.
 */
package app.fragments;

import android.content.DialogInterface;

public class OkDismissListener implements DialogInterface.OnClickListener {

    public OkDismissListener(AlertHistoryFragment.HistoryFetchTask historyFetchTask) { }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        return;
    }

}
