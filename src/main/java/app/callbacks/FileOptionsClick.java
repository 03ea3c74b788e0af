/*
 * Handles a choice in a file's options dialog. Index 0 shares the file, and any other index asks
 * for confirmation before deleting it.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.data.ServerClient;

import com.renretia.gps.activities.FilesExplorerActivity;

import java.io.File;

public final class FileOptionsClick implements DialogInterface.OnClickListener {
    private final FilesExplorerActivity activity;
    private final int position;

    public FileOptionsClick(FilesExplorerActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The file is looked up from the adapter at click time by position, not stored up front.
        File item = this.activity.filesAdapter.getFile(this.position);
        if (which == 0) {
            // The MIME type is worked out from the file name, and the share uses the absolute
            // path.
            ServerClient.shareFile(this.activity.context, item.getAbsolutePath(), FilesExplorerActivity.mimeTypeOf(item.getName()));
        } else {
            // "No" has no listener, so it only closes the dialog; "Yes" hands the same position on
            // to FileDeleteConfirmClick.
            new AlertDialog.Builder(this.activity.context).setTitle("Confirm!").setMessage("Do you want to delete file.")
                    .setPositiveButton("Yes", new FileDeleteConfirmClick(this.activity, this.position)).setNegativeButton("No", null).create().show();
        }
    }
}
