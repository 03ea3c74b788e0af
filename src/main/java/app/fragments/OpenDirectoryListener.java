/*
 * Dialog button handler that opens the in-app file explorer on the folder a report was saved to,
 * passing the saved entry's label as the dir_path extra.
 */
package app.fragments;

import android.content.DialogInterface;
import android.content.Intent;

import app.data.LabelPair;

import com.renretia.gps.activities.FilesExplorerActivity;

public class OpenDirectoryListener implements DialogInterface.OnClickListener
{
    public final ReportsFragment fragment;
    public final LabelPair savedFile;
    
    public OpenDirectoryListener (ReportsFragment fragment, LabelPair savedFile)
    {
        this.fragment = fragment;
        this.savedFile = savedFile;
    }
    
    @Override
    public void onClick (DialogInterface dialog, int which)
    {
        Intent intent = new Intent (fragment.context, FilesExplorerActivity.class);
        // The reports menu uses the same extra key to open the documents folder.
        intent.putExtra ("dir_path", savedFile.label);
        fragment.context.startActivity (intent);
    }
}
