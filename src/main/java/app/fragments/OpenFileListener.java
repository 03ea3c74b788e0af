/*
 * Dialog button handler that asks ServerClient to open the report that was just saved. It passes
 * the saved entry's code, which the save dialog shows as the download location, and the MIME type
 * taken from the file name.
 */
package app.fragments;

import android.content.DialogInterface;

import app.data.LabelPair;
import app.data.ServerClient;

public class OpenFileListener implements DialogInterface.OnClickListener
{
    public final ReportsFragment fragment;
    public final LabelPair savedFile;
    public final String mimeType;
    
    public OpenFileListener (ReportsFragment fragment, LabelPair savedFile, String mimeType)
    {
        this.fragment = fragment;
        this.savedFile = savedFile;
        this.mimeType = mimeType;
    }
    
    @Override
    public void onClick (DialogInterface dialog, int which)
    {
        ServerClient.openFile (fragment.context, savedFile.code, mimeType);
    }
}
