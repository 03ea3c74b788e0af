/*
 * Dialog click handler that reaches the due-bills fragment through the confirmation object it
 * holds, so the reload runs on that fragment.
 */
package app.billing;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.renretia.gps.fragments.billing.DueBillsFragment;

/**
 * On confirmation, starts the owning fragment's LoadBillsTask on the shared thread
 * pool.
 */
public class DueBillsPayListener implements DialogInterface.OnClickListener {
    public final DueBillsFragment.PayConfirmation owner;

    public DueBillsPayListener(DueBillsFragment.PayConfirmation owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The button index is ignored, so any button this listener is attached to triggers the
        // reload.
        owner.outer.new LoadBillsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
