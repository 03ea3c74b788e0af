/*
 * Opens a downloaded bill PDF from the Downloaded dialog, using the context of the fragment that
 * owns the download task.
 */
package app.billing;

import android.content.DialogInterface;

import app.data.ServerClient;

public class OpenInvoiceListener implements DialogInterface.OnClickListener {
    /**
     * Held only to reach the fragment's context when the button is pressed.
     */
    public final BillsFragment.BillDownloadTask task;

    public final String filePath;

    public OpenInvoiceListener(BillsFragment.BillDownloadTask task, String filePath) {
        this.task = task;
        this.filePath = filePath;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ServerClient.openFile(task.outer.context, filePath, "application/pdf");
    }
}
