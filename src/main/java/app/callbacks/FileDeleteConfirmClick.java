/*
 * Positive button of the delete confirmation that FileOptionsClick shows; it deletes the file at
 * the stored position.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.FilesExplorerActivity;

public final class FileDeleteConfirmClick implements DialogInterface.OnClickListener {
    private final FilesExplorerActivity activity;
    private final int position;

    public FileDeleteConfirmClick(FilesExplorerActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is not checked; the dialog only attaches this listener to "Yes".
        FilesExplorerActivity.deleteFile(this.activity, this.position);
    }
}
