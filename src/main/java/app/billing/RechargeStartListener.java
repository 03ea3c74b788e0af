package app.billing;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.renretia.gps.fragments.billing.RechargeFragment;

/**
 * On confirmation, starts the owning fragment's RechargeTask with true and null on the shared
 * thread pool.
 */
public class RechargeStartListener implements DialogInterface.OnClickListener {
    public final RechargeFragment.RechargeConfirmation owner;

    public RechargeStartListener(RechargeFragment.RechargeConfirmation owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.outer.new RechargeTask(true, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
