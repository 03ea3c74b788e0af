/*
 * Deletes the file at a fixed list position as soon as the view is clicked, with no confirmation
 * step.
 */
package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.FilesExplorerActivity;

public final class FileDeleteClick implements View.OnClickListener {
    private final FilesExplorerActivity activity;
    private final int position;

    public FileDeleteClick(FilesExplorerActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The position is read when the listener is made, so it must still match the adapter when
        // the click comes.
        FilesExplorerActivity.deleteFile(this.activity, this.position);
    }
}
