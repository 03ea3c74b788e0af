/*
 * Hides the reports fragment's shared progress dialog; posted to the UI thread after a report save
 * attempt ends.
 */
package app.fragments;

public class HideDialogRunnable implements Runnable
{
    public final ReportsFragment fragment;
    
    public HideDialogRunnable (ReportsFragment fragment)
    {this.fragment = fragment;}
    
    @Override
    public void run ()
    {
        fragment.progressDialog.hide ();
    }
}
